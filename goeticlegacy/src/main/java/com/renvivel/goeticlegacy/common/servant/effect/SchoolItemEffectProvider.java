package com.renvivel.goeticlegacy.common.servant.effect;

import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Declares additive servant school effects (outgoing damage and damage resistance) granted by an item.
 */
public interface SchoolItemEffectProvider {
    /**
     * Declares additive school effects for the stack and owner supplied by {@code context}.
     */
    List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context);

    /**
     * Whether this item currently contributes; false removes all of the item's effects.
     */
    default boolean schoolItemEnabled(ItemStack stack) { return true; }
}
