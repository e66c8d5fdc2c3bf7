/*
 * Keeps one server-wide, tag-persisted registry of blueprint records, per-owner design id sets,
 * construction design records, per-blueprint archive states and construction carriers, all keyed
 * by UUID. Instances come from the static get methods, which always use the overworld's storage
 * and will not substitute an empty registry when a file exists but could not be read. Each
 * instance accessor and mutator is synchronized on the instance. Updates are compare-and-set steps
 * keyed on a revision, and each change that stores data calls m_77762_. The tag constructor reads
 * what m_7176_ writes and accepts format versions 1 through 5, reading each newer section only
 * from the versions that carry it.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public final class BlueprintRegistrySavedData extends SavedData implements BlueprintRegistry {
    private static final String DATA_NAME = "goeticlegacy_blueprints_v2";
    /**
     * Written into every save. The reader accepts 1 up to this value, so a version 3 file skips
     * the sections gated on 4 and 5 and is written back as 5 on the next save.
     */
    private static final int FORMAT_VERSION = 5;
    private final Map<UUID, BlueprintRecord> records = new LinkedHashMap<>();
    /**
     * Maps each owner to a set of 64-character lowercase hex design ids. The loader drops ids not
     * in that form, and the two-argument rememberDesign rejects them.
     */
    private final Map<UUID, Set<String>> designs = new LinkedHashMap<>();
    private final Map<UUID, ConstructionDesignRecord> constructionDesigns = new LinkedHashMap<>();
    /**
     * A blueprint missing from this map reports ACTIVE through blueprintArchiveState.
     */
    private final Map<UUID, ConstructionDesignState> blueprintArchiveStates = new LinkedHashMap<>();
    /**
     * Holds at most one carrier per blueprint id. createConstruction, migrateConstruction and the
     * load path refuse a second one, while commitConstruction and recoverConstruction replace it.
     */
    private final Map<UUID, ConstructionCarrierRecord> constructionCarriers = new LinkedHashMap<>();

    public BlueprintRegistrySavedData() {
    }

    /**
     * Rebuilds a registry from a saved tag and throws on an unsupported version, a duplicate id or
     * a malformed record, so no partly filled registry is returned. Only owned-design ids and
     * archive states are filtered leniently.
     */
    private BlueprintRegistrySavedData(CompoundTag tag) {
        // For example, 0 or 6 throws, while 1 through 5 are accepted.
        int version = tag.m_128451_("FormatVersion");
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported blueprint registry version: " + version);
        }

        ListTag entries = tag.m_128437_("Records", 10);
        for (int i = 0; i < entries.size(); i++) {
            BlueprintRecord record = PrefabDataCodec.readBlueprint(entries.m_128728_(i));
            BlueprintRecord previous = records.put(record.blueprintId(), record);
            // Without this check, a later record with the same blueprint id would silently
            // overwrite the earlier one.
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate BlueprintId in registry: " + record.blueprintId());
            }
        }
        for (Tag raw : tag.m_128437_("OwnedDesigns", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            // Owner entries without an owner id are skipped rather than treated as an error.
            if (!entry.m_128403_("Owner")) {
                continue;
            }
            Set<String> ids = new LinkedHashSet<>();
            for (Tag id : entry.m_128437_("Designs", 8)) {
                // Ids that are not exactly 64 lowercase hex characters are dropped, so an
                // uppercase hash is lost. A repeated owner entry replaces the earlier set when it
                // is put.
                if (id.m_7916_().matches("[a-f0-9]{64}")) {
                    ids.add(id.m_7916_());
                }
            }
            designs.put(entry.m_128342_("Owner"), ids);
        }
        if (version >= 4) {
            for (Tag raw : tag.m_128437_("ConstructionDesigns", 10)) {
                CompoundTag entry = (CompoundTag) raw;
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
        }
        if (version >= 4) {
            for (Tag raw : tag.m_128437_("BlueprintArchiveStates", 10)) {
                CompoundTag entry = (CompoundTag) raw;
                if (entry.m_128403_("Blueprint")) {
                    try {
                        // Unlike with design records, an unknown state name here only drops that
                        // entry.
                        blueprintArchiveStates.put(entry.m_128342_("Blueprint"),
                                ConstructionDesignState.valueOf(entry.m_128461_("State")));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        if (version >= 5) {
            // From version 5 the carrier table is mandatory: a missing key or a non-list value
            // throws. An empty list passes without its element type being checked.
            if (!(tag.m_128423_("ConstructionCarriers") instanceof ListTag carriers)
                    || !carriers.isEmpty() && carriers.m_7264_() != 10) {
                throw new IllegalArgumentException("Invalid construction carrier table");
            }
            for (Tag raw : carriers) {
                // load throws on a missing header field or an unknown state, and the record
                // constructor checks the design binding.
                ConstructionCarrierRecord carrier = ConstructionCarrierRecord.load((CompoundTag) raw);
                if (constructionCarriers.put(carrier.blueprintId(), carrier) != null) {
                    throw new IllegalArgumentException("Duplicate construction carrier identity");
                }
            }
        }
    }

    /**
     * Whatever level is passed, the registry lives in the overworld's data storage, so all
     * dimensions share one instance.
     */
    public static BlueprintRegistrySavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is not available");
        }
        // This path is the file the registry is stored in. It is used only to decide whether a
        // failed load may fall back to an empty registry.
        return get(overworld.m_8895_(), overworld.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve(DATA_NAME + ".dat"));
    }

    static BlueprintRegistrySavedData get(DimensionDataStorage storage, Path file) {
        // The CompoundTag constructor is passed in as the reader, and the lambda as the factory
        // for a new registry.
        return storage.m_164861_(BlueprintRegistrySavedData::new, () -> {
            // An existing file that failed to load must not be silently replaced by an empty registry
            if (!Files.notExists(file)) {
                throw new IllegalStateException("Blueprint registry could not be loaded; preserve and review " + file);
            }
            return new BlueprintRegistrySavedData();
        }, DATA_NAME);
    }

    @Nullable
    @Override
    synchronized public BlueprintRecord get(UUID blueprintId) {
        return records.get(blueprintId);
    }

    @Override
    synchronized public Collection<BlueprintRecord> all() {
        // Returns an unmodifiable snapshot, so callers can iterate while other threads change the
        // map.
        return List.copyOf(records.values());
    }

    @Override
    synchronized public boolean compareAndSet(long expectedRevision, BlueprintRecord updated) {
        BlueprintRecord current = records.get(updated.blueprintId());
        // Example: with stored revision 4, expected 4 and an updated revision of 5 stores the
        // record. Expected 3 returns false. Expected 4 with an updated revision of 4 throws,
        // because the mismatch check passes first.
        if (current == null || current.revision() != expectedRevision) {
            return false;
        }
        if (updated.revision() <= expectedRevision) {
            throw new IllegalArgumentException("Updated revision must advance current revision");
        }
        records.put(updated.blueprintId(), updated);
        m_77762_();
        return true;
    }

    @Override
    synchronized public boolean create(BlueprintRecord record) {
        if (records.containsKey(record.blueprintId())) {
            return false;
        }
        records.put(record.blueprintId(), record);
        m_77762_();
        return true;
    }

    /**
     * Inserts a READY blueprint together with a PENDING carrier, or neither of them.
     */
    synchronized public boolean createConstruction(BlueprintRecord record, String designId) {
        // The carrier is built before the checks. An empty or non-hex designId therefore throws
        // IllegalArgumentException even when the checks would return false.
        ConstructionCarrierRecord carrier = new ConstructionCarrierRecord(
                record.blueprintId(), designId, ConstructionCarrierRecord.State.PENDING);
        if (record.lifecycle() != BlueprintLifecycle.READY || records.containsKey(record.blueprintId())
                || constructionCarriers.containsKey(record.blueprintId())) {
            return false;
        }
        records.put(record.blueprintId(), record);
        constructionCarriers.put(record.blueprintId(), carrier);
        m_77762_();
        return true;
    }

    synchronized public @Nullable ConstructionCarrierRecord constructionCarrier(UUID id) {
        return constructionCarriers.get(id);
    }

    /**
     * Attaches a carrier to an existing blueprint only at the expected revision. If a carrier
     * already exists, the method returns true only when it equals the given one, so repeating an
     * identical call succeeds without changing anything.
     */
    synchronized public boolean migrateConstruction(long expectedRevision, ConstructionCarrierRecord carrier) {
        BlueprintRecord current = records.get(carrier.blueprintId());
        if (current == null || current.revision() != expectedRevision) {
            return false;
        }
        ConstructionCarrierRecord existing = constructionCarriers.get(carrier.blueprintId());
        if (existing != null) {
            return existing.equals(carrier);
        }
        constructionCarriers.put(carrier.blueprintId(), carrier);
        m_77762_();
        return true;
    }

    synchronized public boolean commitConstruction(long expectedRevision, BlueprintRecord updated,
            UUID operationId, String designId) {
        BlueprintRecord current = records.get(updated.blueprintId());
        // The first accepted case moves a DEPLOYING record owned by operationId to DEPLOYED at
        // exactly one revision higher. For example, stored revision 7 with expected 7 needs an
        // updated revision of 8.
        boolean prepared = current != null && current.revision() == expectedRevision
                && updated.lifecycle() == BlueprintLifecycle.DEPLOYED
                && current.lifecycle() == BlueprintLifecycle.DEPLOYING
                && operationId.equals(current.activeOperationId())
                && updated.revision() == expectedRevision + 1L;
        // The second accepted case takes a record already DEPLOYED and equal to updated. For
        // example, stored DEPLOYED revision 8 with expected 8 lets a repeated commit succeed again
        // and rewrite the carrier.
        boolean recovered = current != null && current.revision() == expectedRevision
                && updated.lifecycle() == BlueprintLifecycle.DEPLOYED
                && current.lifecycle() == BlueprintLifecycle.DEPLOYED && current.equals(updated);
        if (!prepared && !recovered) {
            return false;
        }
        ConstructionCarrierRecord existing = constructionCarriers.get(updated.blueprintId());
        // A carrier in REVIEW blocks the commit, and so does one bound to a different design. A
        // carrier with an empty design id may be bound to designId here.
        if (existing != null && (existing.state() == ConstructionCarrierRecord.State.REVIEW
                || !existing.designId().isEmpty() && !existing.designId().equals(designId))) {
            return false;
        }
        // The carrier is rebuilt as MATERIALIZED, replacing any PENDING one. An invalid designId
        // throws from the constructor before anything is stored.
        ConstructionCarrierRecord carrier = new ConstructionCarrierRecord(
                updated.blueprintId(), designId, ConstructionCarrierRecord.State.MATERIALIZED);
        records.put(updated.blueprintId(), updated);
        constructionCarriers.put(updated.blueprintId(), carrier);
        m_77762_();
        return true;
    }

    /**
     * Replaces both the blueprint record and its carrier only when both currently equal the
     * expected values and all ids agree; a missing carrier matches a null previous. Otherwise
     * nothing changes.
     */
    synchronized public boolean recoverConstruction(BlueprintRecord expected, ConstructionCarrierRecord previous,
            BlueprintRecord recovered, ConstructionCarrierRecord binding) {
        if (!expected.equals(records.get(expected.blueprintId()))
                || !Objects.equals(previous, constructionCarriers.get(expected.blueprintId()))
                || !expected.blueprintId().equals(recovered.blueprintId())
                || !expected.blueprintId().equals(binding.blueprintId())) {
            return false;
        }
        records.put(recovered.blueprintId(), recovered);
        constructionCarriers.put(binding.blueprintId(), binding);
        m_77762_();
        return true;
    }

    @Override
    synchronized public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("FormatVersion", FORMAT_VERSION);
        ListTag entries = new ListTag();
        // Records, construction designs and carriers are sorted by id, and design ids within each
        // owner are sorted, so equal contents give the same output. The owner and archive-state
        // lists keep insertion order.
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
                .sorted(Comparator.comparing(ConstructionDesignRecord::designId))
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
        ListTag carriers = new ListTag();
        constructionCarriers.values().stream()
                .sorted(Comparator.comparing(ConstructionCarrierRecord::blueprintId))
                .map(ConstructionCarrierRecord::save)
                .forEach(carriers::add);
        tag.m_128365_("ConstructionCarriers", carriers);
        return tag;
    }

    synchronized public void rememberDesign(UUID owner, String design) {
        // Rejects anything other than 64 lowercase hex characters. A design the owner already has
        // leaves the registry unchanged, and m_77762_ is not called.
        if (!design.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid design id");
        }
        if (designs.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(design)) {
            m_77762_();
        }
    }

    synchronized public Set<String> ownedDesigns(UUID owner) {
        // Returns an unmodifiable copy that does not keep insertion order. An unknown owner gives
        // an empty set.
        return Set.copyOf(designs.getOrDefault(owner, Set.of()));
    }

    /**
     * Returns null when no design has this id.
     */
    synchronized public ConstructionDesignRecord design(UUID id) {
        return constructionDesigns.get(id);
    }

    /**
     * Lists only ACTIVE records unless includeTrash is set, newest updatedAt first, with ties
     * broken by design id.
     */
    synchronized public List<ConstructionDesignRecord> designs(UUID owner, boolean includeTrash) {
        return constructionDesigns.values().stream()
                .filter(record -> record.ownerId().equals(owner))
                .filter(record -> includeTrash || record.state() == ConstructionDesignState.ACTIVE)
                .sorted(Comparator.comparing(ConstructionDesignRecord::updatedAt).reversed()
                        .thenComparing(ConstructionDesignRecord::designId))
                .toList();
    }

    /**
     * Returns an existing non-PURGED design with the same owner and content. Failing that, it
     * returns the record stored under an id derived from owner and content, or else a new ACTIVE
     * record at revision 0 with both timestamps set to now. The name is used only for a new
     * record.
     */
    synchronized public ConstructionDesignRecord rememberDesign(UUID owner, String contentId,
            String name, long now) {
        for (ConstructionDesignRecord record : constructionDesigns.values()) {
            if (record.ownerId().equals(owner) && record.contentId().equals(contentId)
                    && record.state() != ConstructionDesignState.PURGED) {
                return record;
            }
        }
        // The id is name-based, so the same owner and content always map to the same id. A PURGED
        // record stored under it is returned as is rather than revived.
        UUID id = UUID.nameUUIDFromBytes(
                ("goeticlegacy/construction-design/" + owner + "/" + contentId).getBytes(StandardCharsets.UTF_8));
        ConstructionDesignRecord existing = constructionDesigns.get(id);
        if (existing != null) {
            return existing;
        }
        ConstructionDesignRecord created = new ConstructionDesignRecord(
                id, owner, contentId, name, ConstructionDesignState.ACTIVE, 0L, now, now);
        constructionDesigns.put(id, created);
        // The content id also joins the owner's design set.
        designs.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(contentId);
        m_77762_();
        return created;
    }

    /**
     * The stored revision must equal expectedRevision, the new revision must be higher, and the
     * owner and content id must not change. Any other field, including state, may change.
     */
    synchronized public boolean updateDesign(long expectedRevision, ConstructionDesignRecord updated) {
        ConstructionDesignRecord current = constructionDesigns.get(updated.designId());
        if (current == null || current.revision() != expectedRevision
                || updated.revision() <= expectedRevision
                || !current.ownerId().equals(updated.ownerId())
                || !current.contentId().equals(updated.contentId())) {
            return false;
        }
        constructionDesigns.put(updated.designId(), updated);
        m_77762_();
        return true;
    }

    synchronized public ConstructionDesignState blueprintArchiveState(UUID blueprintId) {
        // Blueprints without a stored state count as ACTIVE.
        return blueprintArchiveStates.getOrDefault(blueprintId, ConstructionDesignState.ACTIVE);
    }
}
