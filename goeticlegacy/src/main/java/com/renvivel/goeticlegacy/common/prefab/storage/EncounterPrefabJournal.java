/*
 * Persists one NBT journal file per tower id under data/goeticlegacy/prefab/encounters below the
 * world root, keeping live Instance records in memory and rewriting their files when they change.
 * Instance holds a tower cast's state, entity identities, weak points and a per-position map of
 * Write records whose Proof tracks whether a block write is known to belong to the cast. DiskState
 * does the file work: it keeps the bytes last written per tower as a SaveReceipt, refuses to
 * overwrite a symbolic link or a file whose bytes no longer match that receipt, and reads each
 * write back to check it. OwnedCleanupWriter lets its creating thread freeze serialized snapshots
 * of stopping instances and hand them to EncounterSnapshotWrites, which writes them through
 * DiskState; each synchronous save first passes that writer's barrier for the tower. recover()
 * reloads every file and downgrades whatever ownership cannot be proven after a restart.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.entity.sage.tower.PlayerArcaneTowers;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabNode;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Restart-safe ownership under the world save root. */
public final class EncounterPrefabJournal {
    /**
     * Journal directory; each tower's file is named by its tower id plus ".nbt", matching both
     * path() and DiskState.save.
     */
    private final Path directory;
    /**
     * Shared with the cleanup writer's background writes through disk::writeFrozen, so receipt and
     * untrusted state live here rather than in this object.
     */
    private final DiskState disk;
    /**
     * Insertion-ordered so all() returns instances in reservation or recovery order; keyed by
     * tower id, one Instance per tower.
     */
    private final Map<UUID, Instance> instances = new LinkedHashMap<>();
    /**
     * Same map object as disk.saveReceipts; clearing it here clears the receipts DiskState
     * consults before each write.
     */
    private final Map<UUID, SaveReceipt> saveReceipts;
    /**
     * Same set as disk.untrustedDestinations; a tower in it cannot be saved until recover() or
     * clear() empties the set.
     */
    private final Set<UUID> untrustedDestinations;
    /**
     * Created lazily by ownedCleanupWriter() and dropped by recover() or clear(); while non-null
     * every synchronous save runs its barrier first.
     */
    @Nullable
    private OwnedCleanupWriter cleanupWriter;
    /**
     * Copies of DiskState's volatile counters, refreshed by synchronizeCounters after disk work or
     * a writer barrier.
     */
    private long atomicWriteCount;
    private long unchangedSaveCount;
    private long validatedBytes;
    /**
     * Only resolves paths and builds DiskState; nothing is read until recover() runs.
     */
    public EncounterPrefabJournal(Path worldRoot) {
        directory = worldRoot.resolve("data/goeticlegacy/prefab/encounters");
        disk = new DiskState(directory);
        saveReceipts = disk.saveReceipts;
        untrustedDestinations = disk.untrustedDestinations;
    }
    /**
     * Rebuilds the in-memory journal from disk; any file that cannot be proven consistent aborts
     * recovery with an IOException and is left on disk untouched.
     */
    public void recover() throws IOException {
        // The old writer is closed and its tickets released first, since discardClosedTickets
        // requires a closed, terminated writer and a stale writer would otherwise still run
        // barriers against the cleared maps.
        if (cleanupWriter != null) {
            cleanupWriter.close();
            cleanupWriter.discardClosedTickets();
            cleanupWriter = null;
        }
        // Receipts and untrusted marks are dropped so the reloaded files become the new baseline
        // for every tower.
        instances.clear();
        saveReceipts.clear();
        untrustedDestinations.clear();
        if (Files.exists(directory)) {
            try (Stream<Path> paths = Files.list(directory)) {
                // Sorting makes load order, and therefore the order kept in instances,
                // deterministic across restarts.
                for (Path path : paths.filter(p -> p.toString().endsWith(".nbt")).sorted().toList()) {
                    // A link in the journal directory aborts recovery instead of being read or
                    // rewritten.
                    if (Files.isSymbolicLink(path)) {
                        throw new IOException("Encounter journal symbolic link retained: " + path);
                    }
                    CompoundTag tag = NbtIo.m_128937_(path.toFile());
                    Instance instance;
                    try {
                        // A tag that Instance.load rejects is turned into an IOException naming
                        // the file, so the file stays in place for inspection.
                        instance = Instance.load(tag);
                    } catch (RuntimeException e) {
                        throw new IOException("Unrecognized encounter journal; retained: " + path, e);
                    }
                    // The file name must equal the path derived from the stored tower id, and a
                    // second file for the same id is rejected; e.g. a copy renamed to another id
                    // fails the first check.
                    if (!path.equals(path(instance.request.towerId())) || instances.putIfAbsent(
                            instance.request.towerId(), instance) != null) {
                        throw new IOException("Encounter journal identity collision: " + path);
                    }
                    // Recovery state is rewritten immediately so the file reflects the downgraded
                    // proofs before any new work reads it.
                    instance.recoverConservatively();
                    save(instance);
                }
            } catch (IOException | RuntimeException exception) {
                // On failure no receipt survives, so later saves cannot skip a write on the
                // strength of a partially recovered state.
                saveReceipts.clear();
                throw exception;
            }
        }
    }
    /**
     * Returns the existing Instance for the tower when the request is equal, otherwise journals a
     * fresh RESERVED instance before exposing it.
     */
    public Instance reserve(EncounterPrefabRequest request) throws IOException {
        beforeSynchronousAccess(request.towerId());
        Instance current = instances.get(request.towerId());
        if (current != null) {
            // A different request under the same tower id is treated as a collision rather than
            // overwriting the earlier cast.
            if (!current.request.equals(request)) {
                throw new IOException("Tower cast identity collision");
            }
            return current;
        }
        Instance instance = new Instance(request);
        // Saving before the put means a failed write leaves no instance registered for the tower.
        save(instance);
        instances.put(request.towerId(), instance);
        return instance;
    }
    /**
     * Cheaper path for reconciliation: it surfaces a background writer failure and returns at once
     * when the receipt still matches, skipping the barrier; only on a mismatch does it fall
     * through to saveIfLocallyChanged, which drains the writer.
     */
    public void saveReconciliationIfLocallyChanged(Instance instance) throws IOException {
        UUID towerId = instance.request.towerId();
        try {
            if (cleanupWriter != null) {
                cleanupWriter.observeFailure();
            }
            ImportCancellation.check();
            SaveReceipt receipt = saveReceipts.get(towerId);
            if (receipt != null && instance.matchesSaved(receipt.tag())) {
                return;
            }
            saveIfLocallyChanged(instance);
        } catch (IOException | RuntimeException exception) {
            // Dropping the receipt on any failure forces the next save for this tower to rewrite
            // and re-verify the file.
            saveReceipts.remove(towerId);
            throw exception;
        }
    }
    /**
     * Runs the writer barrier for the tower, then compares the instance's current serialization
     * with the receipt tag and writes only when they differ or no receipt exists.
     */
    public void saveIfLocallyChanged(Instance instance) throws IOException {
        UUID towerId = instance.request.towerId();
        try {
            beforeSynchronousAccess(towerId);
            ImportCancellation.check();
            SaveReceipt receipt = saveReceipts.get(towerId);
            // matchesSaved serializes without snapshot copies, which is enough for an equality
            // check and avoids copying every child tag.
            boolean unchanged = receipt != null && instance.matchesSaved(receipt.tag());
            ImportCancellation.check();
            if (!unchanged) {
                save(instance);
            }
        } catch (IOException | RuntimeException exception) {
            saveReceipts.remove(towerId);
            throw exception;
        }
    }
    /**
     * Unconditional save request; DiskState can still count it as unchanged when the tag equals
     * the receipt and the file bytes still match.
     */
    public void save(Instance instance) throws IOException {
        UUID towerId = instance.request.towerId();
        try {
            beforeSynchronousAccess(towerId);
            disk.save(towerId, instance.save());
        } catch (IOException | RuntimeException exception) {
            saveReceipts.remove(towerId);
            throw exception;
        } finally {
            // Counters are refreshed even on failure so they report writes that happened before
            // the exception.
            synchronizeCounters();
        }
    }
    /**
     * Synchronous journal access for a tower must not race the cleanup writer, so its barrier
     * discards the tower's draft and drains pending background writes first.
     */
    private void beforeSynchronousAccess(UUID towerId) throws IOException {
        if (cleanupWriter != null) {
            try {
                cleanupWriter.synchronousBarrier(towerId);
            } finally {
                synchronizeCounters();
            }
        }
    }
    /**
     * Plain copies of the volatile DiskState counters; they are stale between calls.
     */
    private void synchronizeCounters() {
        atomicWriteCount = disk.atomicWriteCount;
        unchangedSaveCount = disk.unchangedSaveCount;
        validatedBytes = disk.validatedBytes;
    }
    /**
     * The writer records the calling thread as its owner, so the first caller decides which thread
     * may use it.
     */
    public OwnedCleanupWriter ownedCleanupWriter() {
        if (cleanupWriter == null) {
            cleanupWriter = new OwnedCleanupWriter();
        }
        return cleanupWriter;
    }
    /**
     * Closes but keeps the writer, so its tickets can still be polled; recover() or clear() later
     * releases it.
     */
    public void closeOwnedCleanup() throws IOException {
        if (cleanupWriter != null) {
            cleanupWriter.close();
        }
    }
    /**
     * Tag and exact file bytes of the last verified write; the bytes detect outside edits and the
     * tag lets an identical save be skipped.
     */
    private record SaveReceipt(CompoundTag tag, byte[] bytes) {}
    @Nullable
    public Instance get(UUID towerId) {
        return instances.get(towerId);
    }
    /**
     * Returns an immutable copy, so callers can iterate while the journal changes.
     */
    public List<Instance> all() {
        return List.copyOf(instances.values());
    }
    /**
     * Resets the journal in memory only; files on disk are left alone.
     */
    public void clear() {
        // Clearing with background writes still running would let them write for towers that no
        // longer have an Instance, so this is refused.
        if (cleanupWriter != null && !cleanupWriter.writes.statistics().terminated()) {
            throw new IllegalStateException("Encounter snapshot writer must terminate before clear");
        }
        if (cleanupWriter != null) {
            try {
                cleanupWriter.observeFailure();
            } catch (IOException exception) {
                // A failed writer is kept rather than dropped, so the failure stays observable.
                throw new IllegalStateException("Failed cleanup owner must be retained", exception);
            }
            cleanupWriter.discardClosedTickets();
            cleanupWriter = null;
        }
        instances.clear();
        saveReceipts.clear();
        untrustedDestinations.clear();
        // Both the mirrored and the DiskState counters are zeroed so synchronizeCounters cannot
        // restore old values.
        atomicWriteCount = 0L;
        unchangedSaveCount = 0L;
        validatedBytes = 0L;
        disk.atomicWriteCount = 0L;
        disk.unchangedSaveCount = 0L;
        disk.validatedBytes = 0L;
    }
    /**
     * Same naming rule as DiskState.save; recover() compares against it to check file identity.
     */
    private Path path(UUID towerId) {
        return directory.resolve(towerId + ".nbt");
    }
    /**
     * Lifecycle of a cast; in the shown code stop() moves to STOPPING, activateCompleted moves
     * BUILDING or SUSPENDED to ACTIVE, and recovery may move to SUSPENDED or from STOPPED back to
     * STOPPING.
     */
    public enum State {
        RESERVED,
        BUILDING,
        ACTIVE,
        SUSPENDED,
        STOPPING,
        STOPPED
    }

    /**
     * Ownership evidence for one block write: INTENT before confirmation, CONFIRMED when proven,
     * INVALID with a conflict reason, REMOVED after cleanup.
     */
    public enum Proof {
        INTENT,
        CONFIRMED,
        INVALID,
        REMOVED
    }

    /**
     * Journal entry for one block position, keyed by position in Instance.writes.
     */
    public static final class Write {
        /**
         * Block state the cast intended to place; cleanup only touches a block still equal to it.
         */
        public final CompoundTag target;
        public Proof proof;
        /**
         * Reason for INVALID; empty while the write is INTENT or CONFIRMED.
         */
        public String conflict;
        /**
         * Keys loaded from disk for this entry; save(boolean) starts each entry from it so extra
         * stored keys are written back.
         */
        private CompoundTag original;

        /**
         * New writes start as INTENT with an empty conflict.
         */
        public Write(CompoundTag target) {
            this(target.m_6426_(), Proof.INTENT, "");
        }

        private Write(CompoundTag target, Proof proof, String conflict) {
            original = new CompoundTag();
            this.target = target;
            this.proof = proof;
            this.conflict = conflict;
        }

        /**
         * REMOVED is kept as is; any other proof becomes INVALID with the given reason, replacing
         * an earlier conflict.
         */
        public void invalidate(String reason) {
            if (proof != Proof.REMOVED) {
                proof = Proof.INVALID;
                conflict = reason;
            }
        }

        /**
         * Only an INTENT write is decided here; e.g. applied and exact but with a block entity
         * present becomes INVALID, and a later call after CONFIRMED changes nothing.
         */
        public void confirm(boolean actuallyApplied, boolean exactTarget, boolean noBlockEntity) {
            if (proof != Proof.INTENT) {
                return;
            }
            if (actuallyApplied && exactTarget && noBlockEntity) {
                proof = Proof.CONFIRMED;
            } else {
                invalidate("Write did not establish ownership");
            }
        }

        /**
         * True only for a CONFIRMED write whose live block equals target and has no block entity.
         */
        public boolean eligibleCleanup(CompoundTag actual, boolean hasBlockEntity) {
            return proof == Proof.CONFIRMED && !hasBlockEntity && target.equals(actual);
        }
    }

    /**
     * In-memory record of one tower cast, serialized by save() and rebuilt by load().
     */
    public static final class Instance {
        public final EncounterPrefabRequest request;
        public State state;
        @Nullable
        public UUID operationId;
        public String manifestHash;
        public long corePosition;
        @Nullable
        public Long orbPosition;
        @Nullable
        public UUID coreEntityId;
        @Nullable
        public UUID orbEntityId;
        public List<EncounterPrefabNode.Binding> weakPoints;
        public int requiredBlocks;
        public boolean structureEstablished;
        public int destroyedNodes;
        public String reason;
        public final Map<Long, Write> writes;
        /**
         * Whole tag as loaded, so keys this class does not manage survive a rewrite; empty for a
         * newly reserved instance.
         */
        private CompoundTag original;

        private Instance(EncounterPrefabRequest request) {
            state = State.RESERVED;
            manifestHash = "";
            weakPoints = List.of();
            reason = "";
            writes = new LinkedHashMap<>();
            original = new CompoundTag();
            this.request = request;
        }

        /**
         * The reason is replaced even when already STOPPED, but the state is never moved back from
         * STOPPED to STOPPING here.
         */
        public void stop(String reason) {
            if (state != State.STOPPED) {
                state = State.STOPPING;
            }
            this.reason = reason;
        }

        public boolean cancelled() {
            return state == State.STOPPING || state == State.STOPPED;
        }

        /**
         * Defaults nodesVerified to true.
         */
        public boolean activateCompleted(boolean verified) {
            return activateCompleted(verified, true);
        }

        /**
         * Check order matters: a cancelled cast stays untouched, an unverified structure stops the
         * cast, and unverified nodes only delay activation; e.g. verified but nodes unverified on
         * BUILDING returns false and stays BUILDING.
         */
        public boolean activateCompleted(boolean verified, boolean nodesVerified) {
            if (cancelled()) {
                return false;
            }
            if (!verified) {
                stop("Required contents unverified");
                return false;
            }
            if (!nodesVerified) {
                return false;
            }
            // RESERVED and ACTIVE cannot be re-activated, so a repeated call on ACTIVE returns
            // false.
            if (state != State.BUILDING && state != State.SUSPENDED) {
                return false;
            }
            state = State.ACTIVE;
            structureEstablished = true;
            return true;
        }

        /**
         * Decides after a restart whether a cast can resume; otherwise it stops the cast and marks
         * every write as unverified.
         */
        public void recoverConservatively() {
            // Resume to SUSPENDED needs a live player tower with an operation, a full write set,
            // core and orb entities, four bound weak points, and every write confirmed or, once
            // established, invalidated by an external setBlock attempt.
            if (PlayerArcaneTowers.isPlayerTower(request) && !cancelled() && operationId != null
                    && requiredBlocks > 0 && writes.size() == requiredBlocks && coreEntityId != null
                    && orbEntityId != null && weakPoints.size() == 4 && weakPoints.stream().allMatch(point ->
                    point.entityId() != null) && writes.values().stream().allMatch(write ->
                    write.proof == Proof.CONFIRMED || (structureEstablished && write.proof == Proof.INVALID
                    && write.conflict.startsWith("External setBlock attempt")))) {
                state = State.SUSPENDED;
                return;
            }
            // A REMOVED write means cleanup ran but the world save holding that removal cannot be
            // confirmed.
            boolean unverifiedRemoval = writes.values().stream().anyMatch(write ->
                    write.proof == Proof.REMOVED);
            // STOPPED is reopened to STOPPING so cleanup reconciliation can run again for the
            // unverified removals.
            if (unverifiedRemoval && state == State.STOPPED) {
                state = State.STOPPING;
            }
            // A cast neither resumed nor already cancelled becomes STOPPING with a restart reason.
            if (!cancelled()) {
                stop("Restart: old cast is not replayed");
            }
            // REMOVED writes are forced to INVALID directly because invalidate() leaves REMOVED
            // untouched; all others go through invalidate().
            writes.values().forEach(write -> {
                if (write.proof == Proof.REMOVED) {
                    write.proof = Proof.INVALID;
                    write.conflict = "Restart: removal world-save unverified; possible residual retained";
                } else {
                    write.invalidate("Restart: ownership unverified");
                }
            });
            // Overrides the stop reason set above when removals are unverified.
            if (unverifiedRemoval) {
                reason = "Restart: cleanup world-save unverified; reconcile conflicts";
            }
        }

        /**
         * Snapshot form, used for anything written or retained.
         */
        public CompoundTag save() {
            return save(true);
        }

        /**
         * Equality against a receipt or baseline tag using the non-snapshot form.
         */
        private boolean matchesSaved(CompoundTag saved) {
            return saved.equals(save(false));
        }

        /**
         * With snapshot false the result holds the source's own child values through m_128423_
         * rather than values from m_6426_, which suits a throwaway comparison tag.
         */
        private static CompoundTag copyForSave(CompoundTag source, boolean snapshot) {
            if (snapshot) {
                return source.m_6426_();
            }
            CompoundTag copy = new CompoundTag();
            source.m_128431_().forEach(key -> copy.m_128365_(key, source.m_128423_(key)));
            return copy;
        }

        /**
         * Builds the tag over original, so known fields overwrite loaded values while unknown keys
         * carry through.
         */
        private CompoundTag save(boolean snapshot) {
            CompoundTag tag = copyForSave(original, snapshot);
            // Always written as version 4, the newest version load() accepts.
            tag.m_128405_("Version", 4);
            // The request's current keys overwrite the stored request tag, keeping any extra
            // stored request keys.
            CompoundTag requestTag = copyForSave(original.m_128469_("Request"), snapshot);
            CompoundTag knownRequest = request.save();
            knownRequest.m_128431_().forEach(key -> requestTag.m_128365_(key,
                    knownRequest.m_128423_(key).m_6426_()));
            tag.m_128365_("Request", requestTag);
            tag.m_128359_("State", state.name());
            if (operationId != null) {
                tag.m_128362_("Operation", operationId);
            }
            tag.m_128359_("Manifest", manifestHash);
            tag.m_128356_("Core", corePosition);
            if (orbPosition != null) {
                tag.m_128356_("Orb", orbPosition);
            } else {
                tag.m_128473_("Orb");
            }
            if (coreEntityId != null) {
                tag.m_128362_("CoreEntity", coreEntityId);
            }
            if (orbEntityId != null) {
                tag.m_128362_("OrbEntity", orbEntityId);
            }
            // Each weak point stores its anchor position and, when bound, its entity id.
            net.minecraft.nbt.ListTag weakPoints = new net.minecraft.nbt.ListTag();
            for (EncounterPrefabNode.Binding point : this.weakPoints) {
                CompoundTag pointTag = new CompoundTag();
                pointTag.m_128356_("Position", point.anchor().m_121878_());
                if (point.entityId() != null) {
                    pointTag.m_128362_("Entity", point.entityId());
                }
                weakPoints.add(pointTag);
            }
            tag.m_128365_("WeakPoints", weakPoints);
            tag.m_128405_("RequiredBlocks", requiredBlocks);
            tag.m_128379_("StructureEstablished", structureEstablished);
            tag.m_128405_("DestroyedNodes", destroyedNodes);
            tag.m_128359_("Reason", reason);
            // Each entry starts from that write's loaded tag, with position, target, proof and
            // conflict overwritten.
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            writes.forEach((position, journal) -> {
                CompoundTag entry = copyForSave(journal.original, snapshot);
                entry.m_128356_("Position", position);
                entry.m_128365_("Target", snapshot ? journal.target.m_6426_() : journal.target);
                entry.m_128359_("Proof", journal.proof.name());
                entry.m_128359_("Conflict", journal.conflict);
                list.add(entry);
            });
            tag.m_128365_("Writes", list);
            return tag;
        }

        /**
         * Rebuilds an Instance from a journal tag, throwing IllegalArgumentException on any shape
         * or range it does not accept.
         */
        public static Instance load(CompoundTag tag) {
            // Versions 1 through 4 are accepted; a missing Version reads as 0 here and is
            // rejected.
            if (tag == null || tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > 4) {
                throw new IllegalArgumentException("Unsupported tower version");
            }
            Instance instance = new Instance(EncounterPrefabRequest.load(tag.m_128469_("Request")));
            // The loaded tag is kept so its unknown keys survive the next save.
            instance.original = tag.m_6426_();
            instance.state = State.valueOf(tag.m_128461_("State"));
            // Before version 4 there was no flag, so only an ACTIVE cast counts as established.
            instance.structureEstablished = tag.m_128451_("Version") >= 4
                    ? tag.m_128471_("StructureEstablished") : instance.state == State.ACTIVE;
            instance.destroyedNodes = tag.m_128451_("DestroyedNodes");
            // destroyedNodes must lie in 0..63, and any nonzero value requires an established
            // structure.
            if (instance.destroyedNodes < 0 || instance.destroyedNodes > 0b111111
                    || instance.destroyedNodes != 0 && !instance.structureEstablished) {
                throw new IllegalArgumentException("Invalid tower structural damage");
            }
            if (tag.m_128403_("Operation")) {
                instance.operationId = tag.m_128342_("Operation");
            }
            instance.manifestHash = tag.m_128461_("Manifest");
            instance.corePosition = tag.m_128454_("Core");
            instance.orbPosition = tag.m_128425_("Orb", 4) ? tag.m_128454_("Orb") : null;
            if (tag.m_128403_("CoreEntity")) {
                instance.coreEntityId = tag.m_128342_("CoreEntity");
            }
            if (tag.m_128403_("OrbEntity")) {
                instance.orbEntityId = tag.m_128342_("OrbEntity");
            }
            // Older versions skip this block and keep the constructor's empty weak point list.
            if (tag.m_128451_("Version") >= 3) {
                if (!tag.m_128425_("WeakPoints", 9)) {
                    throw new IllegalArgumentException("Missing weak points");
                }
                net.minecraft.nbt.ListTag values = tag.m_128437_("WeakPoints", 10);
                // The filtered read returns fewer elements than the raw list when the elements are
                // of another kind, so a size mismatch means a wrong list type.
                if (values.size() != ((net.minecraft.nbt.ListTag) tag.m_128423_("WeakPoints")).size()) {
                    throw new IllegalArgumentException("Invalid weak point list type");
                }
                // At most four weak points, the count recoverConservatively requires for
                // resumption.
                if (values.size() > 4) {
                    throw new IllegalArgumentException("Oversized weak point set");
                }
                List<EncounterPrefabNode.Binding> weakPoints = new ArrayList<>();
                // Anchors must be distinct, and every entity id across core, orb and weak points
                // must be distinct.
                java.util.HashSet<Long> anchors = new java.util.HashSet<>();
                java.util.HashSet<UUID> identities = new java.util.HashSet<>();
                if (instance.coreEntityId != null) {
                    identities.add(instance.coreEntityId);
                }
                // Core and orb sharing one id is rejected.
                if (instance.orbEntityId != null && !identities.add(instance.orbEntityId)) {
                    throw new IllegalArgumentException("Duplicate tower node identity");
                }
                for (int index = 0; index < values.size(); index++) {
                    CompoundTag point = values.m_128728_(index);
                    if (!point.m_128425_("Position", 4) || !anchors.add(point.m_128454_("Position"))) {
                        throw new IllegalArgumentException("Invalid weak point anchor");
                    }
                    UUID entity = point.m_128403_("Entity") ? point.m_128342_("Entity") : null;
                    // An Entity key present but not readable as a UUID, or an id already used by
                    // another node, rejects the tag.
                    if (point.m_128441_("Entity") && entity == null || entity != null && !identities.add(entity)) {
                        throw new IllegalArgumentException("Invalid weak point identity");
                    }
                    weakPoints.add(new EncounterPrefabNode.Binding(BlockPos.m_122022_(point.m_128454_("Position")),
                            entity));
                }
                instance.weakPoints = List.copyOf(weakPoints);
            }
            // Tower size bounded to 0..512 blocks.
            instance.requiredBlocks = tag.m_128451_("RequiredBlocks");
            if (instance.requiredBlocks < 0 || instance.requiredBlocks > 512) {
                throw new IllegalArgumentException("Invalid tower size");
            }
            instance.reason = tag.m_128461_("Reason");
            // At most 512 writes, matching the requiredBlocks bound.
            net.minecraft.nbt.ListTag list = tag.m_128437_("Writes", 10);
            if (list.size() > 512) {
                throw new IllegalArgumentException("Oversized tower journal");
            }
            for (int index = 0; index < list.size(); index++) {
                CompoundTag entry = list.m_128728_(index);
                // Proof.valueOf throws on an unknown name, which recover() turns into an
                // IOException.
                Write write = new Write(entry.m_128469_("Target").m_6426_(), Proof.valueOf(entry.m_128461_("Proof")),
                        entry.m_128461_("Conflict"));
                // Keeps the full entry so save() writes back its unknown keys.
                write.original = entry.m_6426_();
                // Two entries for one position would leave ownership ambiguous, so the tag is
                // rejected.
                if (instance.writes.putIfAbsent(entry.m_128454_("Position"), write) != null) {
                    throw new IllegalArgumentException("Duplicate tower write");
                }
            }
            return instance;
        }
    }

    /**
     * Outcome reported by poll(): PENDING, ACK when durable, CANCELLED when interest was withdrawn
     * or the ticket released, FAILED on a background write failure.
     */
    public enum OwnedSnapshotState {
        PENDING,
        ACK,
        CANCELLED,
        FAILED
    }
    /**
     * physicallyComplete tells whether no physical write for this ticket can still land.
     */
    public record OwnedSnapshotResult(OwnedSnapshotState state,
            boolean physicallyComplete, @Nullable Throwable failure) {}
    /**
     * Owner-thread only facade that freezes cleanup snapshots and submits them to
     * EncounterSnapshotWrites.
     */
    public final class OwnedCleanupWriter implements AutoCloseable {
        /**
         * Cap on drafts plus tickets held at once.
         */
        private static final int MAX_PREPARATIONS = 8;
        /**
         * Budget of 8 MiB for retained draft and backend bytes together.
         */
        private static final long MAX_RETAINED_BYTES = 8L << 20;
        /**
         * Captured when the writer is created; checkOwner compares against it.
         */
        private final Thread ownerThread = Thread.currentThread();
        /**
         * Background writes go through DiskState.writeFrozen, so they share receipts and untrusted
         * marks with synchronous saves.
         */
        private final EncounterSnapshotWrites writes = new EncounterSnapshotWrites(
                disk::writeFrozen);
        /**
         * At most one draft per tower; a new preparation replaces the old one.
         */
        private final Map<UUID, Prepared> drafts = new LinkedHashMap<>();
        private final Set<Ticket> tickets = new java.util.HashSet<>();
        /**
         * Sum of retainedBytes over drafts, counted against MAX_RETAINED_BYTES.
         */
        private long draftBytes;
        private boolean closed;

        private OwnedCleanupWriter() {
        }

        /**
         * Freezes a snapshot marking the selected confirmed writes as INTENT, so the journal
         * records the planned removal before any block is touched; returns null when refused for
         * capacity or an active ticket.
         */
        @Nullable
        public Prepared prepareIntent(Instance instance, ManifestRetractionRecord retraction,
                List<Long> positions) throws IOException {
            checkOwner();
            writes.observeFailure();
            validate(instance, retraction);
            // One to sixteen distinct positions; e.g. [5, 5] fails the duplicate check.
            if (positions.isEmpty() || positions.size() > 16
                    || new java.util.HashSet<>(positions).size() != positions.size()) {
                throw new IOException("Invalid owned cleanup selection");
            }
            // An unreleased ticket for this instance blocks a new intent, keeping one cleanup
            // round per instance.
            if (tickets.stream().anyMatch(ticket -> ticket.prepared.instance == instance && !ticket.released)) {
                return null;
            }
            // Current state; trySubmit later checks the instance still matches it.
            CompoundTag liveBaseline = instance.save();
            List<Long> selected = List.copyOf(positions);
            for (long position : selected) {
                Write write = instance.writes.get(position);
                if (write == null || write.proof != Proof.CONFIRMED) {
                    throw new IOException("Owned cleanup selection is not confirmed");
                }
            }
            // Only the frozen copy changes; e.g. with positions [7] the entry at 7 is written as
            // INTENT while the live Write stays CONFIRMED.
            CompoundTag intent = liveBaseline.m_6426_();
            for (Tag value : intent.m_128437_("Writes", 10)) {
                CompoundTag write = (CompoundTag) value;
                if (selected.contains(write.m_128454_("Position"))) {
                    write.m_128359_("Proof", Proof.INTENT.name());
                }
            }
            return prepare(instance, retraction, selected, liveBaseline, intent, null);
        }

        /**
         * Freezes the state after removal, tied to an intent ticket that is consumed, already ACK,
         * and has no result submitted.
         */
        @Nullable
        public Prepared prepareResult(Instance instance, ManifestRetractionRecord retraction, Ticket intent)
                throws IOException {
            checkOwner();
            writes.observeFailure();
            requireTicket(intent);
            validate(instance, retraction);
            // The intent must belong to this instance and retraction and must not itself be a
            // result ticket.
            if (!intent.consumed || intent.prepared.instance != instance || intent.prepared.intent != null
                    || !intent.prepared.retraction.equals(retraction) || intent.resultSubmitted
                    || writes.poll(intent.backend).state() != EncounterSnapshotWrites.State.ACK) {
                throw new IOException("Owned cleanup result has no consumed durable intent");
            }
            // Each position of the intent must now be REMOVED or INVALID, so the result reflects
            // finished cleanup.
            for (long position : intent.prepared.positions) {
                Write write = instance.writes.get(position);
                if (write == null || write.proof != Proof.REMOVED && write.proof != Proof.INVALID) {
                    throw new IOException("Owned cleanup result is unfinished");
                }
            }
            // The result serves as both baseline and frozen bytes, since nothing is rewritten in
            // it.
            CompoundTag result = instance.save();
            return prepare(instance, retraction, intent.prepared.positions, result, result, intent);
        }

        /**
         * Hands a draft to the backend; returns null when the instance changed since preparation
         * (draft discarded) or the backend refuses (draft kept).
         */
        @Nullable
        public Ticket trySubmit(Prepared prepared) throws IOException {
            checkOwner();
            writes.observeFailure();
            requirePrepared(prepared);
            validate(prepared.instance, prepared.retraction);
            if (!prepared.instance.matchesSaved(prepared.baseline)) {
                discardDraft(prepared);
                return null;
            }
            if (prepared.intent != null && prepared.intent.resultSubmitted) {
                throw new IOException("Owned cleanup result already submitted");
            }
            EncounterSnapshotWrites.Ticket backend = writes.trySubmit(prepared.instance.request.towerId(),
                    prepared.frozen, prepared.retainedBytes);
            if (backend == null) {
                return null;
            }
            // The draft's bytes leave the draft budget here once the backend has accepted the
            // submission.
            drafts.remove(prepared.instance.request.towerId());
            draftBytes -= prepared.retainedBytes;
            prepared.submitted = true;
            Ticket ticket = new Ticket(prepared, backend);
            tickets.add(ticket);
            // Marks the intent so a second result for the same intent is refused.
            if (prepared.intent != null) {
                prepared.intent.resultSubmitted = true;
            }
            return ticket;
        }

        /**
         * Translates the backend state for a ticket into an OwnedSnapshotResult and refreshes
         * counters.
         */
        public OwnedSnapshotResult poll(Ticket ticket) {
            checkOwner();
            if (ticket == null || ticket.owner != this) {
                throw new IllegalArgumentException("Foreign cleanup ticket");
            }
            // A released ticket has no backend state left, so it reports CANCELLED unless the
            // writer has recorded a failure.
            if (ticket.released) {
                try {
                    writes.observeFailure();
                } catch (IOException | RuntimeException | Error failure) {
                    return new OwnedSnapshotResult(OwnedSnapshotState.FAILED, true, failure);
                } finally {
                    synchronizeCounters();
                }
                return new OwnedSnapshotResult(OwnedSnapshotState.CANCELLED, true, null);
            }
            requireTicket(ticket);
            EncounterSnapshotWrites.Result result = writes.poll(ticket.backend);
            synchronizeCounters();
            // physicallyComplete is true only when the backend has no physical writes pending.
            if (result.state() == EncounterSnapshotWrites.State.FAILED) {
                return new OwnedSnapshotResult(OwnedSnapshotState.FAILED,
                        writes.statistics().physicalPending() == 0, result.failure());
            }
            // An interested ticket maps ACK to ACK and anything else to PENDING; a ticket whose
            // interest was withdrawn reports CANCELLED, still with physicallyComplete set from
            // ack.
            boolean ack = result.state() == EncounterSnapshotWrites.State.ACK;
            return new OwnedSnapshotResult(ticket.interested
                    ? ack ? OwnedSnapshotState.ACK : OwnedSnapshotState.PENDING
                    : OwnedSnapshotState.CANCELLED, ack, null);
        }

        /**
         * True when the ticket is still wanted and unconsumed, the instance is still the
         * registered one and STOPPING, the retraction matches, and the instance has not changed
         * since the snapshot's baseline.
         */
        public boolean matchesLive(Ticket ticket, Instance instance,
                ManifestRetractionRecord retraction) throws IOException {
            checkOwner();
            writes.observeFailure();
            requireTicket(ticket);
            return ticket.interested && !ticket.consumed && ticket.prepared.instance == instance
                    && instances.get(instance.request.towerId()) == instance
                    && instance.state == State.STOPPING
                    && ticket.prepared.retraction.equals(retraction)
                    && instance.matchesSaved(ticket.prepared.baseline);
        }

        /**
         * Marks an intent ticket consumed once it matches live state and its write is
         * acknowledged; a result ticket is refused here.
         */
        public boolean consumeIntent(Ticket ticket, Instance instance,
                ManifestRetractionRecord retraction) throws IOException {
            if (!matchesLive(ticket, instance, retraction) || ticket.prepared.intent != null
                    || writes.poll(ticket.backend).state() != EncounterSnapshotWrites.State.ACK) {
                return false;
            }
            ticket.consumed = true;
            return true;
        }

        /**
         * Same as consumeIntent but accepts only result tickets.
         */
        public boolean consumeResult(Ticket ticket, Instance instance,
                ManifestRetractionRecord retraction) throws IOException {
            if (!matchesLive(ticket, instance, retraction) || ticket.prepared.intent == null
                    || writes.poll(ticket.backend).state() != EncounterSnapshotWrites.State.ACK) {
                return false;
            }
            ticket.consumed = true;
            return true;
        }

        /**
         * Releases the ticket's backend slot, removes it and retires its preparation.
         */
        public void release(Ticket ticket) {
            checkOwner();
            requireTicket(ticket);
            // While the writer is open, an intent still referenced by a draft or submitted result
            // cannot be released.
            if (!closed && (drafts.values().stream().anyMatch(prepared -> prepared.intent == ticket)
                    || tickets.stream().anyMatch(candidate -> candidate.prepared.intent == ticket))) {
                throw new IllegalStateException("Cleanup intent still owns an unpublished result");
            }
            writes.release(ticket.backend);
            ticket.released = true;
            tickets.remove(ticket);
            ticket.prepared.retire();
        }

        /**
         * Rethrows a recorded background failure, refreshing counters either way.
         */
        public void observeFailure() throws IOException {
            checkOwner();
            try {
                writes.observeFailure();
            } finally {
                synchronizeCounters();
            }
        }

        /**
         * Discards the tower's draft and withdraws interest in its unconsumed intent tickets, then
         * waits for pending writes, so a synchronous save cannot be overtaken by an older frozen
         * snapshot.
         */
        private void synchronousBarrier(UUID towerId) throws IOException {
            checkOwner();
            Prepared draft = drafts.get(towerId);
            if (draft != null) {
                discardDraft(draft);
            }
            // Result tickets keep their interest, since they already carry the post-removal state.
            for (Ticket ticket : tickets) {
                if (!ticket.consumed && ticket.prepared.intent == null
                        && ticket.prepared.instance.request.towerId().equals(towerId)) {
                    ticket.interested = false;
                }
            }
            try {
                writes.drain();
            } finally {
                synchronizeCounters();
            }
        }

        /**
         * Marks the writer closed so validate refuses new work, drops drafts, withdraws interest
         * in every ticket, then closes the backend.
         */
        @Override
        public void close() throws IOException {
            checkOwner();
            closed = true;
            discardDrafts();
            for (Ticket ticket : tickets) {
                ticket.interested = false;
            }
            try {
                writes.close();
            } finally {
                synchronizeCounters();
            }
        }

        /**
         * Requires closed and terminated, so releasing tickets cannot race a write still in
         * progress.
         */
        private void discardClosedTickets() {
            checkOwner();
            if (!closed || !writes.statistics().terminated()) {
                throw new IllegalStateException("Cleanup owner is not closed");
            }
            // Iterates a copy because release() removes from tickets.
            for (Ticket ticket : List.copyOf(tickets)) {
                release(ticket);
            }
        }

        /**
         * Shared tail of prepareIntent and prepareResult: replaces the tower's draft, enforces
         * count and byte budgets, and serializes frozenTag into bytes.
         */
        @Nullable
        private Prepared prepare(Instance instance, ManifestRetractionRecord retraction,
                List<Long> positions, CompoundTag baseline, CompoundTag frozenTag, @Nullable Ticket intent)
                throws IOException {
            UUID towerId = instance.request.towerId();
            // The old draft is discarded before the capacity check, so replacing a draft never
            // fails for lack of a slot it already held.
            Prepared existing = drafts.get(towerId);
            if (existing != null) {
                discardDraft(existing);
            }
            if (drafts.size() + tickets.size() >= MAX_PREPARATIONS) {
                return null;
            }
            byte[] frozen;
            try {
                // Serialization is capped by BoundedOutput; a snapshot over the cap yields null
                // instead of an exception.
                BoundedOutput output = new BoundedOutput();
                try (DataOutputStream stream = new DataOutputStream(output)) {
                    NbtIo.m_128941_(frozenTag, stream);
                }
                frozen = output.toByteArray();
            } catch (SnapshotTooLarge rejected) {
                return null;
            }
            // Estimate of memory held: three times the frozen bytes plus the baseline's m_263179_
            // value, floored at zero; e.g. 1000 frozen bytes and 5000 gives 8000.
            long retainedBytes = 3L * frozen.length + Math.max(0L, baseline.m_263179_());
            // Written as a subtraction from the cap so the sum is never formed; e.g. with 7 MiB
            // already in drafts and backend, up to 1 MiB more fits.
            if (retainedBytes > MAX_RETAINED_BYTES - draftBytes - writes.statistics().bytes()) {
                return null;
            }
            Prepared prepared = new Prepared(instance, retraction, positions, baseline, frozen,
                    retainedBytes, intent);
            drafts.put(towerId, prepared);
            draftBytes += retainedBytes;
            return prepared;
        }

        /**
         * Accepts only a registered STOPPING instance whose operation, owner, blueprint, dimension
         * and retraction id match an applying top-down owned retraction.
         */
        private void validate(Instance instance, ManifestRetractionRecord retraction) throws IOException {
            if (closed || instance == null || retraction == null
                    || instances.get(instance.request.towerId()) != instance
                    || instance.state != State.STOPPING || instance.operationId == null
                    || !instance.operationId.equals(retraction.deploymentOperationId())
                    || !instance.request.ownerId().equals(retraction.actorId())
                    || !instance.request.blueprintId().equals(retraction.blueprintId())
                    || !instance.request.dimension().equals(retraction.dimension())
                    || !EncounterPrefabRequest.retractionId(instance.request.towerId())
                    .equals(retraction.retractionId())
                    || retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                    || retraction.phase() != ManifestRetractionPhase.APPLYING) {
                throw new IOException("Owned cleanup snapshot identity rejected");
            }
        }

        /**
         * The preparation must belong to this writer, be live and unsubmitted, and still be the
         * current draft for its tower.
         */
        private void requirePrepared(Prepared prepared) {
            if (prepared == null || prepared.owner != this || prepared.retired
                    || prepared.submitted || drafts.get(prepared.instance.request.towerId()) != prepared) {
                throw new IllegalArgumentException("Unknown cleanup preparation");
            }
        }

        /**
         * A released or unknown ticket is rejected, which also rejects tickets from a writer
         * replaced by recover() or clear().
         */
        private void requireTicket(Ticket ticket) {
            if (ticket == null || ticket.owner != this || ticket.released || !tickets.contains(ticket)) {
                throw new IllegalArgumentException("Unknown cleanup ticket");
            }
        }

        /**
         * Returns the draft's bytes to the budget and retires it so later use fails
         * requirePrepared.
         */
        private void discardDraft(Prepared prepared) {
            drafts.remove(prepared.instance.request.towerId());
            draftBytes -= prepared.retainedBytes;
            prepared.retire();
        }

        private void discardDrafts() {
            for (Prepared prepared : List.copyOf(drafts.values())) {
                discardDraft(prepared);
            }
        }

        /**
         * Fails both on another thread and after this writer has been replaced in the journal.
         */
        private void checkOwner() {
            if (cleanupWriter != this || Thread.currentThread() != ownerThread) {
                throw new IllegalStateException("Owned cleanup facade is owner-thread only");
            }
        }

        /**
         * A frozen snapshot with the baseline it was taken against; retire() clears its
         * references.
         */
        public final class Prepared {
            private final OwnedCleanupWriter owner = OwnedCleanupWriter.this;
            private Instance instance;
            private final ManifestRetractionRecord retraction;
            private final List<Long> positions;
            private CompoundTag baseline;
            private byte[] frozen;
            private final long retainedBytes;
            @Nullable
            private final Ticket intent;
            private boolean submitted;
            private boolean retired;

            private Prepared(Instance instance, ManifestRetractionRecord retraction, List<Long> positions,
                    CompoundTag baseline, byte[] frozen, long retainedBytes, @Nullable Ticket intent) {
                this.instance = instance;
                this.retraction = retraction;
                this.positions = positions;
                this.baseline = baseline;
                this.frozen = frozen;
                this.retainedBytes = retainedBytes;
                this.intent = intent;
            }

            /**
             * Drops instance, baseline and bytes so a retired preparation holds no memory.
             */
            private void retire() {
                retired = true;
                instance = null;
                baseline = null;
                frozen = null;
            }
        }

        /**
         * interested is cleared when a barrier or close withdraws it; consumed marks a step acted
         * on; resultSubmitted guards an intent from a second result; released ends the ticket.
         */
        public final class Ticket {
            private final OwnedCleanupWriter owner = OwnedCleanupWriter.this;
            private final Prepared prepared;
            private final EncounterSnapshotWrites.Ticket backend;
            private boolean interested = true;
            private boolean consumed;
            private boolean resultSubmitted;
            private boolean released;

            private Ticket(Prepared prepared, EncounterSnapshotWrites.Ticket backend) {
                this.prepared = prepared;
                this.backend = backend;
            }
        }
    }

    /**
     * Thrown by BoundedOutput to abort serialization; prepare() catches it and returns null.
     */
    private static final class SnapshotTooLarge extends RuntimeException {
    }

    /**
     * Byte buffer capped at 1048576 bytes, 1 MiB.
     */
    private static final class BoundedOutput extends ByteArrayOutputStream {
        @Override
        public synchronized void write(int value) {
            // A single byte fails once 1048576 bytes are already held.
            if (count >= 1048576) {
                throw new SnapshotTooLarge();
            }
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] value, int offset, int length) {
            Objects.checkFromIndexSize(offset, length, value.length);
            // Written as count > cap - length so the check cannot overflow; e.g. with 1048000
            // held, a 600-byte write fails.
            if (count > 1048576 - length) {
                throw new SnapshotTooLarge();
            }
            super.write(value, offset, length);
        }
    }

    /**
     * File-level writer used both by synchronous saves and by background snapshot writes.
     */
    private static final class DiskState {
        private final Path directory;
        /**
         * Concurrent collections, since the background writer and the owner thread both reach
         * them.
         */
        private final Map<UUID, SaveReceipt> saveReceipts = new ConcurrentHashMap<>();
        private final Set<UUID> untrustedDestinations = ConcurrentHashMap.newKeySet();
        /**
         * Volatile so the owner thread reads counts updated by background writes.
         */
        private volatile long atomicWriteCount;
        private volatile long unchangedSaveCount;
        private volatile long validatedBytes;

        private DiskState(Path directory) {
            this.directory = directory;
        }

        /**
         * Decodes the frozen bytes back into a tag and rejects trailing data before saving, so
         * only one complete tag is written.
         */
        private void writeFrozen(UUID towerId, byte[] frozen) throws IOException {
            try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(frozen))) {
                CompoundTag tag = NbtIo.m_128928_(stream);
                if (tag == null || stream.read() != -1) {
                    throw new IOException("Invalid frozen encounter snapshot");
                }
                save(towerId, tag);
            }
        }

        /**
         * Writes one tower file when the tag differs from the receipt, after checking the file on
         * disk is still the one this writer produced.
         */
        private void save(UUID towerId, CompoundTag tag) throws IOException {
            Path path = directory.resolve(towerId + ".nbt");
            try {
                ImportCancellation.check();
                // A destination once marked untrusted stays blocked until recovery clears the set.
                if (untrustedDestinations.contains(towerId)) {
                    throw new IOException("Encounter journal destination requires recovery: " + path);
                }
                rejectSymbolicLink(path, towerId);
                SaveReceipt receipt = saveReceipts.get(towerId);
                // With a receipt, current file bytes must equal the recorded bytes; any other
                // content marks the tower untrusted.
                if (receipt != null) {
                    byte[] saved;
                    try {
                        saved = readReceiptFile(path, towerId);
                    } catch (NoSuchFileException missing) {
                        saved = null;
                    }
                    if (saved != null && !Arrays.equals(saved, receipt.bytes())) {
                        untrustedDestinations.add(towerId);
                        throw new IOException("Encounter journal changed outside this writer; retained: " + path);
                    }
                    // Nothing is written when the file is intact and the tag is equal; the call
                    // counts as an unchanged save.
                    if (saved != null && tag.equals(receipt.tag())) {
                        unchangedSaveCount++;
                        return;
                    }
                }
                // Removed before writing, so a failed write leaves no receipt pointing at old
                // bytes.
                saveReceipts.remove(towerId);
                AtomicNbtFiles.writeCompressed(path, tag);
                atomicWriteCount++;
                // STOPPED files get no receipt, so later saves for that tower always rewrite
                // without the outside-change check.
                if (!tag.m_128461_("State").equals(State.STOPPED.name())) {
                    // Reads the written file back and decodes it, so the receipt records the
                    // verified bytes.
                    byte[] saved = readReceiptFile(path, towerId);
                    verifySavedContent(towerId, path, tag, saved);
                    saveReceipts.put(towerId, new SaveReceipt(tag, saved));
                }
            } catch (IOException | RuntimeException exception) {
                saveReceipts.remove(towerId);
                throw exception;
            }
        }

        /**
         * Reads the current file without following links, signalling absence with
         * NoSuchFileException so callers can tell it from other failures.
         */
        private byte[] readReceiptFile(Path path, UUID towerId) throws IOException {
            rejectSymbolicLink(path, towerId);
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                // A path that exists but is not a regular file, such as a directory, is an error
                // rather than absence.
                if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw new NoSuchFileException(path.toString());
                }
                throw new IOException("Encounter journal destination is not a readable regular file: " + path);
            }
            // Open without following a symbolic link at the target.
            try (InputStream input = ImportCancellation.input(Files.newInputStream(path,
                    LinkOption.NOFOLLOW_LINKS))) {
                byte[] bytes = input.readAllBytes();
                // Counts every byte read back, whether for receipt checks or verification.
                validatedBytes += bytes.length;
                ImportCancellation.check();
                return bytes;
            }
        }

        /**
         * A link at the destination marks the tower untrusted, blocking further saves until
         * recovery.
         */
        private void rejectSymbolicLink(Path path, UUID towerId) throws IOException {
            if (Files.isSymbolicLink(path)) {
                untrustedDestinations.add(towerId);
                throw new IOException("Encounter journal symbolic link retained: " + path);
            }
        }

        /**
         * Decodes the bytes just read back and requires them to equal the tag written; a mismatch
         * or decode failure marks the tower untrusted, while a CancellationException passes
         * through without that mark.
         */
        private void verifySavedContent(UUID towerId, Path path, CompoundTag tag, byte[] saved) throws IOException {
            try (InputStream input = ImportCancellation.input(new ByteArrayInputStream(saved))) {
                CompoundTag verified = NbtIo.m_128939_(input);
                if (!tag.equals(verified)) {
                    throw new IOException("Encounter journal successful output changed; retained: " + path);
                }
                ImportCancellation.check();
            } catch (CancellationException cancellation) {
                throw cancellation;
            } catch (IOException | RuntimeException exception) {
                untrustedDestinations.add(towerId);
                throw exception;
            }
        }
    }
}
