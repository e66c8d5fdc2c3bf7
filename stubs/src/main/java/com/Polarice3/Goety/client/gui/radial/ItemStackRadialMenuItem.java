// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.radial;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A radial menu entry shown as an item, standing for an inventory slot. */
public class ItemStackRadialMenuItem extends TextRadialMenuItem {
    private final int slot;
    private final ItemStack stack;

    public ItemStackRadialMenuItem(GenericRadialMenu owner, int slot, ItemStack stack, Component text) {
        super(owner, text);
        this.slot = slot;
        this.stack = stack;
    }

    public int getSlot() {
        return this.slot;
    }

    public ItemStack getStack() {
        return this.stack;
    }
}
