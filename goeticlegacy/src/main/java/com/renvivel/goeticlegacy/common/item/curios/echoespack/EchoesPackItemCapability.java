package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import com.renvivel.goeticlegacy.common.item.curios.StackItemHandlerCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Gives each Echoes Pack stack its own EchoesPackItemHandler. The contents live in the carrying
 * player's data, so the stack itself only carries contents saved by older versions: they are read
 * back as legacy contents and written out again until the handler has moved them to the player.
 */
public class EchoesPackItemCapability extends StackItemHandlerCapability<EchoesPackItemHandler> {
    public EchoesPackItemCapability(ItemStack stack, int size) {
        super(new EchoesPackItemHandler(stack, size));
    }

    @Override
    public CompoundTag serializeNBT() {
        return handler.pendingLegacyContents();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        handler.rememberLegacyContents(nbt);
    }
}
