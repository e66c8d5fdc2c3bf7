// Stand-in for Forge's net.minecraftforge.items.SlotItemHandler (host type; a menu slot backed by an item handler).
package net.minecraftforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A menu slot whose reads, writes, removals and size limit all go to one slot of the item handler;
 * setting a stack casts the handler to the modifiable kind, and pickup is allowed when a simulated
 * extraction of one item gives a non-empty stack.
 */
public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int handlerIndex;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new SimpleContainer(0), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.handlerIndex = index;
    }

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_() && itemHandler.isItemValid(handlerIndex, stack);
    }

    /** getItem */
    public ItemStack m_7993_() {
        return itemHandler.getStackInSlot(handlerIndex);
    }

    /** set */
    public void m_5852_(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(handlerIndex, stack);
        m_6654_();
    }

    /** getMaxStackSize */
    public int m_6641_() {
        return itemHandler.getSlotLimit(handlerIndex);
    }

    /** mayPickup */
    public boolean m_8010_(Player player) {
        return !itemHandler.extractItem(handlerIndex, 1, true).m_41619_();
    }

    /** remove */
    public ItemStack m_6201_(int amount) {
        return itemHandler.extractItem(handlerIndex, amount, false);
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }
}
