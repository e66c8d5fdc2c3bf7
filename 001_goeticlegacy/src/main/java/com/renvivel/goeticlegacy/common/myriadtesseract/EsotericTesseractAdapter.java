/*
 * Lays out the servant compounds of a Goety tesseract storage tag as contiguous slot footprints
 * and converts mobs to and from those compounds. `entries` is the core: it reads the "Servant_N"
 * keys in numeric order and gives each one a start slot and a width. It keeps the stored
 * `LOCAL_SLOT` when that slot is valid and free, and otherwise uses the first free fit. The
 * lookup, row and fit-check methods each rebuild this layout from the tag on every call, so they
 * always agree with it. The overloads without a capacity argument read the configured capacity.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.items.magic.EsotericTesseract;
import com.Polarice3.Goety.config.ItemConfig;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class EsotericTesseractAdapter {
    public static final String LOCAL_SLOT = "GLMyriadLocalSlot";
    public static final String ENTITY_UUID = "GLMyriadEntityUUID";

    private EsotericTesseractAdapter() {}

    /**
     * `start` is the entry's first slot index, and the entry spans `start` to `start + width - 1`.
     */
    public record Entry(String key, CompoundTag data, int start, int width) {}

    public static int capacity() {
        // Clamps the configured value, so a zero or negative setting still gives one slot.
        return Math.max(1, ItemConfig.TesseractCapacity.get());
    }

    public static boolean isTesseract(ItemStack stack) {
        return stack.m_150930_((Item) ModItems.ESOTERIC_TESSERACT.get());
    }

    public static List<Entry> entries(CompoundTag storage, int capacity) {
        // Keys without the "Servant_" prefix are ignored, and a non-numeric suffix sorts last
        // because `suffix` returns `Integer.MAX_VALUE`.
        List<String> keys = storage.m_128431_().stream()
                .filter(k -> k.startsWith("Servant_"))
                .sorted(Comparator.comparingInt(EsotericTesseractAdapter::suffix))
                .toList();
        List<Entry> result = new ArrayList<>();
        BitSet occupied = new BitSet();
        for (String key : keys) {
            CompoundTag data = storage.m_128469_(key);
            int width = width(data, capacity);
            // Earlier keys claim slots first, so when two stored slots collide the lower-numbered
            // servant keeps its place and the later one is moved.
            int start = data.m_128441_(LOCAL_SLOT) ? data.m_128451_(LOCAL_SLOT) : firstFit(occupied, capacity, width);
            // Example with capacity 16: a width-4 entry stored at slot 6 would cover slots 6 to 9
            // and cross the row boundary (6/8=0, 9/8=1), so it is re-placed at the first free fit,
            // slot 0 if that range is empty.
            if (!validFootprint(capacity, start, width) || !rangeFree(occupied, capacity, start, width)) start = firstFit(occupied, capacity, width);
            // An entry that fits nowhere is left out of the result but stays in the tag.
            if (start < 0) continue;
            occupied.set(start, start + width);
            result.add(new Entry(key, data, start, width));
        }
        return result;
    }

    public static List<Entry> entries(CompoundTag storage) {
        return entries(storage, capacity());
    }

    public static Entry at(CompoundTag storage, int capacity, int localSlot) {
        // Matches only an entry's anchor slot; `covering` also matches slots inside a wider entry.
        return entries(storage, capacity).stream().filter(e -> e.start == localSlot).findFirst().orElse(null);
    }

    public static Entry at(CompoundTag storage, int localSlot) {
        return at(storage, capacity(), localSlot);
    }

    public static Entry covering(CompoundTag storage, int capacity, int localSlot) {
        return entries(storage, capacity).stream()
                .filter(e -> localSlot >= e.start && localSlot < e.start + e.width)
                .findFirst()
                .orElse(null);
    }

    public static Entry covering(CompoundTag storage, int localSlot) {
        return covering(storage, capacity(), localSlot);
    }

    public static List<Entry> entriesInRow(CompoundTag storage, int capacity, int rowStart) {
        // Rows are 8 slots wide, and the filter keeps any entry whose span overlaps `[rowStart,
        // rowEnd)`.
        int rowEnd = rowStart + 8;
        return entries(storage, capacity).stream()
                .filter(entry -> entry.start() < rowEnd && entry.start() + entry.width() > rowStart)
                .sorted(Comparator.comparingInt(Entry::start))
                .toList();
    }

    public static List<Entry> entriesInRow(CompoundTag storage, int rowStart) {
        return entriesInRow(storage, capacity(), rowStart);
    }

    public static List<Integer> anchorColumns(CompoundTag storage, int capacity, int rowStart) {
        return entriesInRow(storage, capacity, rowStart).stream()
                .map(entry -> Math.max(0, entry.start() - rowStart))
                .distinct()
                .sorted()
                .toList();
    }

    public static List<Integer> anchorColumns(CompoundTag storage, int rowStart) {
        return anchorColumns(storage, capacity(), rowStart);
    }

    public static boolean canFit(CompoundTag storage, int capacity, int localSlot, int width) {
        if (!validFootprint(capacity, localSlot, width)) return false;
        for (Entry e : entries(storage, capacity)) {
            // Half-open interval overlap test, so footprints that only touch at an edge do not
            // conflict.
            if (localSlot < e.start + e.width && e.start < localSlot + width)
                return false;
        }
        return true;
    }

    public static boolean canFit(CompoundTag storage, int localSlot, int width) {
        return canFit(storage, capacity(), localSlot, width);
    }

    public static boolean validFootprint(int capacity, int localSlot, int width) {
        if (localSlot < 0 || width < 1 || localSlot + width > capacity) return false;
        // A footprint as wide as the whole storage is only allowed at slot 0.
        if (width == capacity) return localSlot == 0;
        // Anything narrower than the whole storage must stay within one 8-slot row.
        return localSlot / 8 == (localSlot + width - 1) / 8;
    }

    public static boolean validFootprint(int localSlot, int width) {
        return validFootprint(capacity(), localSlot, width);
    }

    public static CompoundTag serialize(Mob mob) {
        // Builds the compound by letting Goety's tesseract store the mob in a temporary stack
        // under index 1, then takes the "Servant_1" compound from it.
        ItemStack surrogate = new ItemStack((ItemLike) ModItems.ESOTERIC_TESSERACT.get());
        EsotericTesseract.putServantIntoTesseract(surrogate, mob, 1);
        CompoundTag data = surrogate.m_41784_().m_128469_("Servant_1").m_6426_();
        // An empty result is returned without the UUID, so callers can detect a failed store by
        // checking for an empty tag.
        if (data.m_128456_()) return data;
        data.m_128362_(ENTITY_UUID, mob.m_20148_());
        return data;
    }

    public static Mob deserialize(CompoundTag data, Level level) {
        // A missing or unparsable "ServantType" leaves `id` null, and the method then returns
        // null.
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("ServantType"));
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity entity = type == null ? null : type.m_20615_(level);
        // Rejects any entity that is not a `Mob` or that implements neither the vanilla nor the
        // Goety ownership interface.
        if (!(entity instanceof Mob mob) || !(entity instanceof OwnableEntity || entity instanceof IOwned)) return null;
        try {
            // The stored id is applied before the rest of the data is loaded.
            if (data.m_128403_(ENTITY_UUID)) {
                UUID storedId = data.m_128342_(ENTITY_UUID);
                mob.m_20084_(storedId);
            }
            mob.m_7378_(data);
            // Tag type 9 is a list and type 8 is a string, so only a list of string tags is read
            // back as entity tags.
            if (data.m_128425_("Tags", 9)) {
                ListTag tags = data.m_128437_("Tags", 8);
                for (int i = 0; i < tags.size(); i++) mob.m_20049_(tags.m_128778_(i));
            }
            if (data.m_128425_("ForgeData", 10)) mob.getPersistentData().m_128391_(data.m_128469_("ForgeData"));
            if (data.m_128425_("CustomName", 8)) {
                Component name = Component.Serializer.m_130701_(data.m_128461_("CustomName"));
                if (name != null) mob.m_6593_(name);
            }
            if (data.m_128441_("Invulnerable")) mob.m_20331_(data.m_128471_("Invulnerable"));
            if (data.m_128441_("Silent")) mob.m_20225_(data.m_128471_("Silent"));
            if (data.m_128441_("NoGravity")) mob.m_20242_(data.m_128471_("NoGravity"));
            if (data.m_128441_("CanUpdate")) mob.canUpdate(data.m_128471_("CanUpdate"));
            return mob;
        } catch (RuntimeException ex) {
            mob.m_146870_();
            return null;
        }
    }

    /**
     * Uses the same width tiers as the tag-based overload: whole capacity, then 4, 2 or 1 slots.
     */
    public static int width(Mob mob) {
        if (EsotericTesseract.isLarge(mob)) return capacity();
        if (EsotericTesseract.isMedium(mob)) return 4;
        if (EsotericTesseract.isSmall(mob)) return 2;
        return 1;
    }

    public static int width(CompoundTag data, int capacity) {
        // Flags are checked from widest to narrowest, so a tag with both "Huge" and "Big" set
        // takes the full capacity.
        if (data.m_128471_("Huge")) return capacity;
        if (data.m_128471_("Large")) return 4;
        if (data.m_128471_("Big")) return 2;
        return 1;
    }

    public static int width(CompoundTag data) {
        return width(data, capacity());
    }

    public static String nextKey(CompoundTag storage) {
        int i = 1;
        while (storage.m_128425_("Servant_" + i, 10)) i++;
        return "Servant_" + i;
    }

    private static int suffix(String key) {
        try {
            return Integer.parseInt(key.substring("Servant_".length()));
        } catch (RuntimeException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    private static int firstFit(BitSet occupied, int capacity, int width) {
        // A full-width entry can only go at slot 0, and only when the whole storage is empty.
        if (width == capacity) return rangeFree(occupied, capacity, 0, width) ? 0 : -1;
        for (int start = 0; start + width <= capacity; start++) {
            if (validFootprint(capacity, start, width) && rangeFree(occupied, capacity, start, width)) return start;
        }
        return -1;
    }

    private static boolean rangeFree(BitSet occupied, int capacity, int start, int width) {
        if (start < 0 || width < 1 || start + width > capacity) return false;
        // `nextSetBit` returns -1 when no later bit is set. Example: start 2, width 3 and the only
        // set bit at 5 gives 5 >= 5, so the range is free.
        int occupiedSlot = occupied.nextSetBit(start);
        return occupiedSlot < 0 || occupiedSlot >= start + width;
    }
}
