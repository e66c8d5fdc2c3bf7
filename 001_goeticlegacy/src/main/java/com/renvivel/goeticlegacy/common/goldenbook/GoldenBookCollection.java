/*
 * Stores up to twelve single books inside a golden book's item NBT, under one compound holding a
 * Version, a Revision counter and a Slots list of entries that pair a Slot number with a saved
 * Stack. supported is the gate that every reader and writer here calls first. get and contents
 * decode entries into stacks, set returns a new compound with one slot replaced and the revision
 * raised, and projection builds a reduced copy for display. data hands out a copy, so a change
 * reaches the item only when a result of set is put back under KEY.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GoldenBookCollection {
    public static final String KEY = "GoeticGoldenBooks";
    /**
     * A stack can go on a shelf only if it is in this tag and is not itself a golden book.
     */
    private static final class Tags { private static final TagKey<Item> COLLECTABLE = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_collectable")); }
    public static TagKey<Item> collectableTag() { return Tags.COLLECTABLE; }
    /**
     * True for stacks in the vanilla item tag checked here, except four mod books; projection
     * rebuilds such stacks as a bare item, so only the item type is kept.
     */
    public static boolean usesDefaultShelfModel(ItemStack stack) {
        return stack.m_204117_(ItemTags.f_244646_)
                && !stack.m_150930_(ModItems.WIND_BOOK.get()) && !stack.m_150930_(ModItems.BYGONE_BOOK.get())
                && !stack.m_150930_(ModItems.VIZIER_BOOK.get()) && !stack.m_150930_(ModItems.SPIDER_SPECIMEN_BOOK.get());
    }
    private GoldenBookCollection() {}
    /**
     * An empty compound counts as valid, so a fresh book with no data can be opened. Otherwise
     * Version must be 1 and Slots may hold at most SHELVES compounds. Each compound needs a
     * distinct, in-range Slot and a Stack whose Count is exactly 1. For example, entries with Slot
     * 3 and Slot 3 fail on the second, and Slot 12 fails the range check.
     */
    public static boolean supported(CompoundTag book) {
        if (book.m_128456_()) return true;
        if (book.m_128451_("Version") != 1) return false;
        boolean[] seen = new boolean[GoldenBookMenu.SHELVES];
        ListTag slots = book.m_128437_("Slots", 10);
        if (slots.size() > GoldenBookMenu.SHELVES) return false;
        for (Tag element : slots) {
            // The cast holds because the list was fetched with compound type 10.
            CompoundTag entry = (CompoundTag) element;
            int slot = entry.m_128451_("Slot");
            if (slot < 0 || slot >= seen.length || seen[slot] || !entry.m_128425_("Stack", 10)
                    || entry.m_128469_("Stack").m_128445_("Count") != 1) return false;
            seen[slot] = true;
        }
        return true;
    }
    /**
     * Version and Revision are written even for unsupported input, so a receiver still sees the
     * revision while the slot list is left out. Each filled slot is read through get, and
     * default-model books are rebuilt as a count-1 stack without their NBT.
     */
    public static CompoundTag projection(CompoundTag source) {
        CompoundTag projection = new CompoundTag();
        projection.m_128405_("Version", 1);
        projection.m_128405_("Revision", source.m_128451_("Revision"));
        if (!supported(source)) return projection;
        ListTag slots = new ListTag();
        for (int slot = 0; slot < GoldenBookMenu.SHELVES; slot++) {
            ItemStack stored = get(source, slot);
            if (stored.m_41619_()) continue;
            if (usesDefaultShelfModel(stored)) stored = new ItemStack(stored.m_41720_(), 1);
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128365_("Stack", stored.m_41739_(new CompoundTag()));
            slots.add(entry);
        }
        projection.m_128365_("Slots", slots);
        return projection;
    }
    /**
     * Returns a copy of the KEY compound, or an empty one when the item has no tag. A tag without
     * KEY also yields an empty compound, which supported accepts.
     */
    public static CompoundTag data(ItemStack item) {
        return item.m_41782_() ? item.m_41783_().m_128469_(KEY).m_6426_() : new CompoundTag();
    }
    /**
     * Out-of-range slots and unsupported books give the empty stack. Otherwise the first entry
     * whose Slot matches is decoded, and a slot with no entry is empty.
     */
    public static ItemStack get(CompoundTag book, int slot) {
        if (!supported(book) || slot < 0 || slot >= GoldenBookMenu.SHELVES) return ItemStack.f_41583_;
        for (Tag element : book.m_128437_("Slots", 10)) {
            CompoundTag entry = (CompoundTag) element;
            if (entry.m_128451_("Slot") == slot) return ItemStack.m_41712_(entry.m_128469_("Stack"));
        }
        return ItemStack.f_41583_;
    }
    /**
     * Throws rather than returning when the input is bad. The copy keeps every other entry, drops
     * the old one for this slot and appends the new entry at the end, so list order follows write
     * order, not slot order. Stacks are saved as count-1 copies, and an empty stack just clears
     * the slot. Revision rises by one per call, e.g. from 4 to 5, even when the stored stack is
     * the same.
     */
    public static CompoundTag set(CompoundTag source, int slot, ItemStack stored) {
        if (!supported(source) || slot < 0 || slot >= GoldenBookMenu.SHELVES) {
            throw new IllegalArgumentException("Unsupported golden collection or slot");
        }
        CompoundTag result = source.m_6426_();
        result.m_128405_("Version", 1);
        ListTag slots = new ListTag();
        for (Tag element : source.m_128437_("Slots", 10)) {
            CompoundTag entry = (CompoundTag) element;
            if (entry.m_128451_("Slot") != slot) slots.add(entry.m_6426_());
        }
        if (!stored.m_41619_()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128365_("Stack", stored.m_255036_(1).m_41739_(new CompoundTag()));
            slots.add(entry);
        }
        result.m_128365_("Slots", slots);
        result.m_128405_("Revision", source.m_128451_("Revision") + 1);
        return result;
    }
    /**
     * Always SHELVES long, with empty stacks for gaps, so list index equals slot index.
     */
    public static List<ItemStack> contents(CompoundTag book) {
        List<ItemStack> result = new ArrayList<>(GoldenBookMenu.SHELVES);
        for (int slot = 0; slot < GoldenBookMenu.SHELVES; slot++) result.add(get(book, slot));
        return result;
    }
}
