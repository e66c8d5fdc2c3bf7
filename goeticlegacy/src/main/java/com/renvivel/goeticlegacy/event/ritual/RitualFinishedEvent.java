package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Fired when a ritual completes successfully.
 * Handlers may replace the result item via {@link #setResult(ItemStack)}.
 */
public class RitualFinishedEvent extends RitualBaseEvent {
    private ItemStack result;
    private boolean resultChanged = false;

    public RitualFinishedEvent(DarkAltarBlockEntity altar, RitualRecipe recipe, Player player, ItemStack activationItem, ItemStack result) {
        super(altar, recipe, player, activationItem);
        // The result is copied so handlers changing it cannot alter the stack the caller passed
        // in.
        this.result = result.m_41777_();
    }

    /**
     * Gets the result item stack.
     * This will be a copy of the given result unless modified by an event handler.
     */
    public ItemStack getItemStack() {
        return result;
    }

    /**
     * Sets the result item stack to a copy of the given stack.
     */
    public void setResult(ItemStack result) {
        // A copy is stored, so later edits to the handler's own stack do not leak into the result.
        this.result = result.m_41777_();
        // Set even if the new stack equals the old one, so callers can tell a handler touched the
        // result.
        this.resultChanged = true;
    }

    /**
     * Returns true if the result item has been changed by an event handler.
     */
    public boolean isResultChanged() {
        return resultChanged;
    }
}
