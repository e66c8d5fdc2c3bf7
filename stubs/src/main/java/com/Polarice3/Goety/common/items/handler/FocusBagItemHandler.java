// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.handler.FocusBagItemHandler (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.handler;

import com.Polarice3.Goety.api.items.magic.IFocus;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/** The slots of a focus bag; their content is kept in the bag stack's tag. */
public class FocusBagItemHandler extends ItemStackHandler {
    private static final String TAG = "FocusBagItemHandler";
    private final ItemStack itemStack;

    public FocusBagItemHandler(ItemStack itemStack, int size) {
        super(size);
        this.itemStack = itemStack;
        if (itemStack.m_41782_() && itemStack.m_41783_().m_128441_(TAG)) {
            this.deserializeNBT(itemStack.m_41783_().m_128469_(TAG));
        }
    }

    public static FocusBagItemHandler get(ItemStack stack) {
        IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler instanceof FocusBagItemHandler bag) {
            return bag;
        }
        throw new IllegalStateException("No focus bag handler on " + stack);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return stack.m_41720_() instanceof IFocus;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    protected void onContentsChanged(int slot) {
        this.itemStack.m_41784_().m_128365_(TAG, this.serializeNBT());
    }
}
