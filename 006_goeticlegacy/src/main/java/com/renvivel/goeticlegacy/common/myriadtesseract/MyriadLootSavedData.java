/*
 * Keeps one server-side list of item stacks per tesseract instance, saved under a name built from
 * its UUID. get loads the saved list or creates an empty one, then grows it to the requested
 * capacity, so the list never shrinks. Writing stores the list size and one compound for each
 * filled slot, tagged with its index.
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

    private static final String PREFIX = "goeticlegacy_myriad_loot_";

    private NonNullList<ItemStack> items;

    private MyriadLootSavedData(int capacity) {
        this.items = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
    }

    private static MyriadLootSavedData load(CompoundTag tag, int requestedCapacity) {
        // A negative Capacity becomes 0. With 45 stored and 27 requested the list gets 45 slots,
        // so items past the requested size survive.
        int storedCapacity = Math.max(0, tag.m_128451_("Capacity"));
        MyriadLootSavedData data = new MyriadLootSavedData(
                Math.max(requestedCapacity, storedCapacity));
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            // Out-of-range slots are dropped, and when a Slot repeats, the later entry wins.
            if (slot >= 0 && slot < data.items.size()) {
                data.items.set(slot, ItemStack.m_41712_(entry));
            }
        }
        return data;
    }

    public static MyriadLootSavedData get(ServerLevel level, UUID id, int requestedCapacity) {
        String name = PREFIX + id.toString().replace("-", "");
        MyriadLootSavedData data = level.m_7654_().m_129783_().m_8895_()
                .m_164861_(tag -> load(tag, requestedCapacity),
                        () -> new MyriadLootSavedData(requestedCapacity), name);
        // An instance returned without going through load or the constructor keeps its earlier
        // size, so growTo enlarges it here when a larger capacity is asked for.
        data.growTo(requestedCapacity);
        return data;
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    private void growTo(int capacity) {
        if (capacity <= items.size()) return;
        NonNullList<ItemStack> grown = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
        for (int i = 0; i < items.size(); i++) grown.set(i, items.get(i));
        items = grown;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Capacity counts empty slots too, so load restores the same size.
        tag.m_128405_("Capacity", items.size());
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = stack.m_41739_(new CompoundTag());
            entry.m_128405_("Slot", i);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
        return tag;
    }
}
