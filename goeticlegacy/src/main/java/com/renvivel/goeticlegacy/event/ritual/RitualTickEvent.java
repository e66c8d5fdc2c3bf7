package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Fired every tick while a ritual is in progress.
 */
public class RitualTickEvent extends RitualBaseEvent {
    private final int currentTime;
    private final int totalTime;

    public RitualTickEvent(DarkAltarBlockEntity altar, RitualRecipe recipe, Player player, ItemStack activationItem, int currentTime, int totalTime) {
        super(altar, recipe, player, activationItem);
        this.currentTime = currentTime;
        this.totalTime = totalTime;
    }

    /**
     * Gets the current crafting time.
     */
    public int getCurrentTime() {
        return currentTime;
    }

    /**
     * Gets the total time required for the ritual.
     */
    public int getTotalTime() {
        return totalTime;
    }

    /**
     * Gets the progress as currentTime / totalTime, capped at 1.0.
     * Returns 0.0 if the total time is not positive.
     */
    public float getProgress() {
        // Guards against division by zero; for example 30 of 60 gives 0.5, and 90 of 60 is capped
        // to 1.0.
        return totalTime > 0 ? Math.min(1.0f, (float) currentTime / totalTime) : 0.0f;
    }
}
