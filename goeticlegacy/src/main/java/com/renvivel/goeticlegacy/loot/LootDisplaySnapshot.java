/*
 * Validated, immutable record of every LootChance value in ordinal order, the Gale Charge count
 * range and the three wand level weights. capture() builds it from the current config, and
 * wandChance combines the drop chance with one level's weight share.
 */
package com.renvivel.goeticlegacy.loot;

import java.util.List;

/// Immutable server value sent to clients.
public record LootDisplaySnapshot(List<Double> chances, int chargeMin, int chargeMax, List<Integer> wandWeights) {
    public LootDisplaySnapshot(List<Double> chances, int chargeMin, int chargeMax, List<Integer> wandWeights) {
        // The lists are copied so later changes to the caller's lists cannot change the snapshot,
        // and List.copyOf also throws on null elements.
        chances = List.copyOf(chances);
        wandWeights = List.copyOf(wandWeights);
        // The chances list must have exactly one entry per enum constant so chance(rule) can index
        // by ordinal. Each chance must be finite and within 0..1, the charge range must lie within
        // 1..64 in order, and there must be three weights, each within 0..1,000,000.
        if (chances.size() != LootChance.values().length || chances.stream().anyMatch(v ->
                !Double.isFinite(v) || v < 0 || v > 1) || chargeMin < 1 || chargeMax > 64 || chargeMin > chargeMax
                || wandWeights.size() != 3 || wandWeights.stream().anyMatch(v -> v < 0 || v > 1_000_000))
            throw new IllegalArgumentException("Invalid loot display projection");
        this.chances = chances;
        this.chargeMin = chargeMin;
        this.chargeMax = chargeMax;
        this.wandWeights = wandWeights;
    }
    public static LootDisplaySnapshot capture() {
        // Any config values outside the constructor's limits make capture() throw
        // IllegalArgumentException.
        int[] range = LootChance.chargeRange();
        return new LootDisplaySnapshot(java.util.Arrays.stream(LootChance.values()).map(LootChance::chance).toList(),
                range[0], range[1], java.util.Arrays.stream(LootChance.wandWeights()).boxed().toList());
    }
    public double chance(LootChance rule) { return chances.get(rule.ordinal()); }
    public double wandChance(int level) {
        // Level must be 1 to 3. With a chance of 0.2 and weights {5, 3, 2}, level 2 gives 0.2 × 3
        // / 10 = 0.06.
        int total = wandWeights.stream().mapToInt(Integer::intValue).sum();
        // The weight selects only the level reached after the Wand of Power drop probability succeeds.
        return total == 0 ? 0.0 : chance(LootChance.WAND_POWER) * wandWeights.get(level - 1) / total;
    }
}
