/*
 * Flags item stacks with a boolean COPY_TAG in their NBT and blocks menu clicks that would touch
 * flagged stacks. copiedSnapshot flags every nested item in a copy of a snapshot, protectLiveItems
 * flags the stacks an entity holds, and ReadOnlyItems wraps an item handler so reads return
 * flagged copies and all writes are refused. blocksClick then tests the flag through isCopy.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import java.util.ArrayDeque;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

public final class ProjectionInventoryPolicy {
    public static final String COPY_TAG = "goeticlegacy.projection_item";
    private ProjectionInventoryPolicy() {}

    /**
     * Walks the copied tree with a deque rather than recursion; any compound with a string id and
     * a numeric Count counts as an item and gets COPY_TAG in its tag compound, while the source is
     * left untouched.
     */
    public static CompoundTag copiedSnapshot(CompoundTag source) {
        CompoundTag copy = source.m_6426_();
        ArrayDeque<Tag> pending = new ArrayDeque<>(); pending.add(copy);
        while (!pending.isEmpty()) {
            Tag next = pending.removeLast();
            if (next instanceof CompoundTag compound) {
                if (compound.m_128425_("id", 8) && compound.m_128425_("Count", 99)) {
                    CompoundTag itemTag = compound.m_128469_("tag");
                    // Writing the tag compound back keeps the flag even where the item had no tag
                    // entry before.
                    itemTag.m_128379_(COPY_TAG, true); compound.m_128365_("tag", itemTag);
                }
                for (String key : compound.m_128431_()) {
                    Tag child = compound.m_128423_(key);
                    if (child instanceof CompoundTag || child instanceof CollectionTag<?>) pending.add(child);
                }
            } else if (next instanceof CollectionTag<?> collection) {
                for (Tag child : collection) if (child instanceof CompoundTag || child instanceof CollectionTag<?>) pending.add(child);
            }
        }
        return copy;
    }

    public static boolean isCopy(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(COPY_TAG);
    }

    public static void mark(ItemStack stack) {
        if (!stack.m_41619_()) stack.m_41784_().m_128379_(COPY_TAG, true);
    }

    public static void protectLiveItems(LivingEntity entity) {
        // Marks the live stacks themselves across every equipment slot, the item-handler
        // capability if present, and both normal and cosmetic Curios stacks.
        for (EquipmentSlot slot : EquipmentSlot.values()) mark(entity.m_6844_(slot));
        entity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(ProjectionInventoryPolicy::markHandler);
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> inventory.getCurios().values()
                .forEach(slots -> { markHandler(slots.getStacks()); markHandler(slots.getCosmeticStacks()); }));
    }

    private static void markHandler(IItemHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) mark(handler.getStackInSlot(i));
    }

    /**
     * Any flagged stack carried on the cursor or sitting in a slot outside the player's own
     * inventory blocks every click, whichever slot was clicked; the later checks cover the clicked
     * slot, the inventory slot a SWAP button points at, and PICKUP_ALL.
     */
    public static boolean blocksClick(AbstractContainerMenu menu, int slot, int button, ClickType type, Player player) {
        if (isCopy(menu.m_142621_())) return true;
        for (Slot candidate : menu.f_38839_)
            if (candidate.f_40218_ != player.m_150109_() && isCopy(candidate.m_7993_())) return true;
        if (slot >= 0 && slot < menu.f_38839_.size() && isCopy(menu.m_38853_(slot).m_7993_())) return true;
        if (type == ClickType.SWAP && button >= 0 && button < player.m_150109_().m_6643_()
                && isCopy(player.m_150109_().m_8020_(button))) return true;
        return type == ClickType.PICKUP_ALL && menu.f_38839_.stream().anyMatch(candidate -> isCopy(candidate.m_7993_()));
    }

    /**
     * Inserts hand the whole stack back, extracts give empty, sets are ignored and no item is
     * valid, so no change reaches the delegate.
     */
    public record ReadOnlyItems(LivingEntity entity, IItemHandler delegate) implements IItemHandlerModifiable {
        @Override public int getSlots() { return delegate.getSlots(); }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // 实体已移除时不再暴露其物品
            if (entity.m_213877_()) return ItemStack.f_41583_;
            // The delegate's stack is marked before the copy is made, so the entity's own stack
            // carries the flag too.
            ItemStack stack = delegate.getStackInSlot(slot); mark(stack); return stack.m_41777_();
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) { return stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean sim) { return ItemStack.f_41583_; }
        @Override public void setStackInSlot(int slot, ItemStack stack) {}
        @Override public int getSlotLimit(int slot) { return delegate.getSlotLimit(slot); }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    }
}
