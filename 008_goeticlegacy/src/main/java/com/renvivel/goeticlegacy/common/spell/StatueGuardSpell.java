/*
 * Casts a geomancy summon that recalls existing statue guards when the player sneaks or crouches,
 * and otherwise spawns a mixed guard formation around the caster. StatueFocusFormation.guards
 * picks the slots from the staff level and the world's random source. Each slot's role maps to a
 * shield guard, spearman or archer entity type, and its offsets become a world position based on
 * the caster's horizontal facing. All plans are built first; then each one is spawned, given
 * visuals and collected for completeSummon.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusFormation;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class StatueGuardSpell extends StatueSummonSpell {
   /**
    * Pairs the entity type chosen for a formation slot with the world position where that statue
    * should be placed.
    */
   private record SpawnPlan(EntityType<? extends StatueEntity> type, Vec3 position) {
   }

   @Override
   public int defaultSoulCost() {
      return Config.read(Config.FOCI.statueGuardSoulCost);
   }

   @Override
   protected FocusConfig.StatueSummon timing() {
      return Config.FOCI.timings.statueGuard;
   }

   @Override
   protected StatueFocusRecall.Kind recallKind() {
      return StatueFocusRecall.Kind.GUARDS;
   }

   @Override
   public SpellType getSpellType() {
      return SpellType.GEOMANCY;
   }

   public SoundEvent CastingSound() {
      return SoundEvents.f_12009_;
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
      // This is the horizontal look direction. It falls back to +Z when the caster looks nearly
      // straight up or down, so normalizing never works on a near-zero vector.
      Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
      if (forward.m_82556_() < 0.0001) {
         forward = new Vec3(0.0, 0.0, 1.0);
      }
      forward = forward.m_82541_();
      // Horizontal vector perpendicular to the facing direction
      Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

      List<SpawnPlan> plans = new java.util.ArrayList<>();
      for (StatueFocusFormation.Slot s : StatueFocusFormation.guards(level, world.f_46441_)) {
         // Only these three roles are valid here. Any other role throws, which aborts the whole
         // cast before any statue is spawned, because all plans are built before the spawn loop.
         EntityType<? extends StatueEntity> type = switch (s.role()) {
            case SHIELD_GUARD -> ModEntities.STATUE_SHIELD_GUARD_SERVANT.get();
            case SPEARMAN -> ModEntities.STATUE_SPEARMAN_SERVANT.get();
            case ARCHER -> ModEntities.STATUE_ARCHER_SERVANT.get();
            default -> throw new IllegalStateException("Unexpected guard formation role");
         };
         // With forward (0,0,1) and right (-1,0,0), a slot with forward 3 and side 2 sits at the
         // caster's position plus (-2,0,3).
         plans.add(new SpawnPlan(type, player.m_20182_().m_82549_(forward.m_82490_(s.forward())).m_82549_(right.m_82490_(s.side()))));
      }

      List<StatueEntity> formation = new java.util.ArrayList<>();
      for (SpawnPlan plan : plans) {
         Optional<StatueEntity> spawned = StatueFocusSummoner.statueNear(
            world, player, plan.type(), plan.position(), bonus);
         // Slots that cannot be filled are skipped, and the rest of the formation still spawns.
         if (spawned.isEmpty()) {
            continue;
         }
         StatueEntity statue = spawned.get();
         StatueFocusSummoner.summonVisuals(world, player, statue);
         formation.add(statue);
      }

      completeSummon(player, formation);
   }
}
