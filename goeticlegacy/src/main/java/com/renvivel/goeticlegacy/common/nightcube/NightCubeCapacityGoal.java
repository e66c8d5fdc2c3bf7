package com.renvivel.goeticlegacy.common.nightcube;

import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * The number of permanently unlocked slots a Night Cube can still reach through sacrifices: what
 * it already has plus what the sacrifices left on it can open, capped at its functional slots.
 */
public final class NightCubeCapacityGoal {
    private NightCubeCapacityGoal() {
    }

    /**
     * A rule with maxTimes 0 or less can be sacrificed without limit, so every functional slot is
     * reachable. Otherwise each rule adds its remaining sacrifices times its slots per sacrifice.
     */
    public static int target(int functionalSlots, int permanentUnlocked, List<SacrificeRecipeConfig> rules,
                             ToIntFunction<SacrificeRecipeConfig> sacrificeCount) {
        if (functionalSlots <= 0) {
            return 0;
        }
        long reachable = Math.max(0, permanentUnlocked);
        for (SacrificeRecipeConfig rule : rules) {
            if (rule.maxTimes() <= 0) {
                return functionalSlots;
            }
            int remaining = Math.max(0, rule.maxTimes() - sacrificeCount.applyAsInt(rule));
            reachable += (long) remaining * rule.slotsPerSacrifice();
            if (reachable >= functionalSlots) {
                return functionalSlots;
            }
        }
        return (int) reachable;
    }
}
