/*
 * Keeps a tesseract's loot inventory in per-level saved data keyed by the stack's instance id, not
 * in the stack's own tag. open looks up that data, moves any items still stored under the stack's
 * "LootStorage" tag into matching empty slots, and returns a Session. The Session holds the item
 * list and a callback that marks the saved data dirty. insert opens a session and merges a stack
 * into the list, first topping up matching stacks and then filling empty slots. It returns
 * whatever did not fit.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class MyriadLootStorage
{
    private MyriadLootStorage()
    {
    }

    /**
     * Migration runs on every open, so callers always see the legacy items folded in. insert edits
     * session.items() in place and then runs changed(), which calls setDirty on the saved data.
     */
    public static Session open(ServerLevel level, ItemStack tesseract, int slots)
    {
        MyriadLootSavedData data = MyriadLootSavedData.get(level, MyriadTesseractItem.getOrCreateInstanceId(tesseract), slots);
        migrateLegacyItemNbt(tesseract, data);
        return new Session(data.items(), data::setDirty);
    }

    public static ItemStack insert(ServerLevel level, ItemStack tesseract, ItemStack stack, int slots, boolean simulate)
    {
        if (stack.isEmpty())
        {
            return ItemStack.EMPTY;
        }

        Session session = open(level, tesseract, slots);
        NonNullList<ItemStack> items = session.items();
        if (simulate)
        {
            // Simulation runs the same merge loops on copies of every slot, so the stored stacks
            // stay untouched; changed() is also skipped below.
            NonNullList<ItemStack> simulated = NonNullList.withSize(items.size(), ItemStack.EMPTY);
            for (int index = 0; index < items.size(); index++)
            {
                simulated.set(index, items.get(index).copy());
            }
            items = simulated;
        }

        ItemStack remaining = stack.copy();
        for (ItemStack existing : items)
        {
            // The first pass only tops up stacks with the same item and tags. For example, 20
            // items into an existing 50 of a 64-stack moves min(20, 14) = 14, leaving 6 for the
            // next pass.
            if (!ItemStack.isSameItemSameTags(existing, remaining))
            {
                continue;
            }

            int transfer = Math.min(remaining.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (transfer > 0)
            {
                existing.grow(transfer);
                remaining.shrink(transfer);
            }
            if (remaining.isEmpty())
            {
                break;
            }
        }

        for (int index = 0; index < items.size() && !remaining.isEmpty(); index++)
        {
            if (items.get(index).isEmpty())
            {
                // The second pass puts the leftover into empty slots, at most one max-size stack
                // per slot. split removes that count from remaining, so the loop ends once
                // remaining is empty.
                int transfer = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                items.set(index, remaining.split(transfer));
            }
        }

        if (!simulate)
        {
            session.changed().run();
        }
        // Empty when everything fit; otherwise this is the part the caller keeps.
        return remaining;
    }

    private static void migrateLegacyItemNbt(ItemStack tesseract, MyriadLootSavedData data)
    {
        CompoundTag tag = tesseract.getTag();
        if (tag == null || !tag.contains("LootStorage", Tag.TAG_COMPOUND))
        {
            return;
        }

        CompoundTag legacy = tag.getCompound("LootStorage");
        ListTag items = legacy.getList("Items", Tag.TAG_COMPOUND);
        boolean migrated = false;
        for (int index = 0; index < items.size(); index++)
        {
            CompoundTag entry = items.getCompound(index);
            // Slot bytes are read unsigned, giving 0-255. Entries whose slot is past the list or
            // already occupied are skipped. The legacy tag is removed afterwards either way, so
            // each stack is migrated only once.
            int slot = Byte.toUnsignedInt(entry.getByte("Slot"));
            if (slot < data.items().size() && data.items().get(slot).isEmpty())
            {
                data.items().set(slot, ItemStack.of(entry));
                migrated = true;
            }
        }

        tag.remove("LootStorage");
        if (migrated)
        {
            data.setDirty();
        }
    }

    public record Session(NonNullList<ItemStack> items, Runnable changed)
    {
    }
}
