/*
 * Picks one of three visual tiers, each with a fixed pre-roll length in ticks, from a rarity, from
 * the size of a retraction, or from a stored name; a null rarity and an unparseable name fall
 * back.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

public enum PrefabVisualTier {
    LIGHT(40),
    STANDARD(100),
    EPIC(500);

    private final int deploymentPrerollTicks;

    PrefabVisualTier(int deploymentPrerollTicks) {
        this.deploymentPrerollTicks = deploymentPrerollTicks;
    }

    public int deploymentPrerollTicks() {
        return deploymentPrerollTicks;
    }

    public static PrefabVisualTier forRarity(PrefabRarity rarity) {
        if (rarity == null) return LIGHT;
        return switch (rarity) {
            case INITIATE, COMMON -> LIGHT;
            case UNCOMMON, RARE -> STANDARD;
            case EPIC, TRANSCENDENT -> EPIC;
        };
    }

    public static PrefabVisualTier forRetraction(long blockVolume, int taskCount) {
        // Meeting either threshold is enough. A 100-block volume with 24 tasks is EPIC, and 2,048
        // blocks with one task is STANDARD; only below 2,048 blocks and under 4 tasks is the tier
        // LIGHT.
        if (blockVolume >= 32_768L || taskCount >= 24) return EPIC;
        if (blockVolume >= 2_048L || taskCount >= 4) return STANDARD;
        return LIGHT;
    }

    public static PrefabVisualTier parseOrDefault(String value,
                                                  PrefabVisualTier fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            // valueOf is case-sensitive, so "epic" falls back just as an unknown name does.
            return PrefabVisualTier.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
