/*
 * Maps the two lantern items to fixed lighting profiles, each with an emission and a colour, and
 * picks the brighter of two profiles; any other stack gets null.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.world.item.ItemStack;

/** Per-item lighting and in-hand render profile. */
public final class LanternHeldLight {
    public static final Profile CURSED = new Profile(12, 0.20F, 0.82F, 1.00F);
    public static final Profile DARK_ALLOY = new Profile(14, 0.46F, 1.00F, 0.48F);

    private LanternHeldLight() {
    }

    public static Profile profile(ItemStack stack) {
        if (stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get())) {
            return CURSED;
        }
        if (stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get())) {
            return DARK_ALLOY;
        }
        return null;
    }

    /**
     * Either argument may be null; on equal emission the first one wins.
     */
    public static Profile brighter(Profile first, Profile second) {
        if (first == null) {
            return second;
        }
        if (second != null && first.emission() < second.emission()) {
            return second;
        }
        return first;
    }

    public record Profile(int emission, float red, float green, float blue) {
        /**
         * Rejects an emission outside 0..15 and any colour channel that is NaN, infinite or
         * outside 0..1.
         */
        public Profile {
            if (emission < 0 || emission > 15) {
                throw new IllegalArgumentException("emission must be in [0, 15]");
            }
            requireUnit(red, "red");
            requireUnit(green, "green");
            requireUnit(blue, "blue");
        }

        private static void requireUnit(float value, String channel) {
            if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) {
                throw new IllegalArgumentException(channel + " must be in [0, 1]");
            }
        }
    }
}
