/*
 * Keeps manifest retraction records as one compressed NBT file per retraction id in a directory,
 * and caches them in memory once that directory has been scanned. The first read that finds the
 * index null calls all(), which loads every file and routes each record through publish into the
 * active, pending, runnable and retirement views. Later saves go through persist, which writes the
 * file first and republishes only when the index is loaded. Terminal records wait in pending until
 * acknowledged, then sit in retirement; retire marks one RETIRING and removeRetired deletes it.
 * Every public instance method is synchronized on the store.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class ManifestRetractionStore {
    /**
     * Absolute and normalized, so path(id) always resolves to the same location regardless of the
     * working directory.
     */
    private final Path directory;
    /**
     * Null means the directory has not been scanned yet; readers call all() to fill it, and
     * clear() resets it to null so the next read rescans disk.
     */
    @Nullable
    private Map<UUID, ManifestRetractionRecord> index;
    /**
     * Non-terminal records keyed by id, in publish order.
     */
    private final Map<UUID, ManifestRetractionRecord> active = new LinkedHashMap<>();
    /**
     * Terminal records other than RETIRING that have not been acknowledged yet; insertion order is
     * what pendingBatch rotates.
     */
    private final Map<UUID, ManifestRetractionRecord> pending = new LinkedHashMap<>();
    /**
     * Acknowledged retirement candidates plus every RETIRING record; publish removes the id first,
     * so a republished record leaves this map unless it is RETIRING.
     */
    private final Map<UUID, ManifestRetractionRecord> retirement = new LinkedHashMap<>();
    /**
     * Ids switched off through setRunnable. all() does not clear this set, so exclusions survive a
     * rescan; only clear() and removeRetired drop them.
     */
    private final Set<UUID> excluded = new HashSet<>();
    /**
     * Non-terminal records whose id is not excluded.
     */
    private final Map<UUID, ManifestRetractionRecord> runnable = new LinkedHashMap<>();

    public ManifestRetractionStore(Path root) {
        this.directory = root.toAbsolutePath().normalize();
    }

    /**
     * Resolves a fixed relative directory under the given world root.
     */
    public static ManifestRetractionStore inWorld(Path root) {
        return new ManifestRetractionStore(root.resolve("data/goeticlegacy/prefab/manifest_retractions"));
    }

    /**
     * Encodes and writes the record, then publishes it only if the index is already loaded.
     */
    public synchronized void save(ManifestRetractionRecord record) throws IOException {
        persist(record, encode(record));
    }

    /**
     * True only for an ENCOUNTER_OWNED_TOP_DOWN record in APPLYING that equals the cached record
     * for its id, so any later save of that id makes an older snapshot stale.
     */
    public synchronized boolean matchesCurrentOwned(ManifestRetractionRecord expected) throws IOException {
        if (expected.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN || expected.phase() != ManifestRetractionPhase.APPLYING) return false;
        if (this.index == null) this.all();
        return expected.equals(this.index.get(expected.retractionId()));
    }

    /**
     * Returns the cached record with no mode or phase filter, loading the directory on first use.
     */
    @Nullable
    public synchronized ManifestRetractionRecord currentOwnedRecord(UUID retractionId) throws IOException {
        if (this.index == null) this.all();
        return this.index.get(retractionId);
    }

    /**
     * Answers from the cache and does not reread the file, so a file changed outside this store is
     * seen only after clear().
     */
    @Nullable
    public synchronized ManifestRetractionRecord getById(UUID retractionId) throws IOException {
        if (this.index == null) this.all();
        return this.index.get(retractionId);
    }

    /**
     * Returns a snapshot; later publishes do not change the returned list.
     */
    public synchronized List<ManifestRetractionRecord> active() throws IOException {
        if (this.index == null) this.all();
        return List.copyOf(this.active.values());
    }

    public synchronized List<ManifestRetractionRecord> runnable() throws IOException {
        if (this.index == null) this.all();
        return List.copyOf(this.runnable.values());
    }

    /**
     * The exclusion is recorded even when the id is not active, so a later publish of that id
     * keeps it out of runnable. Re-enabling adds the id back to runnable only if it is active
     * right now.
     */
    public synchronized void setRunnable(UUID retractionId, boolean runnable) throws IOException {
        if (this.index == null) this.all();
        if (runnable) this.excluded.remove(retractionId); else this.excluded.add(retractionId);
        ManifestRetractionRecord record = this.active.get(retractionId);
        if (runnable && record != null) this.runnable.put(retractionId, record);
        else this.runnable.remove(retractionId);
    }

    public synchronized List<ManifestRetractionRecord> pending() throws IOException {
        if (this.index == null) this.all();
        return List.copyOf(this.pending.values());
    }

    /**
     * Example: pending holds A, B, C and limit is 2; A and B are returned and the map becomes C,
     * A, B, so the next call starts with C. The limit is checked after the lazy load.
     */
    public synchronized List<ManifestRetractionRecord> pendingBatch(int limit) throws IOException {
        if (this.index == null) this.all();
        if (limit < 1) throw new IllegalArgumentException("pending batch limit");
        java.util.ArrayList<ManifestRetractionRecord> batch =
                new java.util.ArrayList<>(Math.min(limit, this.pending.size()));
        java.util.Iterator<ManifestRetractionRecord> iterator = this.pending.values().iterator();
        while (iterator.hasNext() && batch.size() < limit) {
            batch.add(iterator.next());
            iterator.remove();
        }
        // Rotate the selected values so repeated visits cannot starve later
        // persisted retractions behind a stable insertion-order prefix.
        for (ManifestRetractionRecord record : batch) this.pending.put(record.retractionId(), record);
        return List.copyOf(batch);
    }

    /**
     * The two-argument remove succeeds only when the mapped value equals expected, so a stale
     * snapshot cannot drop a newer record. Records that are not retirement candidates simply leave
     * pending. There is no lazy load: with the index null the maps are empty and nothing happens.
     */
    public synchronized void acknowledge(ManifestRetractionRecord expected) {
        if (this.pending.remove(expected.retractionId(), expected)
                && retirementCandidate(expected)) {
            this.retirement.put(expected.retractionId(), expected);
        }
    }

    /**
     * Rotates retirement the same way pendingBatch rotates pending, but with no lazy load and no
     * limit check: zero returns an empty list, and a negative limit makes the ArrayList
     * constructor throw IllegalArgumentException.
     */
    public synchronized List<ManifestRetractionRecord> retirementBatch(int limit) {
        java.util.ArrayList<ManifestRetractionRecord> batch =
                new java.util.ArrayList<>(Math.min(limit, this.retirement.size()));
        java.util.Iterator<ManifestRetractionRecord> iterator = this.retirement.values().iterator();
        while (iterator.hasNext() && batch.size() < limit) {
            batch.add(iterator.next());
            iterator.remove();
        }
        for (ManifestRetractionRecord record : batch)
            this.retirement.put(record.retractionId(), record);
        return batch;
    }

    /**
     * Needs lifecycle contract version 1, a current deployment and a phase of COMPLETED, ABANDONED
     * or CANCELLED; records loaded from formats before 9 get version 0 and so never enter
     * retirement through acknowledge.
     */
    private static boolean retirementCandidate(ManifestRetractionRecord record) {
        return record.lifecycleContractVersion() == 1
                && record.currentDeployment() != null
                && (record.phase() == ManifestRetractionPhase.COMPLETED
                || record.phase() == ManifestRetractionPhase.ABANDONED
                || record.phase() == ManifestRetractionPhase.CANCELLED);
    }

    /**
     * Compares against the cached record and accepts only a terminal phase that is not already
     * RETIRING. The saved RETIRING record is returned because removeRetired demands exactly that
     * value.
     */
    public synchronized ManifestRetractionRecord retire(ManifestRetractionRecord expected) throws IOException {
        ManifestRetractionRecord current = this.getById(expected.retractionId());
        if (current == null || !current.equals(expected) || !current.phase().terminal()
                || current.phase() == ManifestRetractionPhase.RETIRING)
            throw new IOException("retraction changed before retirement");
        ManifestRetractionRecord retiring = current.phase(ManifestRetractionPhase.RETIRING);
        save(retiring);
        return retiring;
    }

    /**
     * The file is deleted before any cache is touched, so if deletion throws, the record stays
     * cached as RETIRING and the call can be repeated. getById has loaded the index, so it is
     * non-null below.
     */
    public synchronized void removeRetired(ManifestRetractionRecord expected) throws IOException {
        ManifestRetractionRecord current = this.getById(expected.retractionId());
        if (current == null || !current.equals(expected)
                || current.phase() != ManifestRetractionPhase.RETIRING)
            throw new IOException("retraction is not retiring");
        Files.deleteIfExists(this.path(current.retractionId()));
        this.retirement.remove(current.retractionId());
        this.index.remove(current.retractionId());
        this.active.remove(current.retractionId());
        this.pending.remove(current.retractionId());
        this.runnable.remove(current.retractionId());
        this.excluded.remove(current.retractionId());
    }

    /**
     * Callers must ensure the index is loaded. The record lands in exactly one of active, pending
     * or retirement, depending on its phase.
     */
    private void publish(ManifestRetractionRecord record) {
        this.retirement.remove(record.retractionId());
        this.index.put(record.retractionId(), record);
        // Terminal records never run; excluded ids are kept out even while active.
        if (record.phase().terminal() || this.excluded.contains(record.retractionId()))
            this.runnable.remove(record.retractionId());
        else this.runnable.put(record.retractionId(), record);
        // RETIRING goes straight to retirement; other terminal phases wait in pending for
        // acknowledge.
        if (record.phase().terminal()) {
            if (record.phase() == ManifestRetractionPhase.RETIRING) {
                this.pending.remove(record.retractionId());
                this.retirement.put(record.retractionId(), record);
            } else {
                this.pending.put(record.retractionId(), record);
            }
            this.active.remove(record.retractionId());
        } else {
            this.pending.remove(record.retractionId());
            this.active.put(record.retractionId(), record);
        }
    }

    /**
     * Next must equal expected except for taskIndex, cursor and phase, keep the cursor from going
     * backwards, be APPLYING or COMMITTING, and either keep the task index or jump to taskCount.
     * Example: expected at task 2 of 5 allows next task 2 or 5 only. A malformed step throws; a
     * stale expected returns false without writing.
     */
    public synchronized boolean saveOwnedStepIfCurrent(ManifestRetractionRecord expected, ManifestRetractionRecord next)
            throws IOException {
        if (!next.equals(expected.progress(next.taskIndex(), next.cursor()).phase(next.phase()))
                || next.cursor() < expected.cursor()
                || (next.phase() != ManifestRetractionPhase.APPLYING
                && next.phase() != ManifestRetractionPhase.COMMITTING)
                || (next.taskIndex() != expected.taskIndex()
                && next.taskIndex() != expected.taskCount()))
            throw new IOException("Invalid owned cleanup publication");
        // This also requires expected to be owned-mode and APPLYING, whatever next's phase is.
        if (!this.matchesCurrentOwned(expected)) return false;
        this.save(next);
        return true;
    }

    /**
     * Fast path for an unchanged CURRENT_WORLD record in APPLYING: if the file already decodes to
     * the same tag, no write happens and the record is only republished. All other cases fall
     * through to a normal save.
     */
    public synchronized void saveProgress(ManifestRetractionRecord previous, ManifestRetractionRecord next)
            throws IOException {
        if (next.equals(previous) && next.phase() == ManifestRetractionPhase.APPLYING
                && next.mode() == ManifestRetractionMode.CURRENT_WORLD) {
            CompoundTag tag = encode(next);
            // Cancellation is checked between each I/O step, so a cancelled import stops before
            // reading or writing.
            ImportCancellation.check();
            Path target = this.path(next.retractionId());
            CompoundTag stored = null;
            // A symbolic link is not treated as a regular file here, so no read happens and the
            // record is rewritten through persist.
            if (Files.isRegularFile(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                try {
                    stored = readProgressTarget(target);
                } catch (IOException ignored) {
                    ImportCancellation.check();
                } catch (net.minecraft.ReportedException reported) {
                    ImportCancellation.check();
                    // Only ReportedExceptions caused by an IOException are treated as unreadable;
                    // any other cause is rethrown.
                    if (!(reported.getCause() instanceof IOException)) throw reported;
                }
            }
            ImportCancellation.check();
            // stored is null when nothing was read, so the comparison fails and the record is
            // written.
            if (tag.equals(stored)) {
                ImportCancellation.check();
                // Publishing even when the bytes match keeps the views holding the record just
                // passed in.
                if (this.index != null) this.publish(next);
                return;
            }
            persist(next, tag);
            return;
        }
        save(next);
    }

    /**
     * Opens the file without following links; a file system that cannot honour that throws
     * UnsupportedOperationException, which becomes an IOException so saveProgress treats the file
     * as unreadable.
     */
    private static net.minecraft.nbt.CompoundTag readProgressTarget(Path target) throws IOException {
        java.nio.channels.SeekableByteChannel channel;
        try {
            channel = Files.newByteChannel(target, java.util.Set.of(
                    StandardOpenOption.READ, java.nio.file.LinkOption.NOFOLLOW_LINKS));
        } catch (UnsupportedOperationException ex) {
            throw new IOException("Non-following progress read unavailable", ex);
        }
        try (channel) {
            try (java.util.zip.GZIPInputStream compressed =
                         new java.util.zip.GZIPInputStream(java.nio.channels.Channels.newInputStream(channel));
                 java.io.DataInputStream input = new java.io.DataInputStream(
                         new java.io.BufferedInputStream(ImportCancellation.input(compressed)))) {
                net.minecraft.nbt.CompoundTag tag =
                        net.minecraft.nbt.NbtIo.m_128928_(input);
                // Draining to end of stream lets GZIPInputStream reach and check its trailer, so a
                // truncated or corrupt file fails here, with a cancellation check for each chunk.
                byte[] remainder = new byte[1024];
                while (input.read(remainder) != -1) ImportCancellation.check();
                ImportCancellation.check();
                return tag;
            }
        }
    }

    /**
     * Caches change only after the write returns; if it throws, the previous record stays
     * published.
     */
    private void persist(ManifestRetractionRecord record, CompoundTag tag) throws IOException {
        AtomicNbtFiles.writeCompressed(this.path(record.retractionId()), tag);
        if (this.index != null) this.publish(record);
    }

    /**
     * Always writes the newest format, 10, and keeps SourceKind and CurrentDeployment consistent,
     * since load rejects a mismatch from format 8 on.
     */
    private static CompoundTag encode(ManifestRetractionRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", 10);
        tag.m_128362_("RetractionId", record.retractionId());
        tag.m_128362_("DeploymentId", record.deploymentOperationId());
        tag.m_128362_("BlueprintId", record.blueprintId());
        tag.m_128362_("ActorId", record.actorId());
        tag.m_128359_("Dimension", record.dimension().toString());
        tag.m_128405_("TaskIndex", record.taskIndex());
        tag.m_128405_("Cursor", record.cursor());
        tag.m_128405_("TaskCount", record.taskCount());
        tag.m_128362_("SettlementId", record.settlement().settlementId());
        tag.m_128405_("SoulDelta", record.settlement().delta());
        tag.m_128359_("Phase", record.phase().name());
        tag.m_128359_("LastError", record.lastError());
        tag.m_128405_("ProcessInterval", record.executionProfile().processInterval());
        tag.m_128350_("BlockMultiplier", record.executionProfile().blockMultiplier());
        tag.m_128379_("EffectsEnabled", record.executionProfile().effectsEnabled());
        tag.m_128359_("VisualTier", record.visualTier().name());
        tag.m_128379_("CaptureAllEntities", record.captureAllEntities());
        tag.m_128379_("CaptureDecorativeEntities", record.captureDecorativeEntities());
        tag.m_128359_("Mode", record.mode().name());
        tag.m_128405_("LifecycleContractVersion", record.lifecycleContractVersion());
        tag.m_128359_("SourceKind", record.currentDeployment() == null
                ? "LEGACY_OPERATION" : "CURRENT_PLACEMENT");
        if (record.currentDeployment() != null)
            tag.m_128365_("CurrentDeployment", PrefabDataCodec.writeDeployment(record.currentDeployment()));
        return tag;
    }

    @Nullable
    public synchronized ManifestRetractionRecord load(UUID retractionId) throws IOException {
        Path file = this.path(retractionId);
        if (!Files.exists(file)) return null;
        CompoundTag tag = NbtIo.m_128937_(file.toFile());
        if (tag == null) throw new IOException("empty retraction");
        net.minecraft.resources.ResourceLocation dimension =
                net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (dimension == null) throw new IOException("invalid retraction dimension");
        int version = tag.m_128451_("FormatVersion");
        // NBT type ids: 1 = byte, 3 = int, 10 = compound
        if (version >= 9 && !tag.m_128425_("LifecycleContractVersion", 3))
            throw new IOException("Missing retraction lifecycle contract");
        if (version < 0 || version > 10)
            throw new IOException("Unsupported retraction version: " + version);
        // A CurrentDeployment entry is accepted only from format 8 on and only as a compound.
        if (tag.m_128441_("CurrentDeployment") && (version < 8
                || !tag.m_128425_("CurrentDeployment", 10)))
            throw new IOException("Invalid current deployment description; retained for review");
        // From format 8, SourceKind must be one of the two known values, and CURRENT_PLACEMENT
        // exactly when a compound deployment is present.
        if (version >= 8) {
            String sourceKind = tag.m_128461_("SourceKind");
            if ((!sourceKind.equals("LEGACY_OPERATION") && !sourceKind.equals("CURRENT_PLACEMENT"))
                    || sourceKind.equals("CURRENT_PLACEMENT") != tag.m_128425_("CurrentDeployment", 10))
                throw new IOException("Retraction source kind mismatch; retained for review");
        }
        if (version >= 6 && !tag.m_128425_("CaptureDecorativeEntities", 1))
            throw new IOException("Retraction entity policy missing or invalid; retained for review");
        ManifestRetractionMode mode;
        try {
            // Formats before 5 stored no mode and are read as CURRENT_WORLD.
            mode = version >= 5 ? ManifestRetractionMode.valueOf(tag.m_128461_("Mode")) : ManifestRetractionMode.CURRENT_WORLD;
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unrecognized retraction mode; retained", ex);
        }
        if (version < 7 && mode == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD)
            throw new IOException("Whole-box retraction requires format 7");
        // Formats before 2 stored no execution profile and get the normal one.
        JobExecutionProfile profile = version >= 2
                ? new JobExecutionProfile(tag.m_128451_("ProcessInterval"), tag.m_128457_("BlockMultiplier"), tag.m_128471_("EffectsEnabled"))
                : JobExecutionProfile.normal();
        // Fields missing from older formats take defaults: a visual tier derived from the task
        // count before 3, no capture of all entities before 4, decorative capture on before 6, and
        // lifecycle contract 0 before 9.
        return new ManifestRetractionRecord(tag.m_128342_("RetractionId"), tag.m_128342_("DeploymentId"), tag.m_128342_("BlueprintId"),
                tag.m_128342_("ActorId"), dimension, tag.m_128451_("TaskIndex"), tag.m_128451_("Cursor"), tag.m_128451_("TaskCount"),
                new SoulSettlement(tag.m_128342_("SettlementId"), tag.m_128451_("SoulDelta")),
                ManifestRetractionPhase.valueOf(tag.m_128461_("Phase")), tag.m_128461_("LastError"), profile,
                version >= 3 ? PrefabVisualTier.parseOrDefault(tag.m_128461_("VisualTier"), PrefabVisualTier.LIGHT)
                        : PrefabVisualTier.forRetraction(0L, tag.m_128451_("TaskCount")),
                version >= 4 && tag.m_128471_("CaptureAllEntities"), mode,
                version < 6 || tag.m_128471_("CaptureDecorativeEntities"),
                tag.m_128441_("CurrentDeployment") ? PrefabDataCodec.readDeployment(tag.m_128469_("CurrentDeployment")) : null,
                version >= 9 ? tag.m_128451_("LifecycleContractVersion") : 0);
    }

    /**
     * A loaded index is returned as a copy. Otherwise every .nbt file is parsed before the index
     * is assigned, so any failure, including a file name that is not a UUID, leaves the index null
     * and the next call rescans.
     */
    public synchronized List<ManifestRetractionRecord> all() throws IOException {
        if (this.index != null) return List.copyOf(this.index.values());
        Map<UUID, ManifestRetractionRecord> recovered = new LinkedHashMap<>();
        if (Files.exists(this.directory)) {
            try (Stream<Path> stream = Files.list(this.directory)) {
                for (Path file : stream.filter(path -> path.toString().endsWith(".nbt")).toList()) {
                    String name = file.getFileName().toString();
                    // Strips the four-character ".nbt" suffix to recover the id.
                    UUID key = UUID.fromString(name.substring(0, name.length() - 4));
                    ManifestRetractionRecord record = this.load(key);
                    if (record == null) throw new IOException("Retraction disappeared during recovery: " + file);
                    recovered.put(key, record);
                }
            }
        }
        this.index = recovered;
        // The views are rebuilt from the recovered records; excluded is left intact so setRunnable
        // choices still apply.
        this.active.clear();
        this.pending.clear();
        this.runnable.clear();
        this.retirement.clear();
        for (ManifestRetractionRecord record : recovered.values()) this.publish(record);
        return List.copyOf(this.index.values());
    }

    /**
     * Drops every cache, including exclusions; the next read rescans the directory.
     */
    public synchronized void clear() {
        this.index = null;
        this.active.clear();
        this.pending.clear();
        this.runnable.clear();
        this.excluded.clear();
        this.retirement.clear();
    }

    private Path path(UUID retractionId) {
        return this.directory.resolve(retractionId + ".nbt");
    }
}
