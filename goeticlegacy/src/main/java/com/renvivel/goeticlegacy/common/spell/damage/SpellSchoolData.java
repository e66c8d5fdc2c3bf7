/*
 * Holds a validated origin and an optional multiplier snapshot, stored in an entity compound under
 * one versioned key. The constructor rejects a null origin and any snapshot that is non-finite or
 * outside 0 to 255. write and read round-trip the record, and read returns null instead of partial
 * data whenever any field fails validation.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Single versioned carrier record of spell schools and an optional multiplier snapshot. */
public record SpellSchoolData(SpellSchoolOrigin origin, @Nullable Double snapshot) {
    public static final String KEY = "goeticlegacy:spell_school_v1";

    public SpellSchoolData {
        if (origin == null || snapshot != null && (!Double.isFinite(snapshot) || snapshot < 0 || snapshot > 255)) {
            throw new IllegalArgumentException("invalid spell school data");
        }
    }

    public double snapshotOrNeutral() {
        return snapshot == null ? 1.0 : snapshot;
    }

    /** Installs only when absent or already valid; conflicting/corrupt data remains opaque. */
    public boolean write(CompoundTag carrier) {
        // An existing but unreadable tag is left unchanged and reported as false.
        if (carrier.contains(KEY) && read(carrier) == null) {
            return false;
        }
        // Copying the existing compound keeps any other keys it holds while the known fields are
        // rewritten.
        CompoundTag tag = carrier.contains(KEY, Tag.TAG_COMPOUND)
            ? carrier.getCompound(KEY).copy() : new CompoundTag();
        tag.putInt("Version", 1);
        tag.putUUID("Caster", origin.caster());
        ListTag schools = new ListTag();
        origin.schools().forEach(id -> schools.add(StringTag.valueOf(id)));
        tag.put("Schools", schools);
        if (snapshot != null) {
            tag.putDouble("Snapshot", snapshot);
        } else {
            // Removing the key keeps a stale snapshot from an earlier write from surviving a write
            // without one.
            tag.remove("Snapshot");
        }
        carrier.put(KEY, tag);
        return true;
    }

    @Nullable
    public static SpellSchoolData read(CompoundTag carrier) {
        if (!carrier.contains(KEY, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag tag = carrier.getCompound(KEY);
        if (!tag.contains("Version", Tag.TAG_INT) || tag.getInt("Version") != 1
                || !tag.hasUUID("Caster") || !tag.contains("Schools", Tag.TAG_LIST)) {
            return null;
        }
        Tag rawSchools = tag.get("Schools");
        // The element type is checked only when the list is non-empty, so an empty school list is
        // valid.
        if (!(rawSchools instanceof ListTag schools) || schools.size() > SpellSchoolOrigin.MAX_SCHOOLS
                || !schools.isEmpty() && schools.getElementType() != Tag.TAG_STRING) {
            return null;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Tag value : schools) {
            String id = value.getAsString();
            if (!SpellSchoolOrigin.validId(id)) {
                return null;
            }
            ids.add(id);
        }
        Double snapshot = null;
        // Any numeric tag type is accepted; an int 2, for example, reads as 2.0 and then faces the
        // same range check.
        if (tag.contains("Snapshot")) {
            if (!tag.contains("Snapshot", Tag.TAG_ANY_NUMERIC)) {
                return null;
            }
            snapshot = tag.getDouble("Snapshot");
            if (!Double.isFinite(snapshot) || snapshot < 0 || snapshot > 255) {
                return null;
            }
        }
        return new SpellSchoolData(new SpellSchoolOrigin(tag.getUUID("Caster"), ids), snapshot);
    }

    /** Copies the parent's tag to a child that has none. */
    public static void inherit(CompoundTag parent, CompoundTag child) {
        // A child's existing key wins even when corrupt, and the copy keeps the later writes of
        // parent and child from sharing a compound.
        if (!child.contains(KEY) && parent.contains(KEY, Tag.TAG_COMPOUND)) {
            child.put(KEY, parent.getCompound(KEY).copy());
        }
    }
}
