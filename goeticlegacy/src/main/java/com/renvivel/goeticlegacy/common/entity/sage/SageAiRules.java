/*
 * Holds stateless rules for the Sage's movement and casting. They decide when it may move freely,
 * whether to approach, retreat or hold against a target, and which distance band applies in each
 * phase. They also decide whether a spell's target is in range. All distances come in squared and
 * are compared against squared limits.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public final class SageAiRules {
    public static final double FOLLOW_RANGE = 64.0;
    public static final double MIN_DISTANCE = 16.0;
    public static final double MAX_DISTANCE = 32.0;
    public static final double PHASE_TWO_MIN_DISTANCE = 24.0;
    public static final double PHASE_TWO_MAX_DISTANCE = 40.0;
    public static final double POSITION_HYSTERESIS = 3.0;
    public static final double MAX_CAST_DISTANCE = 40.0;
    public static final float TURN_DEGREES_PER_TICK = 8.0F;

    public enum Positioning { HOLD, APPROACH, RETREAT }

    private SageAiRules() {}

    /**
     * Free movement needs one of the two listed phases, an IDLE or WALK action, and no active
     * spell.
     */
    public static boolean locomotionFree(SagePhase phase, SageAction action, SageSpellId activeSpell) {
        return (phase == SagePhase.PHASE_ONE || phase == SagePhase.PHASE_TWO_PLACEHOLDER)
                && (action == SageAction.IDLE || action == SageAction.WALK)
                && activeSpell == SageSpellId.NONE;
    }

    public static Positioning positioning(Positioning previous, double distanceSquared, boolean visible) {
        return positioning(previous, distanceSquared, visible, MIN_DISTANCE, MAX_DISTANCE);
    }

    /**
     * Hysteresis stops flicker at the band edges. With 16 to 32 and 3 of hysteresis, a retreat
     * continues until 19 blocks out and an approach continues until 29 blocks in. An unseen target
     * always means approach.
     */
    public static Positioning positioning(Positioning previous, double distanceSquared, boolean visible,
            double minDistance, double maxDistance) {
        if (!visible) return Positioning.APPROACH;
        if (previous == Positioning.RETREAT
                && distanceSquared < square(minDistance + POSITION_HYSTERESIS)) return Positioning.RETREAT;
        if (previous == Positioning.APPROACH
                && distanceSquared > square(maxDistance - POSITION_HYSTERESIS)) return Positioning.APPROACH;
        if (distanceSquared < square(minDistance)) return Positioning.RETREAT;
        if (distanceSquared > square(maxDistance)) return Positioning.APPROACH;
        return Positioning.HOLD;
    }

    /**
     * Phase two pushes the band out to 24 to 40 blocks.
     */
    public static double minDistance(SagePhase phase) {
        return phase == SagePhase.PHASE_TWO_PLACEHOLDER ? PHASE_TWO_MIN_DISTANCE : MIN_DISTANCE;
    }

    public static double maxDistance(SagePhase phase) {
        return phase == SagePhase.PHASE_TWO_PLACEHOLDER ? PHASE_TWO_MAX_DISTANCE : MAX_DISTANCE;
    }

    public static boolean spellInRange(SageSpellId spellId, double distanceSquared) {
        // NaN, infinite or negative input is never in range.
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0) return false;
        double maxDistance = switch (spellId) {
            case QUAKING_RIFT -> 12.0;
            case BARRIER_WALL, SMACK_STONE,
                    GROUND_SLAM, CORRUPTION_RAY, BARRIER_BOMB_FIELD, BLINK, BURROWING_RAY, CRYSTALLIZE,
                    THUNDERSTORM, METEOR_SHOWER, STELLAR_CHARGE, SIXFOLD_RAY_ARRAY, SPIRIT_SWARM,
                    CRYSTAL_SLAM, PORTAL_TELEPORT, SCATTER, MINISTROUS_RECRUIT, ERUPTION, STARFALL,
                    BASIC_SHOT, BASIC_METEOR -> MAX_CAST_DISTANCE;
            // Spells not listed get 0, which the check below treats as never in range.
            default -> 0.0;
        };
        return maxDistance > 0.0 && distanceSquared <= square(maxDistance);
    }

    private static double square(double value) { return value * value; }
}
