/*
 * Describes one phase-two basic attack that a Sage clone replays: owner, target, action, spell,
 * projectile role, the release and expiry ticks, hit budget, damage scale, session epoch, aim and
 * cast context. The compact constructor rejects null fields and any combination that is not a
 * phase-two CAST_SHORT basic attack with a consistent clock and budget, so an instance that exists
 * has passed these checks.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Validated replay description of a phase-two basic attack performed by a Sage clone.
 */
public record SageCloneActionSpec(UUID ownerId, UUID targetId, SagePhase phase,
        SageAction action, SageSpellId spell, AxisCombatData.ProjectileRole projectileRole,
        long actionStart, long releaseAt, long expireAt, int hitBudget, float damageScale,
        int sessionEpoch, Vec3 aim, GeomancyCastContext context) {
    public SageCloneActionSpec {
        Objects.requireNonNull(ownerId, "ownerId"); Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(phase, "phase"); Objects.requireNonNull(action, "action");
        Objects.requireNonNull(spell, "spell"); Objects.requireNonNull(projectileRole, "projectileRole");
        Objects.requireNonNull(aim, "aim"); Objects.requireNonNull(context, "context");
        if (phase != SagePhase.PHASE_TWO_PLACEHOLDER || action != SageAction.CAST_SHORT
                || !SageCombatTuning.isBasicAttack(spell)) {
            throw new IllegalArgumentException("only phase-two resolved basic attacks may replay");
        }
        // BASIC_SHOT must carry a projectile role other than NONE, and every other basic attack
        // must carry NONE.
        if ((spell == SageSpellId.BASIC_SHOT)
                == (projectileRole == AxisCombatData.ProjectileRole.NONE)) {
            throw new IllegalArgumentException("projectile role must match attack kind");
        }
        // Release may not precede the action start, expiry must come strictly after release and at
        // most 600 ticks later, the hit budget must be 1 to 4, and the damage scale must lie in
        // (0, 1].
        if (!Double.isFinite(aim.m_82556_()) || actionStart < 0L || releaseAt < actionStart
                || expireAt <= releaseAt || expireAt - releaseAt > 600L
                || hitBudget <= 0 || hitBudget > 4
                || !Float.isFinite(damageScale) || damageScale <= 0F || damageScale > 1F || sessionEpoch < 0) {
            throw new IllegalArgumentException("invalid replay clock, geometry or budget");
        }
    }
}
