/*
 * Stores a Golden Book's shelf collection as versioned NBT: a Version of 1, a Revision counter and
 * a Slots list of entries, each pairing a shelf index with a single-item stack. Every reader goes
 * through validatedEntries first, so bad data is never partly decoded. Readers treat invalid data
 * as empty shelves, while set refuses it outright. set returns an edited copy and never changes
 * its input. projection rebuilds a trimmed copy for shelf rendering and strips NBT from books that
 * use the default shelf model.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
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

    private GoldenBookCollection() {}

    public static boolean supported(final CompoundTag data) {
        return validatedEntries(data) != null;
    }

    static boolean hasSupportedData(final ItemStack book) {
        // A stack without item NBT counts as supported; otherwise only the compound stored under
        // KEY is validated.
        return !book.m_41782_() || supported(book.m_41783_().m_128469_(KEY));
    }

    /**
     * Returns the Slots list only when the whole collection is well formed, otherwise null.
     */
    private static ListTag validatedEntries(final CompoundTag data) {
        // An empty compound is accepted even though it has no Version, so a book that has never
        // been written reads as an empty collection.
        if (!data.m_128456_() && data.m_128451_("Version") != 1) {
            return null;
        }

        // The type id 10 keeps only compound entries, so a Slots list of any other element type
        // reads as empty.
        final ListTag entries = data.m_128437_("Slots", 10);
        if (entries.isEmpty()) {
            return entries;
        }
        // There can be at most one entry per shelf, so a list longer than SHELVES (12) must hold a
        // duplicate or an out-of-range slot.
        if (entries.size() > GoldenBookMenu.SHELVES) {
            return null;
        }

        final boolean[] seen = new boolean[GoldenBookMenu.SHELVES];
        for (final Tag entry : entries) {
            final CompoundTag saved = (CompoundTag) entry;
            final int slot = saved.m_128451_("Slot");
            // Any bad entry rejects the whole list. For example, two entries with Slot 3 fail on
            // the second one, and a stack with Count 2 fails at once.
            if (slot < 0 || slot >= seen.length || seen[slot]
                    || !saved.m_128425_("Stack", 10)
                    || saved.m_128469_("Stack").m_128445_("Count") != 1) {
                return null;
            }
            seen[slot] = true;
        }
        return entries;
    }

    /**
     * Reduces Golden Book collection NBT to the tags supported here.
     * Unknown or malformed top-level tags are discarded and books without a dedicated shelf model lose their NBT.
     */
    public static CompoundTag projection(final CompoundTag data) {
        final CompoundTag result = new CompoundTag();
        // The result always carries Version 1 and the incoming Revision, even when the slots turn
        // out invalid and no Slots list is written.
        result.m_128405_("Version", 1);
        result.m_128405_("Revision", data.m_128451_("Revision"));
        final ListTag entries = validatedEntries(data);
        if (entries == null) {
            return result;
        }

        // decodeSlots puts the stacks in shelf order, so the loop index is the shelf number
        // written back as Slot.
        final List<ItemStack> contents = decodeSlots(entries);
        final ListTag slots = new ListTag();
        for (int i = 0; i < contents.size(); i++) {
            ItemStack stack = contents.get(i);
            if (stack.m_41619_()) continue;
            // Rebuilding the stack from its item alone with a count of 1 drops its NBT.
            if (usesDefaultShelfModel(stack)) stack = new ItemStack(stack.m_41720_(), 1);
            final CompoundTag slot = new CompoundTag();
            slot.m_128405_("Slot", i);
            slot.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
            slots.add(slot);
        }
        result.m_128365_("Slots", slots);
        return result;
    }

    public static boolean supportsCustomShelfModel(final ResourceLocation itemId, final String patchouliBook) {
        if (itemId == null) return false;
        final String namespace = itemId.m_135827_();
        // Every item in these three namespaces gets its own model; any other item qualifies only
        // as one of the two Patchouli guide books checked below.
        if (namespace.equals("goeticlegacy") || namespace.equals("enigmaticlegacy") || namespace.equals("enigmaticaddons")) {
            return true;
        }
        return isCustomGoetyGuideBook(itemId, patchouliBook);
    }

    public static boolean isCustomGoetyGuideBook(final ResourceLocation itemId, final String patchouliBook) {
        // All Patchouli books share the single item patchouli:guide_book, so the book id is read
        // from NBT to tell them apart.
        return itemId != null && "patchouli".equals(itemId.m_135827_()) && "guide_book".equals(itemId.m_135815_())
                && ("goety:black_book".equals(patchouliBook) || "goety:witches_brew".equals(patchouliBook));
    }

    /**
     * Whether a tagged book has no dedicated shelf model and is shown with the default one.
     */
    public static boolean usesDefaultShelfModel(final ItemStack stack) {
        // The stack must carry the checked item tag and must not be one of the Goety guide books
        // or the four mod books listed here.
        return stack.m_204117_(ItemTags.f_244646_) && !isCustomGoetyGuideBook(stack)
                && !stack.m_150930_(ModItems.WIND_BOOK.get()) && !stack.m_150930_(ModItems.BYGONE_BOOK.get())
                && !stack.m_150930_(ModItems.VIZIER_BOOK.get()) && !stack.m_150930_(ModItems.SPIDER_SPECIMEN_BOOK.get());
    }

    private static boolean isCustomGoetyGuideBook(final ItemStack stack) {
        if (!stack.m_41782_()) return false;
        final ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return isCustomGoetyGuideBook(id, stack.m_41783_().m_128461_("patchouli:book"));
    }

    public static CompoundTag data(final ItemStack book) {
        return book.m_41782_() ? book.m_41783_().m_128469_(KEY).m_6426_() : new CompoundTag();
    }

    public static ItemStack get(final CompoundTag data, final int slot) {
        // An out-of-range slot and invalid data both give an empty stack rather than an error.
        if (slot < 0 || slot >= GoldenBookMenu.SHELVES) return ItemStack.f_41583_;
        final ListTag entries = validatedEntries(data);
        if (entries == null) return ItemStack.f_41583_;
        // A linear scan over at most 12 entries; validation guarantees the Slot values are unique,
        // so the first match is the only one.
        for (final Tag tag : entries) {
            final CompoundTag entry = (CompoundTag) tag;
            if (entry.m_128451_("Slot") == slot) {
                return ItemStack.m_41712_(entry.m_128469_("Stack"));
            }
        }
        return ItemStack.f_41583_;
    }

    public static CompoundTag set(final CompoundTag data, final int slot, final ItemStack stack) {
        // Unlike the readers, set refuses unsupported data, so callers must check supported first
        // or catch the exception.
        if (!supported(data) || slot < 0 || slot >= GoldenBookMenu.SHELVES) {
            throw new IllegalArgumentException("Unsupported golden collection or slot");
        }

        final CompoundTag next = data.m_6426_();
        next.m_128405_("Version", 1);
        final ListTag entries = new ListTag();
        // Every entry except the target shelf is copied unchanged, which drops the old stack for
        // that shelf. A replacement is appended at the end, so the list order need not follow
        // shelf order.
        for (final Tag tag : data.m_128437_("Slots", 10)) {
            final CompoundTag entry = (CompoundTag) tag;
            if (entry.m_128451_("Slot") != slot) {
                entries.add(entry.m_6426_());
            }
        }

        if (!stack.m_41619_()) {
            final CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            // Only one item is stored even if a larger stack is passed, which keeps the Count == 1
            // rule that validatedEntries enforces.
            final ItemStack one = stack.m_255036_(1);
            entry.m_128365_("Stack", one.m_41739_(new CompoundTag()));
            entries.add(entry);
        }
        next.m_128365_("Slots", entries);
        // Each call raises Revision by one, whether it adds or clears a stack; for example,
        // Revision 4 becomes 5.
        next.m_128405_("Revision", data.m_128451_("Revision") + 1);
        return next;
    }

    public static List<ItemStack> contents(final CompoundTag data) {
        return decodeSlots(validatedEntries(data));
    }

    private static List<ItemStack> decodeSlots(final ListTag entries) {
        final List<ItemStack> result = new ArrayList<>(GoldenBookMenu.SHELVES);
        // Null input (invalid data) and an empty list both yield 12 empty stacks, so callers
        // always get exactly SHELVES elements.
        if (entries == null || entries.isEmpty()) {
            for (int i = 0; i < GoldenBookMenu.SHELVES; i++) result.add(ItemStack.f_41583_);
            return result;
        }
        final CompoundTag[] bySlot = new CompoundTag[GoldenBookMenu.SHELVES];
        for (final Tag tag : entries) {
            final CompoundTag entry = (CompoundTag) tag;
            // The Slot value is used directly as an array index, so this relies on the entries
            // having already passed validatedEntries.
            bySlot[entry.m_128451_("Slot")] = entry.m_128469_("Stack");
        }
        for (final CompoundTag saved : bySlot) {
            result.add(saved == null ? ItemStack.f_41583_ : ItemStack.m_41712_(saved));
        }
        return result;
    }

    /**
     * The nested holder defers building the tag key until collectableTag is first called, as Java
     * initialises a nested class only on first use.
     */
    private static final class Tags {
        private static final TagKey<Item> COLLECTABLE = TagKey.m_203882_(Registries.f_256913_,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_collectable"));
    }

    public static TagKey<Item> collectableTag() {
        return Tags.COLLECTABLE;
    }
}
