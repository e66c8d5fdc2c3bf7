/*
 * Summons a formation of guard statues around a player-caster, or recalls existing guards instead
 * when the player is in either of the states checked by recallIfRequested.
 * StatueFocusFormation.guards turns the staff's focus level into role slots, each holding a
 * forward and a side offset. Those slots become spawn plans before anything is created. Each plan
 * is then spawned while the caster's guard capacity lasts. The statues created are passed together
 * to completeSummon, which applies the shared follow-up steps from StatueSummonSpell.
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

import java.util.ArrayList;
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

/** Summons a guard formation of statue servants in front of the caster. */
public final class StatueGuardSpell extends StatueSummonSpell {
    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.statueGuardSoulCost);
    }

    @Override
    protected FocusConfig.StatueSummon timing() {
        return Config.FOCI.timings.statueGuard;
    }

    /**
     * GUARDS drives the base class's summon limit, its counting predicate (statues that are
     * neither cavalry nor golem) and the 300-tick SummonDownDuration.
     */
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
    public void SpellResult(
            ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        // Non-player casters get no effect, because recall, capacity counting and spawn placement
        // all need the Player.
        if (!(caster instanceof Player player)) return;
        // A recall request takes up the whole cast, so no statues are summoned and no buff level
        // is computed.
        if (recallIfRequested(level, player)) return;
        int focus = AxisStaffEnhancement.getStaffLevel(staff);
        // This is 0 whenever hasSummonDown reports true for the caster, so statues summoned during
        // that period get no potency buff.
        int potency = summonBuffLevel(caster, spellStat);
        Vec3 forward =
                player.m_20154_()
                        .m_82542_(1.0, 0.0, 1.0);
        // If the reduced vector's m_82556_ value is under 1.0e-4, the direction falls back to (0,
        // 0, 1) so that the formation keeps a usable axis.
        if (forward.m_82556_() < 1.0e-4) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        forward = forward.m_82541_();
        // The right axis is built from forward's two components, swapped and one of them negated,
        // with a zero middle component; slot side offsets are scaled along it.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // Every position is computed from the caster's pose at cast time, before any statue is
        // created.
        record SpawnPlan(
                EntityType<? extends StatueEntity> type,
                Vec3 position) {}
        List<SpawnPlan> summons = new ArrayList<>();
        for (StatueFocusFormation.Slot slot :
                StatueFocusFormation.guards(focus, level.f_46441_)) {
            EntityType<? extends StatueEntity> type =
                    switch (slot.role()) {
                        case SHIELD_GUARD -> ModEntities.STATUE_SHIELD_GUARD_SERVANT.get();
                        case SPEARMAN -> ModEntities.STATUE_SPEARMAN_SERVANT.get();
                        case ARCHER -> ModEntities.STATUE_ARCHER_SERVANT.get();
                        // Any role other than the three guard roles stops the cast with an
                        // exception.
                        default -> throw new IllegalStateException("Unexpected guard formation role");
                    };
            // For example, a slot with forward 2 and side -1 lands two units along forward and one
            // unit against right from the player's position.
            summons.add(new SpawnPlan(
                    type,
                    player.m_20182_()
                            .m_82549_(forward.m_82490_(slot.forward()))
                            .m_82549_(right.m_82490_(slot.side()))));
        }

        List<StatueEntity> servants = new ArrayList<>();
        for (SpawnPlan summon : summons) {
            // Capacity is rechecked before each spawn because every new statue counts toward the
            // limit; when it is reached, the remaining plans are dropped.
            if (!hasCapacity(level, player)) break;
            Optional<StatueEntity> created = StatueFocusSummoner.statueNear(
                    level,
                    player,
                    summon.type(),
                    summon.position(),
                    potency);
            // A plan whose spawn fails is skipped and does not count against capacity.
            if (created.isEmpty()) continue;
            StatueEntity servant = created.get();
            StatueFocusSummoner.summonVisuals(level, player, servant);
            servants.add(servant);
        }
        // Does nothing when no statue was created, so no summon-down is applied after an empty
        // cast.
        completeSummon(player, servants);
    }
}
