package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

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

/** Codec for the golden book shelf contents stored in item NBT. */
public final class GoldenBookCollection {
   public static final String KEY = "GoeticGoldenBooks";
   /**
    * Holder class, so the tag key is created on first use.
    */
   private static final class Tags {
      private static final TagKey<Item> COLLECTABLE = TagKey.m_203882_(
         Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goeticlegacy","golden_book_collectable"));
   }
   public static TagKey<Item> collectableTag() { return Tags.COLLECTABLE; }
   /**
    * Returns whether a shelf may use the custom black-book block model.
    * Only provably-supported books opt in.
    */
   public static boolean supportsCustomShelfModel(ResourceLocation itemId, String patchouliBook) {
      if (itemId == null) return false;
      String namespace = itemId.m_135827_();
      // These namespaces opt in as a whole. A patchouli guide book opts in only for the two listed
      // books.
      if (namespace.equals("goeticlegacy") || namespace.equals("enigmaticlegacy")
            || namespace.equals("enigmaticaddons"))
         return true;
      return isCustomGoetyGuideBook(itemId, patchouliBook);
   }

   public static boolean isCustomGoetyGuideBook(ResourceLocation itemId, String patchouliBook) {
      return itemId != null && "patchouli".equals(itemId.m_135827_())
         && "guide_book".equals(itemId.m_135815_())
         && ("goety:black_book".equals(patchouliBook) || "goety:witches_brew".equals(patchouliBook));
   }

   /** Whether the stack is shown on the shelf as a plain item with the default model. */
   public static boolean usesDefaultShelfModel(ItemStack stack) {
      // Only tagged items qualify, and never custom guide books or the four listed mod books.
      return stack.m_204117_(ItemTags.f_244646_)
         && !isCustomGoetyGuideBook(stack)
         && !stack.m_150930_(ModItems.WIND_BOOK.get())
         && !stack.m_150930_(ModItems.BYGONE_BOOK.get())
         && !stack.m_150930_(ModItems.VIZIER_BOOK.get())
         && !stack.m_150930_(ModItems.SPIDER_SPECIMEN_BOOK.get());
   }

   private static boolean isCustomGoetyGuideBook(ItemStack stack) {
      if (!stack.m_41782_()) return false;
      return isCustomGoetyGuideBook(
         BuiltInRegistries.f_257033_
            .m_7981_(stack.m_41720_()),
         stack.m_41783_().m_128461_("patchouli:book"));
   }
   private GoldenBookCollection() {}

   public static boolean supported(CompoundTag data) { return validatedEntries(data) != null; }

   /**
    * A book without a collection compound counts as supported. Only a present but invalid compound
    * fails.
    */
   static boolean hasSupportedData(ItemStack book) {
      CompoundTag root = book.m_41783_();
      return root == null || !root.m_128425_(KEY, Tag.TAG_COMPOUND)
         || supported(root.m_128469_(KEY));
   }

   /** Returns the slot entries only if they pass version 1 validation, otherwise null. Empty data is valid. */
   private static ListTag validatedEntries(CompoundTag data) {
      // Rules: at most 12 entries, slots 0 to 11 each used once, and every Stack is a compound
      // with Count 1. Two entries with Slot 3, for example, give null.
      if (!(data.m_128456_() || data.m_128451_("Version") == 1)) return null;
      ListTag entries = data.m_128437_("Slots", Tag.TAG_COMPOUND);
      if (entries.isEmpty()) return entries;
      if (entries.size() > 12) return null;
      boolean[] seen = new boolean[12];
      for (Tag value : entries) {
         CompoundTag saved = (CompoundTag) value;
         int slot = saved.m_128451_("Slot");
         if (slot < 0 || slot >= seen.length || seen[slot] || !saved.m_128425_("Stack", Tag.TAG_COMPOUND) || saved.m_128469_("Stack").m_128445_("Count") != 1)
            return null;
         seen[slot] = true;
      }
      return entries;
   }

   /** Builds a normalized copy of the valid entries; books with the default shelf model are reduced to plain items. */
   public static CompoundTag projection(CompoundTag data) {
      CompoundTag result = new CompoundTag();
      result.m_128405_("Version", 1);
      // Revision is copied even when validation fails, so the result always carries Version and
      // Revision.
      result.m_128405_("Revision", data.m_128451_("Revision"));
      ListTag entries = validatedEntries(data);
      if (entries == null) return result;
      List<ItemStack> contents = decodeSlots(entries);
      ListTag slots = new ListTag();
      for (int i = 0; i < contents.size(); i++) {
         ItemStack stack = contents.get(i);
         if (stack.m_41619_()) continue;
         if (usesDefaultShelfModel(stack))
            stack = new ItemStack(stack.m_41720_(), 1);
         CompoundTag slot = new CompoundTag();
         slot.m_128405_("Slot", i);
         slot.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
         slots.add(slot);
      }
      result.m_128365_("Slots", slots);
      return result;
   }

   /** Returns a copy of the collection data, or an empty tag when the book has no tag. */
   public static CompoundTag data(ItemStack book) {
      return book.m_41782_() ? book.m_41783_().m_128469_(KEY).m_6426_() : new CompoundTag();
   }

   /** Returns the stack stored in the given slot, or an empty stack. */
   public static ItemStack get(CompoundTag data, int slot) {
      // An out-of-range slot returns empty without reading the data.
      if (slot < 0 || slot >= 12) return ItemStack.f_41583_;
      ListTag entries = validatedEntries(data);
      if (entries == null) return ItemStack.f_41583_;
      for (Tag value : entries) {
         CompoundTag saved = (CompoundTag) value;
         if (saved.m_128451_("Slot") == slot) return ItemStack.m_41712_(saved.m_128469_("Stack"));
      }
      return ItemStack.f_41583_;
   }

   /** Complete-value replacement keeps slots sparse and normalizes every occupied stack to count one. */
   public static CompoundTag set(CompoundTag data, int slot, ItemStack stack) {
      // Throws rather than rewriting invalid data. Slots is read unvalidated below, which relies
      // on this check.
      if (!supported(data) || slot < 0 || slot >= 12) throw new IllegalArgumentException("Unsupported golden collection or slot");
      CompoundTag next = data.m_6426_();
      next.m_128405_("Version", 1);
      ListTag entries = new ListTag();
      for (Tag value : data.m_128437_("Slots", Tag.TAG_COMPOUND)) {
         CompoundTag saved = (CompoundTag) value;
         if (saved.m_128451_("Slot") != slot) entries.add(saved.m_6426_());
      }
      if (!stack.m_41619_()) {
         CompoundTag entry = new CompoundTag();
         entry.m_128405_("Slot", slot);
         // Stored at count one, which validation requires.
         entry.m_128365_("Stack", stack.m_255036_(1).m_41739_(new CompoundTag()));
         entries.add(entry);
      }
      next.m_128365_("Slots", entries);
      // Increments on every set. Java int addition wraps to negative past Integer.MAX_VALUE.
      next.m_128405_("Revision", data.m_128451_("Revision") + 1);
      return next;
   }

   /**
    * Invalid data decodes to twelve empty slots, the same as empty data.
    */
   public static List<ItemStack> contents(CompoundTag data) { return decodeSlots(validatedEntries(data)); }

   /** Reads directly from the stack's tag without copying the collection data first. */
   static List<ItemStack> readContents(ItemStack book) {
      CompoundTag root = book.m_41783_();
      return root == null || !root.m_128425_(KEY, Tag.TAG_COMPOUND)
         ? emptySlots()
         : decodeSlots(validatedEntries(root.m_128469_(KEY)), true);
   }

   /** Visits each stored book in slot order without building the full slot list. */
   static void forEachStoredBook(ItemStack book, Consumer<ItemStack> consumer) {
      CompoundTag[] bySlot = orderedSlotTags(book);
      if (bySlot == null) return;
      for (CompoundTag saved : bySlot) if (saved != null) {
         ItemStack stack = decodeIsolated(saved);
         if (GoldenBookPassives.storedBook(stack)) consumer.accept(stack);
      }
   }

   /**
    * Returns a copy of the first stored book whose saved id matches the expected id (if any)
    * and that satisfies the matcher, or an empty stack.
    */
   static ItemStack findFirstStored(ItemStack book,
      @Nullable String expectedItemId,
      Predicate<ItemStack> matcher) {
      CompoundTag[] bySlot = orderedSlotTags(book);
      if (bySlot == null) return ItemStack.f_41583_;
      for (CompoundTag saved : bySlot) {
         // The raw saved id is checked before decoding, so non-matching stacks are never decoded.
         if (saved == null || expectedItemId != null
            && !matchesCanonicalId(saved.m_128461_("id"), expectedItemId)) continue;
         ItemStack child = decodeIsolated(saved);
         if (GoldenBookPassives.storedBook(child) && matcher.test(child)) return child;
      }
      return ItemStack.f_41583_;
   }

   /** Accepts an exact canonical spelling, rejects other namespaced ids, then compares a valid raw path. */
   static boolean matchesCanonicalId(@Nullable String rawId, String expectedCanonicalId) {
      if (rawId == null) return false;
      if (expectedCanonicalId.equals(rawId)) return true;
      // A raw id with a namespace that did not match exactly is rejected.
      if (rawId.indexOf(':') > 0) return false;
      var parsed = ResourceLocation.m_135820_(rawId);
      return parsed != null && expectedCanonicalId.equals(parsed.toString());
   }

   /** Decodes from a copy so the stored tag is never shared with the result. */
   private static ItemStack decodeIsolated(CompoundTag saved) {
      return ItemStack.m_41712_(saved.m_6426_());
   }

   private static CompoundTag[] orderedSlotTags(ItemStack book) {
      CompoundTag root = book.m_41783_();
      if (root == null || !root.m_128425_(KEY, Tag.TAG_COMPOUND)) return null;
      ListTag entries = validatedEntries(root.m_128469_(KEY));
      // An empty list gives null just like absent data, so callers visit nothing.
      if (entries == null || entries.isEmpty()) return null;
      CompoundTag[] bySlot = new CompoundTag[12];
      for (Tag value : entries) {
         CompoundTag saved = (CompoundTag) value;
         // The index is within 0 to 11 because validation bounded it.
         bySlot[saved.m_128451_("Slot")] = saved.m_128469_("Stack");
      }
      return bySlot;
   }

   private static List<ItemStack> emptySlots() {
      List<ItemStack> result = new ArrayList<>(12);
      for (int slot = 0; slot < 12; slot++) result.add(ItemStack.f_41583_);
      return result;
   }

   private static List<ItemStack> decodeSlots(ListTag entries) { return decodeSlots(entries, false); }

   /**
    * With isolateTags, stacks are decoded from copies. Without it, the stored tags are passed
    * directly. The result always holds twelve entries.
    */
   private static List<ItemStack> decodeSlots(ListTag entries, boolean isolateTags) {
      if (entries == null || entries.isEmpty()) return emptySlots();
      List<ItemStack> result = new ArrayList<>(12);
      CompoundTag[] bySlot = new CompoundTag[12];
      for (Tag value : entries) {
         CompoundTag saved = (CompoundTag) value;
         bySlot[saved.m_128451_("Slot")] = saved.m_128469_("Stack");
      }
      for (CompoundTag saved : bySlot) result.add(saved == null ? ItemStack.f_41583_
         : isolateTags ? decodeIsolated(saved) : ItemStack.m_41712_(saved));
      return result;
   }
}
