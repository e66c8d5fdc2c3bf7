/*
 * Builds a guard formation from slots that the staff level and the world random source choose.
 * Each slot's role is mapped to a statue type, and its position is offset from the caster along
 * the horizontal facing and its perpendicular. Planning, grounding and spawning are separate
 * passes over one ordered plan list. Every planned spot is probed with a discarded entity of its
 * own type before anything spawns, and a failed probe ends the cast with nothing placed. Spawning
 * then walks the plans by index, discards the earlier statues if one fails, and hands the full set
 * to completeSummon; sneaking casts recall guards instead.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

/**
 * Shared spell for the guard statue focuses. Summons a formation of shield guards, spearmen and
 * archers whose layout is chosen by the staff level.
 */
public final class StatueGuardSpell extends StatueSummonSpell {
    @Override
    public int defaultSoulCost() {
        return 96;
    }

    @Override
    protected FocusConfig.StatueSummon timing() {
        return Config.FOCUS.statueGuard;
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
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (!(caster instanceof Player player)) {
            return;
        }
        if (recallIfRequested(world, player)) {
            return;
        }
        int staffLevel = AxisStaffEnhancement.getStaffLevel(staff);
        int buff = summonBuffLevel(caster, stats);

        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // The look vector is flattened to the horizontal plane, and +Z replaces a near-vertical
        // gaze whose squared length is under 0.0001, because that cannot be normalized reliably.
        Vec3 forward = look.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
        // The perpendicular is (-z, 0, x), so facing (0,0,1) gives a side of (-1,0,0) and a slot
        // with side 1 lands one block toward -X.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        // Pairs each slot's statue type with its raw position, so the probe pass and the spawn
        // pass use the same type for each slot.
        record SpawnPlan(EntityType<? extends StatueEntity> type, Vec3 originPos) {}

        List<SpawnPlan> plans = new ArrayList<>();
        for (StatueFocusFormation.Slot slot : StatueFocusFormation.guards(staffLevel, world.f_46441_)) {
            EntityType<? extends StatueEntity> type = switch (slot.role()) {
                case SHIELD_GUARD -> ModEntities.STATUE_SHIELD_GUARD_SERVANT.get();
                case SPEARMAN -> ModEntities.STATUE_SPEARMAN_SERVANT.get();
                case ARCHER -> ModEntities.STATUE_ARCHER_SERVANT.get();
                // Any role other than the three guard kinds throws instead of silently dropping a
                // slot from the formation.
                default -> throw new IllegalStateException("Unexpected guard formation role");
            };
            plans.add(new SpawnPlan(type, player.m_20182_()
                    .m_82549_(forward.m_82490_(slot.forward()))
                    .m_82549_(side.m_82490_(slot.side()))));
        }

        List<Vec3> formationPositions = new ArrayList<>();
        for (SpawnPlan plan : plans) {
            // Probing with the slot's own type checks each spot for the statue that will actually
            // stand there.
            StatueEntity probe = plan.type().m_20615_(world);
            if (probe == null || StatueFocusSummoner.ground(world, plan.originPos(), probe).isEmpty()) {
                if (probe != null) probe.m_146870_();
                // Returning before the spawn pass means one ungroundable slot cancels the whole
                // formation with nothing left behind.
                return;
            }
            // One grounded position is added per plan in plan order, and since any failed probe
            // returns, this list matches plans in length when spawning starts.
            formationPositions.add(probe.m_20182_());
            probe.m_146870_();
        }

        List<StatueEntity> spawned = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            SpawnPlan plan = plans.get(i);
            // Index i pairs each plan's type with its own grounded position rather than the raw
            // slot position.
            Optional<StatueEntity> entity = StatueFocusSummoner.statue(world, player, plan.type(), formationPositions.get(i), player.m_146908_(), buff);
            if (entity.isEmpty()) {
                // Discarding the statues already spawned keeps the formation all-or-nothing when a
                // later spawn fails.
                spawned.forEach(Entity::m_146870_);
                return;
            }
            StatueEntity e = entity.get();
            StatueFocusSummoner.summonVisuals(world, player, e);
            spawned.add(e);
        }
        completeSummon(player, spawned);
    }
}
