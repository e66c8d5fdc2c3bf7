/*
 * Converts a cast's elapsed age into a time on the Sage's authored body animation. The entity
 * overload reads the spell, phase and action window, strips any extra hold ticks found by
 * releaseWait after the release point, and passes the result on. The beam overload gives
 * channelled CAST_LONG_2 beams a three-piece curve. The plain overload stretches a cast's hold
 * segment when the real duration is longer than the authored one.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

/**
 * Maps the server's cast duration onto the Sage's body-animation timeline.
 */
public final class SageCastPoseClock {
    private SageCastPoseClock() { }

    public static double sample(SageEntity sage, double age) {
        SageSpellId spell = sage.currentSpell();
        boolean phaseTwo = sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER;
        // The real length of the current action, taken from the Sage's start and end game times.
        long actualDuration = sage.actionEndGameTime() - sage.actionStartGameTime();
        SageCombatTuning.Timing timing = SageCombatTuning.timing(spell, phaseTwo);
        int hold = releaseWait(spell, phaseTwo, actualDuration);
        // Before release, age passes through unchanged; after it, the hold ticks are removed but
        // never below release. With release 24 and hold 5, age 27 gives max(24, 22) = 24, so the
        // pose waits at the release frame.
        double canonicalAge = timing == null || age <= timing.release()
                ? age
                : Math.max(timing.release(), age - hold);
        return sample(sage.currentAction(), canonicalAge, actualDuration - hold,
                SageCombatTuning.isBeam(spell) ? timing : null);
    }

    /** Extra ticks (at most 20) by which the actual duration exceeds the longest expected one. */
    static int releaseWait(SageSpellId spell, boolean phaseTwo, long duration) {
        // Teleports and spells without timing never wait.
        SageCombatTuning.Timing timing = SageCombatTuning.timing(spell, phaseTwo);
        if (timing == null || SageCombatTuning.isTeleport(spell)) return 0;
        long expected = timing.duration();
        // In phase two, expected grows to the longest single, composite or half-composite variant
        // at density 1 or 3 that still fits in the actual duration, so a legitimately longer
        // variant is not mistaken for waiting.
        if (phaseTwo) {
            for (int density : new int[] {1, 3}) {
                long single = SageCombatTuning.fieldTiming(spell, true, density).duration();
                long composite = SageCombatTuning.phaseTwoCompositeDuration(spell, density);
                if (single <= duration) expected = Math.max(expected, single);
                if (composite <= duration) expected = Math.max(expected, composite);
                if (SageCombatTuning.allowsParallelArea(spell)) {
                    for (SageSpellId area : new SageSpellId[] {
                            SageSpellId.NONE, SageSpellId.THUNDERSTORM, SageSpellId.CRYSTAL_SLAM }) {
                        long halfComposite = SageCombatTuning.phaseTwoCompositeDuration(
                                spell, density,
                                SageCombatTuning.phaseTwoCompositeSlots(spell, true, area));
                        if (halfComposite <= duration) expected = Math.max(expected, halfComposite);
                    }
                }
            }
        }
        long wait = duration - expected;
        // Only an overrun of 0 to 20 ticks counts as waiting: with expected 50, a duration of 62
        // gives 12, while 80 gives 0.
        return wait >= 0L && wait <= 20L ? (int) wait : 0;
    }

    public static double sample(SageAction action, double age, long duration,
            SageCombatTuning.Timing beamTiming) {
        // Channelled beams map windup to 0–24, the pulse to 24–94 and the tail to 94–115. With
        // release 20, pulseEnd 80 and age 50, the result is 24 + 30×70/60 = 59.
        if (beamTiming != null && action == SageAction.CAST_LONG_2
                && beamTiming.execution() == SageCombatTuning.Execution.CHANNELLED) {
            if (age <= beamTiming.release()) return age * 24D / beamTiming.release();
            if (age < beamTiming.pulseEnd()) {
                return 24D + (age - beamTiming.release()) * 70D
                        / (beamTiming.pulseEnd() - beamTiming.release());
            }
            // The max with 1 avoids dividing by zero when the duration ends at or before pulseEnd.
            return 94D + (age - beamTiming.pulseEnd()) * 21D
                    / Math.max(1L, duration - beamTiming.pulseEnd());
        }
        return sample(action, age, duration);
    }

    public static double sample(SageAction action, double age, long duration) {
        // 16-tick short casts play up to tick 10, then stretch the rest of the pose to reach 20.
        if (action == SageAction.CAST_SHORT && duration == 16L) {
            int breach = 10;
            // With duration 16, age 13 maps to 10 + 3×10/6 = 15, and age 16 maps to 20.
            return age <= breach ? age
                    : Math.min(20D, breach + (age - breach) * (20D - breach) / (duration - breach));
        }

        int authoredDuration;
        int holdStart;
        int holdEnd;
        switch (action) {
            case CAST_LONG_1 -> {
                authoredDuration = 50;
                holdStart = 24;
                holdEnd = 40;
            }
            case CAST_LONG_2 -> {
                authoredDuration = 115;
                holdStart = 24;
                holdEnd = 94;
            }
            case CAST_LONG_3 -> {
                authoredDuration = 140;
                holdStart = 84;
                holdEnd = 120;
            }
            default -> {
                return age;
            }
        }
        // Extra duration stretches the hold segment; windup and tail keep the authored rate.
        long extension = duration - authoredDuration;
        if (extension <= 0L || age <= holdStart) return age;
        if (age >= holdEnd + extension) return age - extension;
        return holdStart + (age - holdStart) * (holdEnd - holdStart) / (holdEnd + extension - holdStart);
    }
}
