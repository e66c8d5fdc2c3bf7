/*
 * Connects a tesseract stack to its saved loot data and moves loot stored under the older
 * "LootStorage" tag of the stack into that data. open always yields data sized at least as
 * requested, and it runs migration first. hasItems avoids creating data unless legacy items need a
 * home. Session exposes the live slot list plus a callback that marks the data dirty after callers
 * change it.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class MyriadLootStorage {
    private MyriadLootStorage() {
    }

    /**
     * Migration runs on every open; once the legacy tag is gone it returns at its first check.
     */
    public static Session open(ServerLevel level, ItemStack myriad, int requestedCapacity) {
        MyriadLootSavedData data = MyriadLootSavedData.get(
            level,
            MyriadTesseractItem.getOrCreateInstanceId(myriad),
            requestedCapacity
        );
        migrateLegacyItemNbt(myriad, data);
        return new Session(data);
    }

    /**
     * Uses find so that a check alone creates no file. Data with 9 slots is created only when
     * legacy items must be moved. If that legacy list has an unloadable entry and no data exists,
     * it returns false and creates nothing.
     */
    public static boolean hasItems(ServerLevel level, ItemStack myriad) {
        MyriadLootSavedData data = MyriadLootSavedData.find(
            level,
            MyriadTesseractItem.getOrCreateInstanceId(myriad)
        );
        CompoundTag stackData = myriad.m_41783_();
        boolean legacyRemains = stackData != null
            && !stackData.m_128469_("LootStorage").m_128437_("Items", 10).isEmpty();
        if (legacyRemains) {
            if (data == null
                && hasUnresolvedEntries(stackData.m_128469_("LootStorage")
                    .m_128437_("Items", 10))) {
                return false;
            }
            if (data == null) {
                data = MyriadLootSavedData.get(
                    level,
                    MyriadTesseractItem.getOrCreateInstanceId(myriad),
                    9
                );
            }
            migrateLegacyItemNbt(myriad, data);
        }
        return data != null && data.items().stream().anyMatch(stack -> !stack.m_41619_());
    }

    /**
     * If migration was already marked done, any leftover legacy tag is simply dropped. If any
     * legacy entry fails to load, the whole move is put off and the tag left intact, so those
     * entries stay on the stack.
     */
    private static void migrateLegacyItemNbt(ItemStack myriad, MyriadLootSavedData data) {
        CompoundTag stackData = myriad.m_41783_();
        if (stackData == null || !stackData.m_128425_("LootStorage", 10)) {
            return;
        }
        CompoundTag root = stackData.m_128469_("LootStorage");
        ListTag items = root.m_128437_("Items", 10);
        if (data.legacyMigrationComplete()) {
            stackData.m_128473_("LootStorage");
            return;
        }
        if (hasUnresolvedEntries(items)) {
            return;
        }

        boolean restored = false;
        for (int index = 0; index < items.size(); index++) {
            CompoundTag itemTag = items.m_128728_(index);
            // The legacy slot is an unsigned byte in the range 0 to 255; a stored byte of -1
            // becomes 255.
            int slot = Byte.toUnsignedInt(itemTag.m_128445_("Slot"));
            ItemStack stack = ItemStack.m_41712_(itemTag);
            if (stack.m_41619_()) {
                continue;
            }
            data.growTo(slot + 1);
            // For a taken slot, the scan takes the first free one. If all slots are taken, the
            // loop ends at the list size, and growing to size + 1 adds one slot: with 9 full slots
            // the item goes to slot 9 and the list grows to 10.
            if (data.occupied(slot)) {
                for (slot = 0; slot < data.items().size(); slot++) {
                    if (!data.occupied(slot)) {
                        break;
                    }
                }
                data.growTo(slot + 1);
            }
            data.items().set(slot, stack);
            restored = true;
        }
        // The legacy tag is removed and the flag set even when no entry held a stack.
        stackData.m_128473_("LootStorage");
        data.completeLegacyMigration();
        if (restored) {
            data.m_77762_();
        }
    }

    private static boolean hasUnresolvedEntries(ListTag items) {
        for (int index = 0; index < items.size(); index++) {
            if (ItemStack.m_41712_(items.m_128728_(index)).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * items() reads through to the data each time, so it sees the new list after growTo; callers
     * run changed() after they edit it so the edit is saved.
     */
    public record Session(MyriadLootSavedData data) {
        public NonNullList<ItemStack> items() {
            return data.items();
        }

        public Runnable changed() {
            return data::m_77762_;
        }
    }
}
