package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.renvivel.goeticlegacy.common.item.curios.StackItemHandlerCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Gives each bound focus pack stack its own focus slots, exposed as the item handler capability
 * and saved with the stack.
 */
public class BoundFocusBagItemCapability extends StackItemHandlerCapability<BoundFocusBagItemHandler> {
    public BoundFocusBagItemCapability(ItemStack stack, int size) {
        super(new BoundFocusBagItemHandler(stack, size));
    }

    @Override
    public CompoundTag serializeNBT() {
        return handler.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        handler.deserializeNBT(nbt);
    }
}
