/*
 * Keeps one server-wide, persistent registry of blueprint records, each player's design content
 * ids, construction design records and per-blueprint archive states. The private constructor
 * rebuilds all four maps from saved tags and rejects unsupported versions, duplicate ids and bad
 * design records. The save method writes them back in sorted order where sorting is applied. Every
 * accessor and mutator is synchronized on the instance, and each mutator flags the data as changed
 * only when a map actually changed. Blueprint and design updates use revision checks, so callers
 * must read a record, derive a new revision and submit it with the revision they read.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlueprintRegistrySavedData extends SavedData implements BlueprintRegistry {
    /**
     * The storage key is shared with every caller of get, so changing it makes existing saves
     * unreachable.
     */
    private static final String DATA_NAME = "goeticlegacy_blueprints_v2";
    /**
     * Saves with versions 1 to 3 still load, but without construction designs or archive states.
     */
    private static final int FORMAT_VERSION = 4;

    private final Map<UUID, BlueprintRecord> records = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> designs = new LinkedHashMap<>();
    private final Map<UUID, ConstructionDesignRecord> constructionDesigns = new LinkedHashMap<>();
    private final Map<UUID, ConstructionDesignState> blueprintArchiveStates = new LinkedHashMap<>();

    public BlueprintRegistrySavedData() {}

    /**
     * Loading fails on a bad version, a duplicate blueprint id or any invalid construction design,
     * which prevents the registry from loading with some records silently missing.
     */
    private BlueprintRegistrySavedData(CompoundTag tag) {
        int version = tag.m_128451_("FormatVersion");
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported blueprint registry version: " + version);
        }
        ListTag entries = tag.m_128437_("Records", 10);
        for (int i = 0; i < entries.size(); i++) {
            BlueprintRecord record = PrefabDataCodec.readBlueprint(entries.m_128728_(i));
            BlueprintRecord previous = records.put(record.blueprintId(), record);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate BlueprintId in registry: " + record.blueprintId());
            }
        }
        // An entry without an Owner is skipped; if two entries name the same owner, the later one
        // replaces the earlier one.
        for (Tag raw : tag.m_128437_("OwnedDesigns", 10)) {
            CompoundTag entry = (CompoundTag)raw;
            if (!entry.m_128403_("Owner")) continue;
            Set<String> ids = new LinkedHashSet<>();
            for (Tag id : entry.m_128437_("Designs", 8)) {
                // Ids that are not exactly 64 lowercase hex characters are dropped quietly instead
                // of failing the load.
                if (id.m_7916_().matches("[a-f0-9]{64}")) ids.add(id.m_7916_());
            }
            designs.put(entry.m_128342_("Owner"), ids);
        }
        if (version >= 4) for (Tag raw : tag.m_128437_("ConstructionDesigns", 10)) {
            CompoundTag entry = (CompoundTag)raw;
            try {
                ConstructionDesignRecord record = new ConstructionDesignRecord(
                        entry.m_128342_("Id"), entry.m_128342_("Owner"), entry.m_128461_("Content"),
                        entry.m_128461_("Name"), ConstructionDesignState.valueOf(entry.m_128461_("State")),
                        entry.m_128454_("Revision"), entry.m_128454_("CreatedAt"), entry.m_128454_("UpdatedAt"));
                if (constructionDesigns.put(record.designId(), record) != null) {
                    throw new IllegalArgumentException("Duplicate construction design id: " + record.designId());
                }
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException("Invalid construction design record", invalid);
            }
        }
        if (version >= 4) for (Tag raw : tag.m_128437_("BlueprintArchiveStates", 10)) {
            CompoundTag entry = (CompoundTag)raw;
            if (!entry.m_128403_("Blueprint")) continue;
            try {
                blueprintArchiveStates.put(entry.m_128342_("Blueprint"), ConstructionDesignState.valueOf(entry.m_128461_("State")));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * The registry is always taken from the overworld's data storage, whatever level is passed, so
     * all dimensions share one instance; it is loaded under DATA_NAME or created empty.
     */
    public static BlueprintRegistrySavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) throw new IllegalStateException("Overworld is not available");
        return overworld.m_8895_().m_164861_(
                BlueprintRegistrySavedData::new,
                BlueprintRegistrySavedData::new,
                DATA_NAME
        );
    }

    @Override
    @Nullable
    public synchronized BlueprintRecord get(UUID blueprintId) {
        return records.get(blueprintId);
    }

    @Override
    public synchronized Collection<BlueprintRecord> all() {
        return List.copyOf(records.values());
    }

    @Override
    public synchronized boolean compareAndSet(long expectedRevision, BlueprintRecord updated) {
        BlueprintRecord current = records.get(updated.blueprintId());
        if (current == null || current.revision() != expectedRevision) return false;
        if (updated.revision() <= expectedRevision) {
            throw new IllegalArgumentException("Updated revision must advance current revision");
        }
        records.put(updated.blueprintId(), updated);
        m_77762_();
        return true;
    }

    @Override
    public synchronized boolean create(BlueprintRecord record) {
        if (records.containsKey(record.blueprintId())) return false;
        records.put(record.blueprintId(), record);
        m_77762_();
        return true;
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("FormatVersion", FORMAT_VERSION);
        ListTag entries = new ListTag();
        // Records and construction designs are sorted by id. Owners and archive states keep
        // insertion order, and only the ids within each owner are sorted.
        records.values().stream()
                .sorted((left, right) -> left.blueprintId().compareTo(right.blueprintId()))
                .map(PrefabDataCodec::writeBlueprint)
                .forEach(entries::add);
        tag.m_128365_("Records", entries);
        ListTag owners = new ListTag();
        designs.forEach((owner, ids) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            ListTag values = new ListTag();
            ids.stream().sorted().forEach(id -> values.add(StringTag.m_129297_(id)));
            entry.m_128365_("Designs", values);
            owners.add(entry);
        });
        tag.m_128365_("OwnedDesigns", owners);
        ListTag designRecords = new ListTag();
        constructionDesigns.values().stream()
                .sorted(java.util.Comparator.comparing(ConstructionDesignRecord::designId))
                .forEach(record -> {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128362_("Id", record.designId());
                    entry.m_128362_("Owner", record.ownerId());
                    entry.m_128359_("Content", record.contentId());
                    entry.m_128359_("Name", record.displayName());
                    entry.m_128359_("State", record.state().name());
                    entry.m_128356_("Revision", record.revision());
                    entry.m_128356_("CreatedAt", record.createdAt());
                    entry.m_128356_("UpdatedAt", record.updatedAt());
                    designRecords.add(entry);
                });
        tag.m_128365_("ConstructionDesigns", designRecords);
        ListTag archiveStates = new ListTag();
        blueprintArchiveStates.forEach((id, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Blueprint", id);
            entry.m_128359_("State", state.name());
            archiveStates.add(entry);
        });
        tag.m_128365_("BlueprintArchiveStates", archiveStates);
        return tag;
    }

    /**
     * Adding the same id twice leaves the set unchanged and does not flag a change.
     */
    public synchronized void rememberDesign(UUID owner, String design) {
        if (!design.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid design id");
        if (designs.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(design)) m_77762_();
    }

    /**
     * An unknown owner yields an empty set. The copy keeps callers from changing the stored set.
     */
    public synchronized Set<String> ownedDesigns(UUID owner) {
        return Set.copyOf(designs.getOrDefault(owner, Set.of()));
    }

    /**
     * Returns null for an unknown id.
     */
    public synchronized ConstructionDesignRecord design(UUID id) {
        return constructionDesigns.get(id);
    }

    /**
     * With includeTrash, both TRASHED and PURGED records are included, not only trashed ones.
     * Results run newest updatedAt first, and equal times are ordered by designId.
     */
    public synchronized java.util.List<ConstructionDesignRecord> designs(UUID owner, boolean includeTrash) {
        return constructionDesigns.values().stream()
                .filter(record -> record.ownerId().equals(owner))
                .filter(record -> includeTrash || record.state() == ConstructionDesignState.ACTIVE)
                .sorted(java.util.Comparator.comparing(ConstructionDesignRecord::updatedAt).reversed()
                        .thenComparing(ConstructionDesignRecord::designId))
                .toList();
    }

    /**
     * Returns the owner's existing non-PURGED record for this content, even a TRASHED one, before
     * anything new is created.
     */
    public synchronized ConstructionDesignRecord rememberDesign(UUID owner, String contentId, String name, long now) {
        for (ConstructionDesignRecord record : constructionDesigns.values()) {
            if (record.ownerId().equals(owner) && record.contentId().equals(contentId)
                    && record.state() != ConstructionDesignState.PURGED) return record;
        }
        // Deterministic id derived from owner and content
        UUID id = UUID.nameUUIDFromBytes(("goeticlegacy/construction-design/" + owner + "/" + contentId)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The derived id is the same for the same owner and content, so a PURGED record that the
        // scan skipped is found here and returned as is, rather than recreated.
        ConstructionDesignRecord existing = constructionDesigns.get(id);
        if (existing != null) return existing;
        // The record constructor validates contentId and name before anything is stored, so bad
        // input throws and leaves the maps untouched.
        ConstructionDesignRecord created = new ConstructionDesignRecord(id, owner, contentId, name,
                ConstructionDesignState.ACTIVE, 0L, now, now);
        constructionDesigns.put(id, created);
        // The new content id is also recorded in the owner's design set, which keeps both views in
        // agreement.
        designs.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(contentId);
        m_77762_();
        return created;
    }

    /**
     * Unlike compareAndSet, an update that does not advance the revision returns false instead of
     * throwing. The owner and content id can never change through this method.
     */
    public synchronized boolean updateDesign(long expectedRevision, ConstructionDesignRecord updated) {
        ConstructionDesignRecord current = constructionDesigns.get(updated.designId());
        if (current == null || current.revision() != expectedRevision || updated.revision() <= expectedRevision
                || !current.ownerId().equals(updated.ownerId()) || !current.contentId().equals(updated.contentId())) return false;
        constructionDesigns.put(updated.designId(), updated);
        m_77762_();
        return true;
    }

    /**
     * Blueprints with no stored state count as ACTIVE.
     */
    public synchronized ConstructionDesignState blueprintArchiveState(UUID blueprintId) {
        return blueprintArchiveStates.getOrDefault(blueprintId, ConstructionDesignState.ACTIVE);
    }

    public synchronized boolean setBlueprintArchiveState(UUID blueprintId, UUID owner, ConstructionDesignState state) {
        BlueprintRecord record = records.get(blueprintId);
        // A record with no owner never matches, so its archive state cannot be set.
        if (record == null || !owner.equals(record.ownerId())) return false;
        blueprintArchiveStates.put(blueprintId, state);
        m_77762_();
        return true;
    }
}
