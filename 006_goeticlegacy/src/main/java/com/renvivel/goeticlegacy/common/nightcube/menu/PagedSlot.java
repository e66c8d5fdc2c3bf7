package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;

import java.lang.reflect.Field;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * A NightCubeHandlerSlot that can be remapped to different physical slots in the handler.
 * Used to implement page navigation — when switching pages, the 3 PagedSlots are
 * remapped to the new page's 3 physical handler slots.
 */
public class PagedSlot extends NightCubeHandlerSlot {
    /**
     * -1 means no backing slot. Every accessor checks the range before touching the handler.
     */
    private int physicalSlot;
    private final int logicalIndex;
    private final NightCubeItemHandler itemHandler;

    public PagedSlot(NightCubeItemHandler handler, int logicalIndex, int x, int y,
                     CubeSlotType type, Player player, NightCubeMenu menu) {
        super(handler, logicalIndex, x, y, type, player, menu);
        this.logicalIndex = logicalIndex; // 0=T1(spellstone), 1=T2(scroll), 2=T3(book)
        this.physicalSlot = logicalIndex; // Initially maps to the same index
        this.itemHandler = handler;
    }

    /**
     * Remaps this slot to a different physical handler slot.
     * Uses reflection to update the super class's "index" field.
     */
    public void setPhysicalSlot(int physicalSlot) {
        // An out-of-range value sets only physicalSlot to -1 and leaves the inherited index
        // unchanged.
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getSlots()) {
            this.physicalSlot = -1;
            return;
        }
        this.physicalSlot = physicalSlot;
        // Update the parent SlotItemHandler's index so getItem/set work with the right slot
        try {
            Field indexField = SlotItemHandler.class.getDeclaredField("index");
            indexField.setAccessible(true);
            indexField.setInt(this, physicalSlot);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ItemStack m_7993_() {
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getSlots()) {
            return ItemStack.f_41583_;
        }
        // Check if this physical slot is unlocked — if not, hide it
        if (!menu.isSlotUnlocked(physicalSlot)) {
            return ItemStack.f_41583_;
        }
        return itemHandler.getStackInSlot(physicalSlot);
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getSlots()) {
            return false;
        }
        if (!menu.isSlotUnlocked(physicalSlot)) {
            return false;
        }
        return super.m_5857_(stack);
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        super.m_142406_(player, stack);
        // Trigger NC-specific recalculation on the server after an item is taken out.
        if (!player.m_9236_().m_5776_()) {
            menu.onContentChanged();
        }
    }

    @Override
    protected int getCurrentSlotIndex() {
        // NightCubeHandlerSlot receives the remapped physical slot, not the logical index.
        return physicalSlot;
    }

    @Override
    public void m_5852_(ItemStack stack) {
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getSlots()) {
            return;
        }
        // Writes straight to the handler; on the server this fires the menu's change listener,
        // which saves to the item.
        ItemStack oldStack = itemHandler.getStackInSlot(physicalSlot);
        boolean wasEmpty = oldStack.m_41619_();
        boolean nowHasItem = !stack.m_41619_();
        itemHandler.setStackInSlot(physicalSlot, stack);
        // Play the place sound on the client when an item lands in an empty slot.
        if (wasEmpty && nowHasItem && player.m_9236_().m_5776_()) {
            player.m_9236_().m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0F, 1.0F, false);
        }
    }

}
