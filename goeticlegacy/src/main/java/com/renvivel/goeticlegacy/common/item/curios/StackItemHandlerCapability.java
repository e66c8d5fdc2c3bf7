/*
 * Wraps one item handler as a stack's item handler capability. The constructor stores the handler
 * and a lazy holder for it, and getCapability returns that holder only when the item handler
 * capability is asked for, and empty for any other. Saving and loading are left to subclasses,
 * which reach the handler through the protected field.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/**
 * Exposes a stack's own item handler as the item handler capability; the subclasses say what is
 * saved with the stack.
 */
public abstract class StackItemHandlerCapability<H extends IItemHandler> implements ICapabilitySerializable<CompoundTag> {
    protected final H handler;
    private final LazyOptional<IItemHandler> holder;

    protected StackItemHandlerCapability(H handler) {
        this.handler = handler;
        // One holder is built per instance, so every lookup of this capability shares the same
        // handler object.
        this.holder = LazyOptional.of(() -> handler);
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, holder);
    }
}
