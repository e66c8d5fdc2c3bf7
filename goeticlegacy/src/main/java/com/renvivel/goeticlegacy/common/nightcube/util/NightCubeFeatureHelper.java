package com.renvivel.goeticlegacy.common.nightcube.util;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Utility class for managing disabled features in NightCube contents.
 * Uses an NBT string tag "GoeticLegacyDisabledFeature" on the ItemStack to track
 * which feature is currently disabled for a given binder.
 * An absent tag means all features are enabled (default).
 */
public class NightCubeFeatureHelper {

    /** NBT tag key used to store the disabled feature string on the ItemStack. */
    public static final String DISABLED_FEATURE_TAG = "GoeticLegacyDisabledFeature";

    /** Sentinel value meaning every feature of the contents is disabled. */
    public static final String ALL_DISABLED = "__ALL__";

    // -------------------------------------------------------------------------
    // Core read / write
    // -------------------------------------------------------------------------

    /**
     * Returns the raw disabled value stored in the ItemStack.
     *
     * @return the stored value (feature key, {@link #ALL_DISABLED}, or null if nothing disabled)
     */
    public static String getDisabledValue(ItemStack contentStack) {
        if (contentStack.m_41619_())
            return null;
        CompoundTag tag = contentStack.m_41783_();
        if (tag != null && tag.m_128441_(DISABLED_FEATURE_TAG)) {
            return tag.m_128461_(DISABLED_FEATURE_TAG);
        }
        return null;
    }

    /**
     * Returns true when the given featureKey is disabled for this content stack.
     */
    public static boolean isFeatureDisabled(ItemStack contentStack, String featureKey) {
        String val = getDisabledValue(contentStack);
        if (val == null)
            return false;
        // A single stored value either names one feature or the all-disabled sentinel, so at most
        // one specific feature can be disabled at a time.
        return ALL_DISABLED.equals(val) || val.equals(featureKey);
    }

    /**
     * Returns true when every feature is disabled.
     */
    public static boolean isAllDisabled(ItemStack contentStack) {
        return ALL_DISABLED.equals(getDisabledValue(contentStack));
    }

    /**
     * Cycles the disabled state using the F→A→Off order:
     * <ol>
     * <li>Off → disable first feature (F)</li>
     * <li>F → disable all (A)</li>
     * <li>A → reset (Off)</li>
     * </ol>
     *
     * @param contentStack    the ItemStack of the content stored in the binder
     * @param firstFeatureKey the canonical key for the first feature (may be null if no features)
     * @return the new state string (null = everything enabled)
     */
    public static String toggleDisabled(ItemStack contentStack, @Nullable String firstFeatureKey) {
        String current = getDisabledValue(contentStack);

        final String next;
        if (current == null) {
            // Off → first feature
            next = (firstFeatureKey != null) ? firstFeatureKey : ALL_DISABLED;
        } else if (!ALL_DISABLED.equals(current)) {
            // single feature disabled → all disabled
            next = ALL_DISABLED;
        } else {
            // all disabled → reset
            next = null;
        }

        setDisabled(contentStack, next);
        return next;
    }

    /**
     * The state after {@code current} in the same F→A→Off order, for disabled values kept outside
     * an ItemStack (the cube's entry loadout).
     *
     * @return the next state string (null = everything enabled)
     */
    public static String nextDisabledValue(@Nullable String current, @Nullable String firstFeatureKey) {
        if (current == null) {
            return (firstFeatureKey != null) ? firstFeatureKey : ALL_DISABLED;
        }
        return ALL_DISABLED.equals(current) ? null : ALL_DISABLED;
    }

    /**
     * Sets the disabled tag on the ItemStack.
     */
    public static void setDisabled(ItemStack contentStack, @Nullable String value) {
        if (contentStack.m_41619_())
            return;
        // This creates the tag if absent, so clearing a stack with no tag briefly adds an empty
        // one that is removed below.
        CompoundTag tag = contentStack.m_41784_();
        if (value == null) {
            tag.m_128473_(DISABLED_FEATURE_TAG);
            // Remove the empty tag entirely
            if (tag.m_128456_()) {
                // Dropping the empty tag keeps the stack equal to an untagged stack of the same
                // item, so stacking and comparisons still match.
                contentStack.m_41751_(null);
            }
        } else {
            tag.m_128359_(DISABLED_FEATURE_TAG, value);
        }
    }

    /**
     * Clears the disabled tag, re-enabling all features.
     */
    public static void clearDisabled(ItemStack contentStack) {
        setDisabled(contentStack, null);
    }

    // -------------------------------------------------------------------------
    // Compat helpers
    // -------------------------------------------------------------------------

    /**
     * Checks if a specific feature is disabled for the given content stack.
     *
     * @param player       unused; the check depends only on the content stack
     * @param contentStack the ItemStack of the content stored in the binder (passed directly)
     * @param featureKey   the canonical key of the feature to check
     * @return true if the feature is disabled
     */
    public static boolean isFeatureDisabled(Player player, ItemStack contentStack, String featureKey) {
        return isFeatureDisabled(contentStack, featureKey);
    }
}
