package com.renvivel.goeticlegacy.common.myriadtesseract;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Goety-format adapter used during (de)serialization.
 *
 * <p>Servants are stored as {@code Servant_1}, {@code Servant_2}, … compounds in
 * Goety's Esoteric Tesseract format, optionally carrying a Goetic-Legacy-owned
 * {@code GLMyriadLocalSlot} tag. This adapter derives slot positions from the
 * stored slot and Goety's size flags and avoids overlapping servants.</p>
 */
public final class EsotericTesseractAdapter {

    /** Myriad-owned tag holding the stored local slot of an entry. */
    public static final String LOCAL_SLOT = "GLMyriadLocalSlot";

    /**
     * UUID of the serialized entity, stored as an int array, so that
     * {@link #deserialize} can restore it.
     */
    public static final String ENTITY_UUID = "GLMyriadEntityUUID";

    private EsotericTesseractAdapter() {
    }

    /** A persisted servant entry at a derived slot. */
    public record Entry(String key, CompoundTag data, int start, int width) {
    }

    /**
     * The configured capacity is clamped to at least 1, so footprint checks never see zero or a
     * negative capacity.
     */
    public static int capacity() {
        return Math.max(1, ItemConfig.TesseractCapacity.get());
    }

    public static boolean isTesseract(ItemStack stack) {
        return stack.m_150930_(ModItems.ESOTERIC_TESSERACT.get());
    }

    /**
     * Parses the servant entries in key order. Each entry is placed at its stored
     * local slot when that footprint is valid and free, otherwise at the first free
     * valid footprint; entries that no longer fit are skipped, so two servants never
     * share a slot.
     */
    public static List<Entry> entries(CompoundTag storage, int capacity) {
        // Keys are sorted by numeric suffix, so Servant_10 comes after Servant_9, not after
        // Servant_1. Earlier keys win any contested slot.
        List<String> keys = storage.m_128431_().stream()
                .filter(k -> k.startsWith("Servant_"))
                .sorted(Comparator.comparingInt(EsotericTesseractAdapter::suffix))
                .toList();
        List<Entry> result = new ArrayList<>();
        BitSet occupied = new BitSet();
        for (String key : keys) {
            CompoundTag data = storage.m_128469_(key);
            int width = width(data, capacity);
            // The stored slot is used when present; otherwise the entry takes the first free valid
            // footprint.
            int start = data.m_128441_(LOCAL_SLOT) ? data.m_128451_(LOCAL_SLOT) : firstFit(occupied, capacity, width);
            // A stored slot that is out of range, crosses a row or overlaps an earlier entry falls
            // back to first fit.
            if (!validFootprint(capacity, start, width) || !rangeFree(occupied, capacity, start, width)) {
                start = firstFit(occupied, capacity, width);
            }
            // An entry with no room is left out of the result but stays in storage.
            if (start < 0) {
                continue;
            }
            // The footprint is reserved so later entries cannot overlap it.
            occupied.set(start, start + width);
            result.add(new Entry(key, data, start, width));
        }
        return result;
    }

    /** Parses entries for the configured capacity. */
    public static List<Entry> entries(CompoundTag storage) {
        return entries(storage, capacity());
    }

    /** The entry whose footprint starts exactly at {@code localSlot}, or null. */
    public static Entry at(CompoundTag storage, int capacity, int localSlot) {
        // This matches only the start slot, so a slot inside a wide entry returns null here.
        return entries(storage, capacity).stream().filter(e -> e.start == localSlot).findFirst().orElse(null);
    }

    public static Entry at(CompoundTag storage, int localSlot) {
        return at(storage, capacity(), localSlot);
    }

    /** The entry whose footprint covers {@code localSlot}, or null (empty / covered slot). */
    public static Entry covering(CompoundTag storage, int capacity, int localSlot) {
        return entries(storage, capacity).stream()
                .filter(e -> localSlot >= e.start && localSlot < e.start + e.width)
                .findFirst()
                .orElse(null);
    }

    public static Entry covering(CompoundTag storage, int localSlot) {
        return covering(storage, capacity(), localSlot);
    }

    /** Entries whose footprint intersects the 8-slot row starting at {@code rowStart}, sorted by start. */
    public static List<Entry> entriesInRow(CompoundTag storage, int capacity, int rowStart) {
        // A row spans [rowStart, rowStart + 8); an entry counts if its half-open range intersects
        // it.
        int rowEnd = rowStart + 8;
        return entries(storage, capacity).stream()
                .filter(entry -> entry.start() < rowEnd && entry.start() + entry.width() > rowStart)
                .sorted(Comparator.comparingInt(Entry::start))
                .toList();
    }

    public static List<Entry> entriesInRow(CompoundTag storage, int rowStart) {
        return entriesInRow(storage, capacity(), rowStart);
    }

    /** Clamped column anchors for the entries reachable from a row band. */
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

    /** True when {@code [localSlot, localSlot + width)} fits a valid, free footprint. */
    public static boolean canFit(CompoundTag storage, int capacity, int localSlot, int width) {
        if (!validFootprint(capacity, localSlot, width)) {
            return false;
        }
        for (Entry e : entries(storage, capacity)) {
            // The overlap test is half-open, so [0,2) and [2,4) do not collide.
            if (localSlot < e.start + e.width && e.start < localSlot + width) {
                return false;
            }
        }
        return true;
    }

    public static boolean canFit(CompoundTag storage, int localSlot, int width) {
        return canFit(storage, capacity(), localSlot, width);
    }

    /**
     * A footprint is valid if it lies within capacity and stays on one 8-slot row;
     * a full-capacity footprint must start at slot 0.
     */
    public static boolean validFootprint(int capacity, int localSlot, int width) {
        if (localSlot < 0 || width < 1 || localSlot + width > capacity) {
            return false;
        }
        // Only a full-capacity footprint may cross rows, and only from slot 0.
        if (width == capacity) {
            return localSlot == 0;
        }
        // The first and last slot must share a row: start 6, width 2 ends at 7 (row 0) and is
        // valid; start 6, width 4 ends at 9 (row 1) and is rejected.
        return localSlot / 8 == (localSlot + width - 1) / 8;
    }

    public static boolean validFootprint(int localSlot, int width) {
        return validFootprint(capacity(), localSlot, width);
    }

    /** Serializes a servant in Goety's tesseract entry format, plus its entity UUID. */
    public static CompoundTag serialize(Mob mob) {
        // Let Goety write the entry into a throwaway tesseract stack, then copy it out.
        ItemStack surrogate = new ItemStack(ModItems.ESOTERIC_TESSERACT.get());
        EsotericTesseract.putServantIntoTesseract(surrogate, mob, 1);
        // The entry is read back under Servant_1, the slot it was written to on the line above.
        CompoundTag data = surrogate.m_41784_().m_128469_("Servant_1").m_6426_();
        // Read back by deserialize to restore the same entity UUID.
        data.m_128362_(ENTITY_UUID, mob.m_20148_());
        return data;
    }

    /**
     * Reconstructs a servant entity from {@code data}, restoring its stored UUID,
     * then re-applying tags, Forge data, custom name and entity flags. Returns null
     * if the type is unknown, is not an ownable mob, or loading fails.
     */
    public static Mob deserialize(CompoundTag data, Level level) {
        // A malformed type id parses to null and the method returns null.
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("ServantType"));
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity entity = type == null ? null : type.m_20615_(level);
        // Only entities that are both a Mob and an OwnableEntity are accepted.
        if (!(entity instanceof Mob mob) || !(entity instanceof OwnableEntity)) {
            return null;
        }
        try {
            if (data.m_128403_(ENTITY_UUID)) {
                UUID storedId = data.m_128342_(ENTITY_UUID);
                mob.m_20084_(storedId);
            }
            mob.m_7378_(data);
            // Re-apply each of these explicitly.
            if (data.m_128425_("Tags", 9)) {
                // Tag type 9 is a list and 8 is a string; entries of any other element type are
                // not read.
                ListTag tags = data.m_128437_("Tags", 8);
                for (int i = 0; i < tags.size(); i++) {
                    mob.m_20049_(tags.m_128778_(i));
                }
            }
            if (data.m_128425_("ForgeData", 10)) {
                // The stored Forge data is merged into the persistent data; it does not replace
                // it.
                mob.getPersistentData().m_128391_(data.m_128469_("ForgeData"));
            }
            if (data.m_128425_("CustomName", 8)) {
                // CustomName is parsed as a JSON text component; if parsing yields null, the name
                // is left unset.
                Component name = Component.Serializer.m_130701_(data.m_128461_("CustomName"));
                if (name != null) {
                    mob.m_6593_(name);
                }
            }
            // Each flag is applied only when its key is present, so missing keys keep the entity's
            // defaults.
            if (data.m_128441_("Invulnerable")) {
                mob.m_20331_(data.m_128471_("Invulnerable"));
            }
            if (data.m_128441_("Silent")) {
                mob.m_20225_(data.m_128471_("Silent"));
            }
            if (data.m_128441_("NoGravity")) {
                mob.m_20242_(data.m_128471_("NoGravity"));
            }
            if (data.m_128441_("CanUpdate")) {
                mob.canUpdate(data.m_128471_("CanUpdate"));
            }
            return mob;
        } catch (RuntimeException ex) {
            // A failed load discards the created entity, so no half-loaded mob is returned.
            mob.m_146870_();
            return null;
        }
    }

    /** Footprint width for an entity, derived from Goety's own size predicates. */
    public static int width(Mob mob) {
        // The largest predicate is checked first, so a mob matching several gets the widest
        // footprint.
        if (EsotericTesseract.isLarge(mob)) return capacity();
        if (EsotericTesseract.isMedium(mob)) return 4;
        if (EsotericTesseract.isSmall(mob)) return 2;
        return 1;
    }

    /** Footprint width for a persisted entry from Goety's size flags. */
    public static int width(CompoundTag data, int capacity) {
        // The flags are checked from widest to narrowest: Huge takes the full capacity, Large 4,
        // Big 2, otherwise 1.
        if (data.m_128471_("Huge")) return capacity;
        if (data.m_128471_("Large")) return 4;
        if (data.m_128471_("Big")) return 2;
        return 1;
    }

    public static int width(CompoundTag data) {
        return width(data, capacity());
    }

    /** Next unused {@code Servant_N} key. */
    public static String nextKey(CompoundTag storage) {
        // This returns the first gap. With Servant_1 and Servant_3 present it returns Servant_2,
        // and only compound entries count as taken.
        int i = 1;
        while (storage.m_128425_("Servant_" + i, 10)) {
            i++;
        }
        return "Servant_" + i;
    }

    private static int suffix(String key) {
        try {
            return Integer.parseInt(key.substring("Servant_".length()));
        } catch (RuntimeException ignored) {
            // A key with a non-numeric suffix sorts after every numbered key.
            return Integer.MAX_VALUE;
        }
    }

    private static int firstFit(BitSet occupied, int capacity, int width) {
        // A full-capacity footprint can only start at 0.
        if (width == capacity) {
            return rangeFree(occupied, capacity, 0, width) ? 0 : -1;
        }
        for (int start = 0; start + width <= capacity; start++) {
            if (validFootprint(capacity, start, width) && rangeFree(occupied, capacity, start, width)) {
                return start;
            }
        }
        return -1;
    }

    private static boolean rangeFree(BitSet occupied, int capacity, int start, int width) {
        if (start < 0 || width < 1 || start + width > capacity) {
            return false;
        }
        // nextSetBit returns -1 when no bit is set; the range is free if there is none or the
        // first one lies at or past the end.
        int occupiedSlot = occupied.nextSetBit(start);
        return occupiedSlot < 0 || occupiedSlot >= start + width;
    }
}
