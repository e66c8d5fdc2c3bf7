package com.renvivel.goeticlegacy.common.servant.effect;

import com.renvivel.goeticlegacy.common.item.curios.tooltip.CurioEffectTooltip;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Published by a worn Curios accessory to grant servant school damage and resistance effects.
 */
public interface SchoolAccessoryEffectProvider extends ICurioItem, SchoolItemEffectProvider {
    /**
     * Declares the additive school effects this stack currently grants.
     */
    List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack);

    /**
     * The context form declared by {@link SchoolItemEffectProvider}; it delegates to
     * {@link #servantSchoolEffects(ItemStack)}.
     */
    @Override
    default List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
        return servantSchoolEffects(context.stack());
    }
    /** Whether this stack currently publishes effects; when false it contributes none and its tooltip lists none. */
    default boolean servantSchoolEffectsAvailable(ItemStack stack) { return true; }

    /**
     * When true, effects are deduplicated per curio slot and index, so each equipped stack applies its
     * effects. When false, the default, an effect with the same item and {@link ServantSchoolEffect#source()}
     * applies only once across all curio slots.
     */
    default boolean stackServantSchoolEffectsBySlot() { return false; }

    /**
     * Passes an empty list to the tooltip merge whenever servantSchoolEffectsAvailable is false,
     * so a stack that currently publishes no effects shows none.
     */
    @Override
    default List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        return CurioEffectTooltip.merge(
                tooltips,
                stack,
                servantSchoolEffectsAvailable(stack) ? servantSchoolEffects(stack) : List.of()
        );
    }
}
