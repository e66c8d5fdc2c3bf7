/*
 * Casts a geomancy summon for a player caster. Sneaking or crouching recalls the existing cavalry;
 * otherwise the spell spawns a formation of SageCavalryEntity riders around the caster. The rider
 * count comes from the staff level and the world's random source. Each formation slot becomes a
 * world position relative to the caster's horizontal facing, and every successful spawn gets
 * summon visuals before the whole group is handed to completeSummon.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusFormation;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.config.FocusConfig;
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

public final class StatueCavalrySpell extends StatueSummonSpell {
   @Override
   public int defaultSoulCost() {
      return Config.read(Config.FOCI.statueCavalrySoulCost);
   }

   @Override
   protected FocusConfig.StatueSummon timing() {
      return Config.FOCI.timings.statueCavalry;
   }

   @Override
   protected StatueFocusRecall.Kind recallKind() {
      return StatueFocusRecall.Kind.CAVALRY;
   }

   @Override
   public SpellType getSpellType() {
      return SpellType.GEOMANCY;
   }

   public SoundEvent CastingSound() {
      return SoundEvents.f_11977_;
   }

   public List<Enchantment> acceptedEnchantments() {
      return List.of(ModEnchantments.POTENCY.get());
   }

   @Override
   public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat spellStats) {
      // Non-player casters get no effect, since recall, placement and completeSummon all need a
      // Player.
      if (!(caster instanceof Player player)) {
         return;
      }
      if (recallIfRequested(world, player)) {
         return;
      }

      // The Potency-based bonus is computed once and passed to every rider that spawns.
      int bonus = StatueFocusSummoner.buffLevel(caster, spellStats);
      int level = AxisStaffEnhancement.getStaffLevel(staff);
      int count = StatueFocusFormation.cavalryCount(level, world.f_46441_);

      // This is the look direction with its vertical part dropped. Looking straight up or down
      // leaves it near zero length, so that case falls back to +Z rather than normalizing an
      // unusable vector.
      Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
      if (forward.m_82556_() < 0.0001) {
         forward = new Vec3(0.0, 0.0, 1.0);
      }
      forward = forward.m_82541_();
      // Horizontal vector perpendicular to the facing direction
      Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
      List<Vec3> positions = new java.util.ArrayList<>();
      for (StatueFocusFormation.Slot s : StatueFocusFormation.cavalry(count)) {
         // Slot offsets are measured from the caster's facing: with forward (0,0,1) and right
         // (-1,0,0), a slot with forward 2 and side -1 lands at the caster's position plus
         // (1,0,2).
         positions.add(player.m_20182_().m_82549_(forward.m_82490_(s.forward())).m_82549_(right.m_82490_(s.side())));
      }

      List<SageCavalryEntity> formation = new java.util.ArrayList<>();
      for (Vec3 preferred : positions) {
         Optional<SageCavalryEntity> spawned = StatueFocusSummoner.cavalryNear(world, player, preferred, bonus);
         // A rider that cannot be placed near its preferred spot is dropped, so the formation may
         // end up smaller than count.
         if (spawned.isEmpty()) {
            continue;
         }
         SageCavalryEntity steed = spawned.get();
         StatueFocusSummoner.summonVisuals(world, player, steed);
         formation.add(steed);
      }

      completeSummon(player, formation);
   }
}
