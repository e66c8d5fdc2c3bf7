package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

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
 * Gives each bound focus pack stack its own focus slots, exposed as the item handler capability
 * and saved with the stack.
 */
public class BoundFocusBagItemCapability implements ICapabilitySerializable<CompoundTag> {
    private final BoundFocusBagItemHandler handler;
    private final LazyOptional<IItemHandler> holder;

    public BoundFocusBagItemCapability(ItemStack stack, int size) {
        this.handler = new BoundFocusBagItemHandler(stack, size);
        this.holder = LazyOptional.of(() -> handler);
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, holder);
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
