/*
 * Three loot tiers with the int values stored in marker NBT. fromValue reads a value back and
 * throws IllegalArgumentException for any other number.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.marker;

public enum LootTier {
    TIER_1(1), TIER_2(2), TIER_3(3);

    private final int value;

    LootTier(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Wraps around, so TIER_3.next() is TIER_1 and repeated cycling visits all three tiers in
     * order.
     */
    public LootTier next() {
        return values()[(ordinal() == values().length - 1) ? 0 : ordinal() + 1];
    }

    public static LootTier fromValue(int value) {
        for (LootTier tier : values()) {
            if (tier.value == value) {
                return tier;
            }
        }
        throw new IllegalArgumentException("unsupported loot tier: " + value);
    }
}
