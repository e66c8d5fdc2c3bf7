/*
 * Casts a geomancy summon that recalls existing statue golems when the player sneaks or crouches,
 * and otherwise places one or two statue golem servants ahead of the caster. The staff level sets
 * how many golems appear and whether they are weakened, and the Potency-based bonus is applied
 * through StatueFocusSummoner. Successful spawns are handed to completeSummon. The horizontal
 * facing helper keeps placement on the ground plane even when the caster looks straight up or
 * down.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.config.FocusConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class StatueGolemSpell extends StatueSummonSpell {
   @Override
   public int defaultSoulCost() {
      return Config.read(Config.FOCI.statueGolemSoulCost);
   }

   @Override
   protected FocusConfig.StatueSummon timing() {
      return Config.FOCI.timings.statueGolem;
   }

   @Override
   protected StatueFocusRecall.Kind recallKind() {
      return StatueFocusRecall.Kind.GOLEM;
   }

   @Override
   public SpellType getSpellType() {
      return SpellType.GEOMANCY;
   }

   public SoundEvent CastingSound() {
      return SoundEvents.f_12057_;
   }

   public List<Enchantment> acceptedEnchantments() {
      return List.of(ModEnchantments.POTENCY.get());
   }

   @Override
   public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat spellStats) {
      if (!(caster instanceof Player player)) {
         return;
      }
      if (recallIfRequested(world, player)) {
         return;
      }

      int level = AxisStaffEnhancement.getStaffLevel(staff);
      int bonus = StatueFocusSummoner.buffLevel(caster, spellStats);

      // A staff level of 2 or higher gives two golems; levels 0 and 1 give one.
      int count = level >= 2 ? 2 : 1;

      Vec3 forward = horizontalForward(player);
      // Horizontal vector perpendicular to the facing direction
      Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
      // The first golem stands 3 blocks ahead: facing +Z from (0,64,0) that is (0,64,3), and the
      // second golem sits 2 blocks along the right vector at (-2,64,3).
      Vec3 center = player.m_20182_().m_82549_(forward.m_82490_(3.0));
      List<Vec3> positions = new java.util.ArrayList<>();
      positions.add(center);
      if (count == 2) {
         positions.add(center.m_82549_(right.m_82490_(2.0)));
      }

      List<StatueEntity> formation = new java.util.ArrayList<>();
      for (Vec3 preferred : positions) {
         Optional<StatueEntity> spawned = StatueFocusSummoner.statueNear(
            world, player, ModEntities.STATUE_GOLEM_SERVANT.get(), preferred, bonus);
         // Failed placements are skipped, so a two-golem cast can still complete with one golem or
         // none.
         if (spawned.isEmpty()) {
            continue;
         }
         StatueEntity golem = spawned.get();
         // Only golems from a level 0 staff are weakened, which happens after spawning and before
         // the visuals play.
         if (level == 0) {
            StatueFocusSummoner.weakenLevelZero(golem);
         }
         StatueFocusSummoner.summonVisuals(world, player, golem);
         formation.add(golem);
      }

      completeSummon(player, formation);
   }

   /**
    * Returns the unit horizontal look direction, or +Z when the horizontal part has a squared
    * length under 0.0001, which happens when the caster looks almost straight up or down.
    */
   private static Vec3 horizontalForward(Player player) {
      Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
      if (forward.m_82556_() < 0.0001) {
         return new Vec3(0.0, 0.0, 1.0);
      }
      return forward.m_82541_();
   }
}
