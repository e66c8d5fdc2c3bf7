/*
 * Keeps one world-wide blueprint registry in the overworld's data storage: blueprint records,
 * per-owner design content ids, construction design records, blueprint archive states and
 * construction carriers that bind a blueprint to a design. The tag constructor validates stored
 * data and throws on unsupported versions or duplicate ids, and the save method writes every table
 * back in a stable order. Mutations run under the object's monitor, check expected revisions or
 * current state first, and mark the data dirty so the next world save writes them. Construction
 * migration adds a carrier and then persists it, either by an atomic file write or a full server
 * save, removing the carrier again if that persist fails; qualificationInNormalSave keeps
 * full-save qualifications from overlapping.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.storage.AtomicNbtFiles;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public final class BlueprintRegistrySavedData extends SavedData implements BlueprintRegistry {
    /**
     * Serves both as the storage key and as the file name, so dataFile resolves to the same
     * "data/goeticlegacy_blueprints_v2.dat" file the storage loads and saves.
     */
    private static final String DATA_NAME = "goeticlegacy_blueprints_v2";
    /**
     * Written on every save; loading accepts versions 1 through 5, reading construction designs
     * and archive states only from version 4 and construction carriers only from version 5.
     */
    private static final int FORMAT_VERSION = 5;

    private final Map<UUID, BlueprintRecord> records = new LinkedHashMap<>();
    /**
     * Owner UUID to the set of 64-character lowercase hex design content ids that owner has used.
     */
    private final Map<UUID, Set<String>> designs = new LinkedHashMap<>();
    private final Map<UUID, ConstructionDesignRecord> constructionDesigns = new LinkedHashMap<>();
    /**
     * Only loaded, saved and read here; blueprintArchiveState treats an absent entry as ACTIVE.
     */
    private final Map<UUID, ConstructionDesignState> blueprintArchiveStates = new LinkedHashMap<>();
    /**
     * Holds at most one carrier per blueprint id, the same key used in records.
     */
    private final Map<UUID, ConstructionCarrierRecord> constructionCarriers = new LinkedHashMap<>();
    /**
     * Id of the blueprint whose carrier is being qualified through a full server save; while
     * non-null, other qualifications fail with IOException.
     */
    @Nullable
    private UUID qualificationInNormalSave;

    /**
     * Starts empty; get uses this only when no registry file exists yet.
     */
    public BlueprintRegistrySavedData() {}

    /**
     * Throws on bad input so a damaged file fails to load instead of being replaced by an empty
     * registry on the next save.
     */
    private BlueprintRegistrySavedData(CompoundTag tag) {
        // A missing FormatVersion reads as 0 and is rejected like any out-of-range value.
        int version = tag.m_128451_("FormatVersion");
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported blueprint registry version: " + version);
        }
        // Type 10 is compound; a missing list, or one of another element type, comes back empty.
        ListTag recordsTag = tag.m_128437_("Records", 10);
        for (int index = 0; index < recordsTag.size(); index++) {
            BlueprintRecord record = PrefabDataCodec.readBlueprint(recordsTag.m_128728_(index));
            // put returns the record already stored under that id, so a non-null result means the
            // file listed the id twice.
            BlueprintRecord previous = records.put(record.blueprintId(), record);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate BlueprintId in registry: " + record.blueprintId());
            }
        }

        // Owner entries without an Owner UUID are skipped rather than failing the load.
        for (Tag rawOwner : tag.m_128437_("OwnedDesigns", 10)) {
            CompoundTag ownerTag = (CompoundTag) rawOwner;
            if (!ownerTag.m_128403_("Owner")) {
                continue;
            }
            Set<String> values = new LinkedHashSet<>();
            // Type 8 is string; entries that are not 64 lowercase hex characters are dropped
            // silently.
            for (Tag design : ownerTag.m_128437_("Designs", 8)) {
                if (design.m_7916_().matches("[a-f0-9]{64}")) {
                    values.add(design.m_7916_());
                }
            }
            // If the same owner appears twice, the later entry's set replaces the earlier one.
            designs.put(ownerTag.m_128342_("Owner"), values);
        }
        if (version >= 4) {
            for (Tag rawDesign : tag.m_128437_("ConstructionDesigns", 10)) {
                CompoundTag designTag = (CompoundTag) rawDesign;
                try {
                    ConstructionDesignRecord design = new ConstructionDesignRecord(
                            designTag.m_128342_("Id"),
                            designTag.m_128342_("Owner"),
                            designTag.m_128461_("Content"),
                            designTag.m_128461_("Name"),
                            ConstructionDesignState.valueOf(designTag.m_128461_("State")),
                            designTag.m_128454_("Revision"),
                            designTag.m_128454_("CreatedAt"),
                            designTag.m_128454_("UpdatedAt"));
                    // This duplicate exception is thrown inside the try, so the catch below
                    // rewraps it as an invalid record with this as its cause.
                    if (constructionDesigns.put(design.designId(), design) != null) {
                        throw new IllegalArgumentException("Duplicate construction design id: " + design.designId());
                    }
                } catch (RuntimeException invalid) {
                    throw new IllegalArgumentException("Invalid construction design record", invalid);
                }
            }
        }
        if (version >= 4) {
            // Archive states are tolerant: entries without a Blueprint UUID or with an unknown
            // state name (valueOf throws IllegalArgumentException) are skipped, unlike
            // construction designs, which fail the load.
            for (Tag rawState : tag.m_128437_("BlueprintArchiveStates", 10)) {
                CompoundTag stateTag = (CompoundTag) rawState;
                if (!stateTag.m_128403_("Blueprint")) {
                    continue;
                }
                try {
                    blueprintArchiveStates.put(stateTag.m_128342_("Blueprint"),
                            ConstructionDesignState.valueOf(stateTag.m_128461_("State")));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        if (version >= 5) {
            // The key must hold a list, so a version 5 tag without it is rejected; a non-empty
            // list must contain compounds, while an empty list passes whatever element type it
            // reports.
            if (!(tag.m_128423_("ConstructionCarriers") instanceof ListTag carrierValues)
                    || !carrierValues.isEmpty() && carrierValues.m_7264_() != 10) {
                throw new IllegalArgumentException("Invalid construction carrier table");
            }
            for (Tag rawCarrier : carrierValues) {
                ConstructionCarrierRecord carrier = ConstructionCarrierRecord.load((CompoundTag) rawCarrier);
                if (constructionCarriers.put(carrier.blueprintId(), carrier) != null) {
                    throw new IllegalArgumentException("Duplicate construction carrier identity");
                }
            }
        }
    }

    /**
     * Always resolves through the overworld's data storage, whichever dimension is passed in, so
     * every dimension shares one registry object.
     */
    public static BlueprintRegistrySavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is not available");
        }
        return get(overworld.m_8895_(), dataFile(level));
    }

    private static Path dataFile(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve(DATA_NAME + ".dat");
    }

    /**
     * The second lambda runs only when the storage found nothing to load; if the file exists or
     * its existence cannot be confirmed absent, loading must have failed, so this throws instead
     * of creating an empty registry that would overwrite it.
     */
    static BlueprintRegistrySavedData get(DimensionDataStorage storage, Path file) {
        return storage.m_164861_(BlueprintRegistrySavedData::new, () -> {
            if (!Files.notExists(file)) {
                throw new IllegalStateException(
                        "Blueprint registry could not be loaded; preserve and review " + file);
            }
            return new BlueprintRegistrySavedData();
        }, DATA_NAME);
    }

    /**
     * Reads the data file as it is on disk and succeeds only if each requested blueprint id has a
     * stored record equal to the in-memory one; a missing file fails for any non-empty set. On any
     * failure the data is marked dirty so the next save writes the current records, and the
     * exception is rethrown.
     */
    public synchronized void requireSaved(ServerLevel level, Set<UUID> blueprints) throws IOException {
        Path file = dataFile(level);
        try {
            CompoundTag saved = NbtIo.m_128937_(file.toFile());
            HashSet<UUID> remaining = new HashSet<>(blueprints);
            if (saved != null) {
                // The saved root keeps this registry's tag under "data", the same layout
                // writeConstructionQualification produces.
                for (Tag rawEntry : saved.m_128469_("data").m_128437_("Records", 10)) {
                    CompoundTag entry = (CompoundTag) rawEntry;
                    if (!entry.m_128403_("BlueprintId")) {
                        continue;
                    }
                    UUID id = entry.m_128342_("BlueprintId");
                    // Ids whose stored record is stale stay in remaining and make the check fail.
                    if (remaining.contains(id) && PrefabDataCodec.readBlueprint(entry).equals(records.get(id))) {
                        remaining.remove(id);
                    }
                }
            }
            if (!remaining.isEmpty()) {
                throw new IOException("Current prefab instances were not saved: " + remaining);
            }
        } catch (IOException | RuntimeException failure) {
            m_77762_();
            throw failure;
        }
    }

    @Nullable @Override public synchronized BlueprintRecord get(UUID blueprintId) { return records.get(blueprintId); }
    /**
     * Returns an unmodifiable snapshot, so later registry changes do not show through it.
     */
    @Override public synchronized Collection<BlueprintRecord> all() { return List.copyOf(records.values()); }

    /**
     * Replaces an existing record only when its revision equals expectedRevision; a missing record
     * or a mismatch returns false. A matching call whose new revision does not advance throws
     * instead. Example: stored revision 3, expected 3, updated revision 4 stores it; updated
     * revision 3 throws.
     */
    @Override
    public synchronized boolean compareAndSet(long expectedRevision, BlueprintRecord updated) {
        BlueprintRecord current = records.get(updated.blueprintId());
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
    public synchronized boolean create(BlueprintRecord record) {
        if (records.containsKey(record.blueprintId())) {
            return false;
        }
        records.put(record.blueprintId(), record);
        m_77762_();
        return true;
    }

    /**
     * Stores the record together with a PENDING carrier for designId, but only for a READY record
     * whose id is in neither records nor constructionCarriers; otherwise nothing changes and false
     * is returned.
     */
    public synchronized boolean createConstruction(BlueprintRecord record, String designId) {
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

    public synchronized @Nullable ConstructionCarrierRecord constructionCarrier(UUID id) {
        return constructionCarriers.get(id);
    }

    /**
     * Fails only while a full-save qualification runs for this same id; other ids pass.
     */
    public synchronized void requireConstructionQualificationAvailable(UUID id) throws IOException {
        if (id.equals(qualificationInNormalSave)) {
            throw new IOException("Construction qualification save is in progress");
        }
    }

    /**
     * Adds a carrier when the blueprint exists at the expected revision. If a carrier is already
     * bound it is never replaced, and the result says whether it equals the given one, so a
     * repeated call with the same carrier returns true.
     */
    public synchronized boolean migrateConstruction(long expectedRevision, ConstructionCarrierRecord carrier) {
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

    /**
     * Tries an atomic write of the whole registry to the data file first; the four-argument
     * overload falls back to a verified full server save only when the atomic move is unsupported.
     */
    public boolean persistConstructionMigration(
            ServerLevel level, long expectedRevision, ConstructionCarrierRecord carrier) throws IOException {
        requireQualificationThread(level);
        return persistConstructionMigration(expectedRevision, carrier, () -> writeConstructionQualification(
                dataFile(level)), () -> saveAndVerifyConstructionQualification(
                        level, carrier.blueprintId()));
    }

    /**
     * Skips the atomic attempt and qualifies the carrier through a full server save straight away.
     */
    public boolean persistConstructionMigrationWithNormalSave(
            ServerLevel level, long expectedRevision, ConstructionCarrierRecord carrier) throws IOException {
        requireQualificationThread(level);
        return publishConstructionMigration(expectedRevision, carrier, () -> saveAndVerifyConstructionQualification(
                level, carrier.blueprintId()), true);
    }

    /**
     * The server's thread check decides this, so calls from any other thread fail before anything
     * is changed.
     */
    private static void requireQualificationThread(ServerLevel level) throws IOException {
        if (!level.m_7654_().m_18695_()) {
            throw new IOException("Qualification writes require the server thread");
        }
    }

    /**
     * Sets qualificationInNormalSave for the length of the full save so concurrent qualifications
     * and requireConstructionQualificationAvailable for this id fail, and always clears it in
     * finally.
     */
    public synchronized void saveConstructionQualification(ServerLevel level, UUID id) throws IOException {
        requireQualificationThread(level);
        if (qualificationInNormalSave != null) {
            throw new IOException("Construction qualification save is in progress");
        }
        qualificationInNormalSave = id;
        try {
            saveAndVerifyConstructionQualification(level, id);
        } finally {
            qualificationInNormalSave = null;
        }
    }

    /**
     * Needs a carrier bound in memory, runs a forced, flushed save of the whole server and treats
     * a false result as failure, then reads the data file back and returns only if it holds a
     * carrier equal to the in-memory one.
     */
    private void saveAndVerifyConstructionQualification(ServerLevel level, UUID id) throws IOException {
        ConstructionCarrierRecord binding = constructionCarrier(id);
        if (binding == null || !level.m_7654_().m_195514_(false, true, true)) {
            throw new IOException("Construction qualification was not saved");
        }
        CompoundTag saved = NbtIo.m_128937_(dataFile(level).toFile());
        if (saved != null) {
            for (Tag raw : saved.m_128469_("data").m_128437_("ConstructionCarriers", 10)) {
                if (binding.equals(ConstructionCarrierRecord.load((CompoundTag) raw))) {
                    return;
                }
            }
        }
        throw new IOException("Construction qualification was not persisted");
    }

    /**
     * Writes atomically to the given file with no full-save fallback, so an unsupported atomic
     * move propagates to the caller.
     */
    boolean persistConstructionMigration(
            Path file, long expectedRevision, ConstructionCarrierRecord carrier) throws IOException {
        return publishConstructionMigration(expectedRevision, carrier,
                () -> writeConstructionQualification(file), false);
    }

    /**
     * One persist step for publishConstructionMigration, so the atomic write and the full server
     * save can be swapped.
     */
    @FunctionalInterface
    interface QualificationSave {
        void persist() throws IOException;
    }

    /**
     * Only AtomicMoveNotSupportedException triggers the fallback; any other IOException
     * propagates. The failed first attempt has already removed its carrier in its finally block,
     * so the second attempt adds it again.
     */
    boolean persistConstructionMigration(
            long expectedRevision, ConstructionCarrierRecord carrier, QualificationSave atomicSave,
            QualificationSave normalSave) throws IOException {
        try {
            return publishConstructionMigration(expectedRevision, carrier, atomicSave, false);
        } catch (AtomicMoveNotSupportedException unsupported) {
            return publishConstructionMigration(expectedRevision, carrier, normalSave, true);
        }
    }

    /**
     * Returns false when any carrier is already bound, even an equal one, unlike
     * migrateConstruction. Otherwise it adds the carrier, runs the save, and keeps the carrier
     * only if the save completes and, in full-save mode, the carrier and record revision are still
     * as given afterwards.
     */
    private synchronized boolean publishConstructionMigration(long expectedRevision,
            ConstructionCarrierRecord carrier, QualificationSave save, boolean normalSave) throws IOException {
        if (qualificationInNormalSave != null) {
            throw new IOException("Construction qualification save is in progress");
        }
        UUID id = carrier.blueprintId();
        if (constructionCarriers.containsKey(id)) {
            return false;
        }
        // Kept so a rollback can restore the dirty flag that the atomic write clears.
        boolean wasDirty = m_77764_();
        if (!migrateConstruction(expectedRevision, carrier)) {
            return false;
        }
        boolean published = false;
        if (normalSave) {
            qualificationInNormalSave = id;
        }
        try {
            save.persist();
            if (normalSave && (!carrier.equals(constructionCarriers.get(id)) || records.get(id) == null
                    || records.get(id).revision() != expectedRevision)) {
                throw new IOException("Construction qualification changed during save");
            }
            published = true;
            return true;
        } finally {
            if (normalSave) {
                qualificationInNormalSave = null;
            }
            if (!published) {
                // Removes only if the id still maps to this exact carrier, leaving any other
                // binding in place.
                constructionCarriers.remove(id, carrier);
                // In full-save mode the carrier may already have reached disk, so the data is
                // marked dirty to make the next save write the rolled-back state; otherwise the
                // earlier flag is restored.
                m_77760_(wasDirty || normalSave);
            }
        }
    }

    /**
     * Builds the same root layout as a world save, the registry tag under "data" plus the game's
     * DataVersion, and writes it through AtomicNbtFiles; afterwards the disk matches memory, so
     * the dirty flag is cleared.
     */
    private void writeConstructionQualification(Path file) throws IOException {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        AtomicNbtFiles.writeVerifiedAtomic(file, root);
        m_77760_(false);
    }

    /**
     * Accepts a DEPLOYED update either from a DEPLOYING record with the same active operation id
     * and revision exactly one higher, or as a repeat of an already DEPLOYED record equal to
     * updated. Example: stored DEPLOYING revision 7 with operation X; expected 7, updated revision
     * 8 and X commits, while revision 9 or another operation returns false.
     */
    public synchronized boolean commitConstruction(long expectedRevision, BlueprintRecord updated,
            UUID operationId, String designId) {
        BlueprintRecord current = records.get(updated.blueprintId());
        if (current == null || current.revision() != expectedRevision || updated.lifecycle() != BlueprintLifecycle.DEPLOYED
                || !(current.lifecycle() == BlueprintLifecycle.DEPLOYING && operationId.equals(current.activeOperationId())
                && updated.revision() == expectedRevision + 1L)
                && !(current.lifecycle() == BlueprintLifecycle.DEPLOYED && current.equals(updated))) {
            return false;
        }
        // A carrier under REVIEW, or one bound to a different non-empty design id, blocks the
        // commit; otherwise the carrier is replaced by a MATERIALIZED one for designId.
        ConstructionCarrierRecord existing = constructionCarriers.get(updated.blueprintId());
        if (existing != null && (existing.state() == ConstructionCarrierRecord.State.REVIEW
                || !existing.designId().isEmpty() && !existing.designId().equals(designId))) {
            return false;
        }
        ConstructionCarrierRecord carrier = new ConstructionCarrierRecord(
                updated.blueprintId(), designId, ConstructionCarrierRecord.State.MATERIALIZED);
        records.put(updated.blueprintId(), updated);
        constructionCarriers.put(updated.blueprintId(), carrier);
        m_77762_();
        return true;
    }

    /**
     * Compares the whole stored record and carrier against expected and previous (previous may be
     * null to mean no carrier) and requires all ids to match, then replaces record and carrier
     * together.
     */
    public synchronized boolean recoverConstruction(BlueprintRecord expected,
            ConstructionCarrierRecord previous, BlueprintRecord recovered,
            ConstructionCarrierRecord binding) {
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
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("FormatVersion", FORMAT_VERSION);
        ListTag list = new ListTag();
        records.values().stream()
                .sorted((left, right) -> left.blueprintId().compareTo(right.blueprintId()))
                .map(PrefabDataCodec::writeBlueprint).forEach(list::add);
        tag.m_128365_("Records", list);
        ListTag owners = new ListTag();
        designs.forEach((owner, values) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", owner);
            ListTag names = new ListTag();
            values.stream().sorted().forEach(value -> names.add(StringTag.m_129297_(value)));
            ownerTag.m_128365_("Designs", names);
            owners.add(ownerTag);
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
        blueprintArchiveStates.forEach((blueprint, state) -> {
            CompoundTag stateTag = new CompoundTag();
            stateTag.m_128362_("Blueprint", blueprint);
            stateTag.m_128359_("State", state.name());
            archiveStates.add(stateTag);
        });
        tag.m_128365_("BlueprintArchiveStates", archiveStates);
        ListTag carrierTags = new ListTag();
        constructionCarriers.values().stream()
                .sorted(Comparator.comparing(ConstructionCarrierRecord::blueprintId))
                .map(ConstructionCarrierRecord::save).forEach(carrierTags::add);
        tag.m_128365_("ConstructionCarriers", carrierTags);
        return tag;
    }

    /**
     * Accepts only 64 lowercase hex characters and marks the data dirty only when the id is new
     * for that owner.
     */
    public synchronized void rememberDesign(UUID owner, String design) {
        if (!design.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid design id");
        }
        if (designs.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(design)) {
            m_77762_();
        }
    }

    /**
     * Returns an unmodifiable copy, empty for an unknown owner.
     */
    public synchronized Set<String> ownedDesigns(UUID owner) {
        return Set.copyOf(designs.getOrDefault(owner, Set.of()));
    }

    public synchronized @Nullable ConstructionDesignRecord design(UUID id) {
        return constructionDesigns.get(id);
    }

    /**
     * Newest updatedAt first, ties broken by designId; without includeTrash only ACTIVE designs
     * are listed.
     */
    public synchronized List<ConstructionDesignRecord> designs(UUID owner, boolean includeTrash) {
        return constructionDesigns.values().stream()
                .filter(record -> record.ownerId().equals(owner))
                .filter(record -> includeTrash || record.state() == ConstructionDesignState.ACTIVE)
                .sorted(Comparator.comparing(ConstructionDesignRecord::updatedAt).reversed()
                        .thenComparing(ConstructionDesignRecord::designId))
                .toList();
    }

    /**
     * Returns the owner's existing non-PURGED record for this content id when there is one.
     * Otherwise the id is a name-based UUID of owner and content, so the same pair always maps to
     * the same id; a record already stored under that id, such as a PURGED one, is returned
     * unchanged instead of being recreated.
     */
    public synchronized ConstructionDesignRecord rememberDesign(
            UUID owner, String contentId, String name, long now) {
        for (ConstructionDesignRecord record : constructionDesigns.values()) {
            if (record.ownerId().equals(owner) && record.contentId().equals(contentId)
                    && record.state() != ConstructionDesignState.PURGED) {
                return record;
            }
        }
        UUID id = UUID.nameUUIDFromBytes(("goeticlegacy/construction-design/" + owner + "/"
                + contentId).getBytes(StandardCharsets.UTF_8));
        ConstructionDesignRecord existing = constructionDesigns.get(id);
        if (existing != null) {
            return existing;
        }
        // New designs start ACTIVE at revision 0 with created and updated times both set to now,
        // and their content id is also added to the owner's owned-design set.
        ConstructionDesignRecord created = new ConstructionDesignRecord(id, owner, contentId, name,
                ConstructionDesignState.ACTIVE, 0L, now, now);
        constructionDesigns.put(id, created);
        designs.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(contentId);
        m_77762_();
        return created;
    }

    /**
     * Unlike compareAndSet, a revision that does not advance returns false rather than throwing;
     * the update is also refused if it changes the owner or content id.
     */
    public synchronized boolean updateDesign(long expectedRevision, ConstructionDesignRecord updated) {
        ConstructionDesignRecord current = constructionDesigns.get(updated.designId());
        if (current == null || current.revision() != expectedRevision || updated.revision() <= expectedRevision
                || !current.ownerId().equals(updated.ownerId())
                || !current.contentId().equals(updated.contentId())) {
            return false;
        }
        constructionDesigns.put(updated.designId(), updated);
        m_77762_();
        return true;
    }

    public synchronized ConstructionDesignState blueprintArchiveState(UUID blueprintId) {
        return blueprintArchiveStates.getOrDefault(blueprintId, ConstructionDesignState.ACTIVE);
    }
}
