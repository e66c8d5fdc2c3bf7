package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A slot on the client-side Night Cube menu that maps to a physical slot in the
 * cube's handler via a mutable physicalSlot field.
 */
public class PagedSlot extends NightCubeHandlerSlot {

    private int physicalSlot;
    private final NightCubeItemHandler itemHandler;

    public PagedSlot(NightCubeItemHandler handler, int logicalIndex, int x, int y,
                     CubeSlotType type, Player player, NightCubeMenu menu) {
        super(handler, logicalIndex, x, y, type, player, menu);
        this.physicalSlot = logicalIndex;
        this.itemHandler = handler;
    }

    /** Point this slot at a different physical handler slot; out-of-range values unbind it */
    public void setPhysicalSlot(int physicalSlot) {
        this.physicalSlot = physicalSlot >= 0
                && physicalSlot < itemHandler.getFunctionalSlotCount()
                ? physicalSlot : -1;
    }

    public int getSlotIndex() { return physicalSlot; }

    @Override
    public ItemStack m_7993_() {
        return physicalSlot < 0 ? ItemStack.f_41583_
                : itemHandler.getStackInSlot(physicalSlot);
    }

    @Override
    public int m_5866_(ItemStack stack) { return 1; }

    @Override
    public void m_5852_(ItemStack stack) {
        if (player.m_9236_().f_46443_ && physicalSlot >= 0) {
            itemHandler.setStackInSlot(physicalSlot, stack.m_41777_());
        }
    }
}
