/*
 * Pure formulas turning a gear score into drinking pace, consumption and drunkenness chances, a
 * damage multiplier and the choice of upgraded effects; most clamp negative inputs.
 */
package com.renvivel.goeticlegacy.common.item.goblet;

import net.minecraft.util.RandomSource;

public final class GobletRules {
    private GobletRules() {}

    /**
     * Speed is 6 - score / 4 with a floor of 0.25. For example, score 0 gives 6.0 and score 4
     * gives 5.0.
     */
    public static double drinkingSpeed(int score) {
        return Math.max(0.25D, 6.0D - Math.max(0, score) / 4.0D);
    }

    /**
     * For example, score 0 gives ceil(32 / 6.0) = 6 ticks, and score 4 gives ceil(32 / 5.0) = 7
     * ticks.
     */
    public static int drinkingTicks(int score) {
        return Math.max(1, (int) Math.ceil(32.0D / drinkingSpeed(score)));
    }

    /**
     * Scores of 1 or less, negatives included, always consume; score 2 gives 0.5 and score 4 gives
     * 0.25.
     */
    public static double consumptionChance(int score) {
        return score <= 1 ? 1.0D : 1.0D / score;
    }

    public static double drunkennessChance(int score, double bonus) {
        return Math.min(1.0D, Math.abs((Math.max(0, score) - 2.0D) / 4.0D)
                + Math.max(0.0D, bonus));
    }

    /**
     * For example, amplifier 1 with 0.25 per level gives 1 + 2 * 0.25 = 1.5.
     */
    public static double drunkennessDamageMultiplier(int amplifier, double vulnerabilityPerLevel) {
        return Math.max(0.0D, 1.0D
                + Math.max(0, amplifier + 1) * Math.max(0.0D, vulnerabilityPerLevel));
    }

    // At the maximum score every eligible effect is boosted, otherwise one random eligible effect
    static boolean[] boostedEffects(
            int[] amplifiers,
            boolean[] eligible,
            int score,
            int maxLevel,
            RandomSource random
    ) {
        boolean[] result = new boolean[amplifiers.length];
        // Scores below 2 boost nothing.
        if (score < 2) {
            return result;
        }
        int count = 0;
        for (int i = 0; i < amplifiers.length; i++) {
            // Only eligible effects below maxLevel - 1 are candidates, so a boost can never exceed
            // the cap.
            if (eligible[i] && amplifiers[i] < maxLevel - 1) {
                count++;
            }
        }
        if (count == 0) {
            return result;
        }
        // Below the maximum score one candidate is picked uniformly. With three candidates and
        // selected 1, only the second candidate in list order is boosted.
        int selected = score >= GobletDrinking.MAX_SCORE ? -1 : random.m_188503_(count);
        int eligibleIndex = 0;
        for (int i = 0; i < amplifiers.length; i++) {
            if (eligible[i] && amplifiers[i] < maxLevel - 1) {
                result[i] = score >= GobletDrinking.MAX_SCORE || eligibleIndex == selected;
                eligibleIndex++;
            }
        }
        return result;
    }
}
