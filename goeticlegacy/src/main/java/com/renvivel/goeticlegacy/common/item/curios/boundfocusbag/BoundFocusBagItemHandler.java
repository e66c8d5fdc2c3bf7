/*
 * Extends FocusBagItemHandler without adding anything, passing the stack and slot count straight
 * to the parent.
 */
package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;

import net.minecraft.world.item.ItemStack;

public class BoundFocusBagItemHandler extends FocusBagItemHandler {

    public BoundFocusBagItemHandler(ItemStack itemStack, int size) {
        super(itemStack, size);
    }
}
