package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/**
 * Gives each Echoes Pack stack its own EchoesPackItemHandler. The contents live in the carrying
 * player's data, so the stack itself only carries contents saved by older versions: they are read
 * back as legacy contents and written out again until the handler has moved them to the player.
 */
public class EchoesPackItemCapability implements ICapabilitySerializable<CompoundTag> {
    private final EchoesPackItemHandler handler;
    private final LazyOptional<IItemHandler> holder;

    public EchoesPackItemCapability(ItemStack stack, int size) {
        this.handler = new EchoesPackItemHandler(stack, size);
        this.holder = LazyOptional.of(() -> handler);
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, holder);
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
