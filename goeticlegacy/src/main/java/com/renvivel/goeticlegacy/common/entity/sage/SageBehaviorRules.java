/*
 * Classifies the Sage AI's next step from plain flags and spell ids, without touching the world.
 * turn applies a fixed order: inactive, mobility, short basic attacks, escape, ongoing cast, then
 * decide or recover. Whether danger may break an ongoing cast is passed in as a boolean, which
 * callers get from mayInterruptCast. purpose groups spells into basic, mobility, support or
 * special.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

/** Pure intent classifier for Sage AI. */
final class SageBehaviorRules {
    enum Turn { INACTIVE, MOBILITY, ESCAPE, CAST, RECOVER, DECIDE }
    enum Purpose { BASIC, MOBILITY, SUPPORT, SPECIAL }

    private SageBehaviorRules() { }

    static Turn turn(boolean combatActive, SageSpellId spell, SageAction action,
            boolean locomotionFree, boolean danger) {
        // Defaults to allowing interruption, so danger alone decides escape during a cast.
        return turn(combatActive, spell, action, locomotionFree, danger, true);
    }

    static Turn turn(boolean combatActive, SageSpellId spell, SageAction action,
            boolean locomotionFree, boolean danger, boolean mayInterruptCast) {
        if (!combatActive) return Turn.INACTIVE;
        if (SageCombatTuning.isTeleport(spell) || action == SageAction.PORTAL_EXIT) return Turn.MOBILITY;
        // Basic attacks lasting 20 ticks or less always finish, even in danger.
        if (SageCombatTuning.isBasicAttack(spell)
                && SageCombatTuning.timing(spell).duration() <= 20) return Turn.CAST;
        // During a cast, danger triggers escape only if the cast may be interrupted; with no
        // spell, it triggers escape only if movement is free.
        if (danger && (spell != SageSpellId.NONE ? mayInterruptCast : locomotionFree)) {
            return Turn.ESCAPE;
        }
        if (spell != SageSpellId.NONE) return Turn.CAST;
        return locomotionFree ? Turn.DECIDE : Turn.RECOVER;
    }

    /** Whether the current cast may be abandoned, judged by its release state and grace period. */
    static boolean mayInterruptCast(SageSpellId spell, boolean phaseTwo, boolean releasePending,
            long now, long releasedAt, boolean composite, boolean emergency) {
        // Passing now as castStartedAt makes the elapsed time zero, so during a pending release an
        // emergency interrupt succeeds whenever release/2 is positive.
        return mayInterruptCast(spell, phaseTwo, releasePending, now, releasedAt, composite,
                emergency, now);
    }

    static boolean mayInterruptCast(SageSpellId spell, boolean phaseTwo, boolean releasePending,
            long now, long releasedAt, boolean composite, boolean emergency, long castStartedAt) {
        if (spell == SageSpellId.NONE) return true;
        // Before release, only an emergency in the first half of the windup may interrupt: with
        // release 20, elapsed 9 passes and 10 does not.
        if (releasePending) {
            var timing = SageCombatTuning.timing(spell, phaseTwo);
            return emergency && timing != null
                    && now - castStartedAt < timing.release() / 2;
        }
        // Long.MIN_VALUE is the sentinel for a cast that has no release time.
        if (releasedAt == Long.MIN_VALUE) return true; // not released yet.
        if (SageCombatTuning.detachedField(spell)) return true;

        var timing = SageCombatTuning.timing(spell, phaseTwo);
        // && binds tighter than ||, so a composite cast counts as sustained whatever its timing.
        boolean sustained = composite || timing != null
                && timing.execution() == SageCombatTuning.Execution.CHANNELLED;
        // Sustained casts need an emergency to break, and every cast must first outlast its
        // pressure grace period after release.
        return (!sustained || emergency)
                && now - releasedAt >= SageCombatTuning.pressureGraceTicks(spell, phaseTwo, composite);
    }

    static Purpose purpose(SageSpellId spell) {
        if (SageCombatTuning.isBasicAttack(spell)) return Purpose.BASIC;
        if (SageCombatTuning.isTeleport(spell)) return Purpose.MOBILITY;
        return switch (spell) {
            case CRYSTALLIZE, SPIRIT_SWARM, ADVANCED_SUMMON, CAVALRY_SUMMON, ARCANE_TOWER -> Purpose.SUPPORT;
            default -> Purpose.SPECIAL;
        };
    }

    static boolean recurringSupportAllowed(boolean supportSinceBasic, boolean attackAvailable) {
        // A repeated support spell is refused only when one was already used since the last basic
        // attack and an attack is available.
        return !supportSinceBasic || !attackAvailable;
    }
}
