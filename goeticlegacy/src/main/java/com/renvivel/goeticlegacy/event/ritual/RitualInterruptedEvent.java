/*
 * Marks an altar ritual that stopped after starting; it adds nothing to RitualBaseEvent, so
 * listeners tell it apart by type.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Fired when a ritual is interrupted after it has started.
 */
public class RitualInterruptedEvent extends RitualBaseEvent {
    /**
     * Passes everything to RitualBaseEvent, which reads the level and position from the altar.
     */
    public RitualInterruptedEvent(DarkAltarBlockEntity altar, RitualRecipe recipe, Player player, ItemStack activationItem) {
        super(altar, recipe, player, activationItem);
    }
}
