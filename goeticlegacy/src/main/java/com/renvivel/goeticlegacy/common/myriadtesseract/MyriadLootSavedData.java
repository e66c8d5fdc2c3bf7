/*
 * Keeps the loot slots of one tesseract instance as saved data, with one file per instance UUID in
 * the storage of the server's m_129783_ level. Slots form a list whose size only grows. Saved
 * entries whose stack loads empty are kept raw, reserve their slot and are written back first on
 * every save. A flag records whether legacy stack-tag loot has been moved here.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class MyriadLootSavedData extends SavedData {
    /**
     * The file name is this prefix plus the instance UUID with its dashes removed.
     */
    private static final String PREFIX = "goeticlegacy_myriad_loot_";

    private NonNullList<ItemStack> items;
    // Entries whose item could not be loaded are kept verbatim so they are written back on save.
    private final ListTag unresolvedItems = new ListTag();
    private boolean legacyMigrationComplete;

    /**
     * Every slot starts as EMPTY.
     */
    private MyriadLootSavedData(int capacity) {
        this.items = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
    }

    /**
     * Capacity is the larger of the requested and saved sizes, so a smaller request never cuts off
     * saved slots; a negative saved value is clamped to 0. An entry with an out-of-range slot is
     * dropped.
     */
    private static MyriadLootSavedData load(CompoundTag tag, int requestedCapacity) {
        int storedCapacity = Math.max(0, tag.m_128451_("Capacity"));
        MyriadLootSavedData data = new MyriadLootSavedData(Math.max(requestedCapacity, storedCapacity));
        data.legacyMigrationComplete = tag.m_128471_("LegacyMigrationComplete");
        ListTag entries = tag.m_128437_("Items", 10);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.m_128728_(index);
            int slot = entry.m_128451_("Slot");
            ItemStack stack = ItemStack.m_41712_(entry);
            if (stack.m_41619_()) {
                // A copy of an entry that loads empty is kept with its Slot field, so occupied
                // treats that slot as taken.
                data.unresolvedItems.add(entry.m_6426_());
            } else if (slot >= 0 && slot < data.items.size()) {
                data.items.set(slot, stack);
            }
        }
        return data;
    }

    /**
     * Creates the data if it is absent and then grows it, so the result always has at least
     * requestedCapacity slots.
     */
    public static MyriadLootSavedData get(ServerLevel level, UUID instanceId, int requestedCapacity) {
        String name = PREFIX + instanceId.toString().replace("-", "");
        MyriadLootSavedData data = level.m_7654_().m_129783_().m_8895_().m_164861_(
            tag -> load(tag, requestedCapacity),
            () -> new MyriadLootSavedData(requestedCapacity),
            name
        );
        data.growTo(requestedCapacity);
        return data;
    }

    public static MyriadLootSavedData find(ServerLevel level, UUID instanceId) {
        String name = PREFIX + instanceId.toString().replace("-", "");
        // Passes capacity 0, so loaded data keeps its saved size and nothing is created;
        // MyriadLootStorage handles a null result.
        return level.m_7654_().m_129783_().m_8895_().m_164858_(tag -> load(tag, 0), name);
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    boolean legacyMigrationComplete() {
        return legacyMigrationComplete;
    }

    void completeLegacyMigration() {
        legacyMigrationComplete = true;
        m_77762_();
    }

    /**
     * A slot counts as taken if it holds a stack or an unresolved entry claims it.
     */
    boolean occupied(int slot) {
        return !items.get(slot).m_41619_() || reserved(slot);
    }

    boolean reserved(int slot) {
        for (int index = 0; index < unresolvedItems.size(); index++) {
            if (unresolvedItems.m_128728_(index).m_128451_("Slot") == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never shrinks the list. Growing from 9 to 18 copies slots 0 to 8 into a new list, replacing
     * the reference that items() returns, and marks the data dirty.
     */
    void growTo(int capacity) {
        if (capacity <= items.size()) {
            return;
        }
        NonNullList<ItemStack> grown = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
        for (int index = 0; index < items.size(); index++) {
            grown.set(index, items.get(index));
        }
        items = grown;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Capacity", items.size());
        tag.m_128379_("LegacyMigrationComplete", legacyMigrationComplete);
        ListTag entries = unresolvedItems.m_6426_();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_()) {
                CompoundTag entry = stack.m_41739_(new CompoundTag());
                entry.m_128405_("Slot", slot);
                entries.add(entry);
            }
        }
        tag.m_128365_("Items", entries);
        return tag;
    }
}
