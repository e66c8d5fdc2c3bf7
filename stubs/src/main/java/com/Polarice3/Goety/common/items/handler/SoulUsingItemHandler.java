// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.handler;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/** The focus slot of a wand; its content is kept in the wand stack's tag. */
public class SoulUsingItemHandler extends ItemStackHandler {
    private static final String TAG = "SoulUsingItemHandler";
    private final ItemStack itemStack;

    public SoulUsingItemHandler(ItemStack itemStack) {
        super(1);
        this.itemStack = itemStack;
        if (itemStack.m_41782_() && itemStack.m_41783_().m_128441_(TAG)) {
            this.deserializeNBT(itemStack.m_41783_().m_128469_(TAG));
        }
    }

    public static SoulUsingItemHandler get(ItemStack stack) {
        IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler instanceof SoulUsingItemHandler soul) {
            return soul;
        }
        throw new IllegalStateException("No wand focus handler on " + stack);
    }

    public ItemStack getSlot() {
        return this.getStackInSlot(0);
    }

    @Override
    protected void onContentsChanged(int slot) {
        this.itemStack.m_41784_().m_128365_(TAG, this.serializeNBT());
    }
}
