/*
 * Marks the start of an altar ritual; VoidShapingStaffRitualHandler spawns its star sphere on it.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Fired when a player starts a ritual activation.
 */
public class RitualStartedEvent extends RitualBaseEvent {
    /**
     * Hands all values to RitualBaseEvent, which reads the level and position from the altar.
     */
    public RitualStartedEvent(DarkAltarBlockEntity altar, RitualRecipe recipe, Player player, ItemStack activationItem) {
        super(altar, recipe, player, activationItem);
    }
}
