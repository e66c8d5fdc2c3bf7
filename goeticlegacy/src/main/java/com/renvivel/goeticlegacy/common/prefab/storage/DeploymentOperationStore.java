/*
 * Keeps one deployment operation record per NBT file, named by operation id, and mirrors the
 * records in memory by key and by id. It also keeps derived views: active (non-terminal), runnable
 * (active and not excluded), pending (terminal, awaiting acknowledgement) and retirement
 * (candidates or RETIRING records). Each change is written to disk first and then passed through
 * publish, which recomputes every view from the record's phase. recover rebuilds all indexes from
 * disk. Retirement takes two steps: retire persists RETIRING, then removeRetired deletes the file
 * and drops the record from every view.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class DeploymentOperationStore {
    private final Path directory;
    private final Map<String, DeploymentOperationRecord> byKey = new LinkedHashMap<>();
    private final Map<UUID, DeploymentOperationRecord> byId = new LinkedHashMap<>();
    /**
     * Holds only records whose phase is not terminal, keyed by operation id.
     */
    private final Map<UUID, DeploymentOperationRecord> active = new LinkedHashMap<>();
    /**
     * Ids marked not runnable; kept only in memory, so they survive a record's phase changes but
     * recover clears them.
     */
    private final Set<UUID> excluded = new HashSet<>();
    /**
     * publish and setRunnable keep this equal to active minus excluded.
     */
    private final Map<UUID, DeploymentOperationRecord> runnable = new LinkedHashMap<>();

    public DeploymentOperationStore(Path directory) {
        // Normalising to an absolute path makes path(id) equal to the paths Files.list yields,
        // which recover compares with equals.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static DeploymentOperationStore inWorld(Path worldRoot) {
        return new DeploymentOperationStore(worldRoot.resolve("data/goeticlegacy/prefab/operations"));
    }

    public synchronized void recover() throws IOException {
        // Everything is parsed into a local map first, so any IOException leaves the current
        // indexes untouched; only a complete read clears and republishes.
        Map<String, DeploymentOperationRecord> recovered = new LinkedHashMap<>();
        if (Files.exists(directory)) {
            try (Stream<Path> paths = Files.list(directory)) {
                for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".nbt")).sorted().toList()) {
                    CompoundTag root = NbtIo.m_128937_(path.toFile());
                    if (root == null) throw new IOException("empty operation: " + path);
                    DeploymentOperationRecord record = DeploymentOperationCodec.read(root);
                    // Each file must be named after the id it contains, which also makes ids
                    // unique because file names are.
                    if (!path.equals(path(record.operationId())))
                        throw new IOException("operation identity mismatch: " + path);
                    // A second file with the same operation key fails the whole recovery rather
                    // than one being chosen.
                    DeploymentOperationRecord previous = recovered.putIfAbsent(record.operationKey(), record);
                    if (previous != null)
                        throw new IOException("duplicate operation key: " + record.operationKey());
                }
            }
        }
        byKey.clear();
        byId.clear();
        active.clear();
        pending.clear();
        runnable.clear();
        excluded.clear();
        retirement.clear();
        // Files are published in sorted file-name order, which fixes the iteration order of every
        // view after a restart.
        for (DeploymentOperationRecord record : recovered.values()) publish(record);
    }

    public synchronized BeginResult beginOrGet(DeploymentOperationRecord proposed) throws IOException {
        // A known key returns the stored record even if proposed differs in other fields;
        // started=false tells the caller it created nothing.
        DeploymentOperationRecord existing = byKey.get(proposed.operationKey());
        if (existing != null) return new BeginResult(false, existing);
        if (byId.containsKey(proposed.operationId()))
            throw new IOException("duplicate operation id: " + proposed.operationId());
        // Written before publish, so a failed write leaves memory without the record and the call
        // can be retried.
        AtomicNbtFiles.writeCompressed(path(proposed.operationId()), DeploymentOperationCodec.write(proposed));
        publish(proposed);
        return new BeginResult(true, proposed);
    }

    public synchronized DeploymentOperationRecord updatePhase(
            UUID operationId,
            DeploymentOperationPhase expected,
            DeploymentOperationPhase next) throws IOException {
        DeploymentOperationRecord current = require(operationId);
        // Already being at next counts as success without a write; e.g. current COMPLETED and next
        // COMPLETED returns current whatever expected is.
        if (current.phase() == next) return current;
        // Otherwise this is a compare-and-set: the stored phase must equal expected, or nothing is
        // written; no terminal check is made here.
        if (current.phase() != expected)
            throw new IllegalStateException("operation phase changed: " + current.phase() + " != " + expected);
        DeploymentOperationRecord updated = current.withPhase(next);
        AtomicNbtFiles.writeCompressed(path(operationId), DeploymentOperationCodec.write(updated));
        publish(updated);
        return updated;
    }

    public synchronized DeploymentOperationRecord updatePhase(UUID operationId, DeploymentOperationPhase next)
            throws IOException {
        DeploymentOperationRecord current = require(operationId);
        if (current.phase() == next) return current;
        // Any current phase may change except a terminal one, which can only be repeated by the
        // line above, never left.
        if (current.phase().terminal())
            throw new IllegalStateException("operation is terminal: " + current.phase());
        DeploymentOperationRecord updated = current.withPhase(next);
        AtomicNbtFiles.writeCompressed(path(operationId), DeploymentOperationCodec.write(updated));
        publish(updated);
        return updated;
    }

    @Nullable public synchronized DeploymentOperationRecord getByKey(String key) {
        return byKey.get(key);
    }

    @Nullable public synchronized DeploymentOperationRecord getById(UUID operationId) {
        return byId.get(operationId);
    }

    public synchronized List<DeploymentOperationRecord> active() {
        return List.copyOf(active.values());
    }

    public synchronized List<DeploymentOperationRecord> runnable() {
        return List.copyOf(runnable.values());
    }

    public synchronized void setRunnable(UUID operationId, boolean isRunnable) {
        // The exclusion is recorded even for unknown ids, so a record published later under that
        // id starts outside runnable.
        if (isRunnable) excluded.remove(operationId); else excluded.add(operationId);
        DeploymentOperationRecord record = active.get(operationId);
        // Only active records become runnable; for a terminal or unknown id, true just clears the
        // exclusion.
        if (isRunnable && record != null) runnable.put(operationId, record); else runnable.remove(operationId);
    }

    /**
     * Terminal, non-RETIRING records that have not been acknowledged yet.
     */
    private final Map<UUID, DeploymentOperationRecord> pending = new LinkedHashMap<>();
    public synchronized List<DeploymentOperationRecord> pending() { return List.copyOf(pending.values()); }
    public synchronized List<DeploymentOperationRecord> pendingBatch(int maximum) {
        if (maximum < 1) throw new IllegalArgumentException("pending batch limit");
        ArrayList<DeploymentOperationRecord> batch =
                new ArrayList<>(Math.min(maximum, pending.size()));
        var iterator = pending.values().iterator();
        while (iterator.hasNext() && batch.size() < maximum) {
            batch.add(iterator.next());
            iterator.remove();
        }
        // Taken entries are re-put at the end, rotating rather than removing: with A, B, C and
        // maximum 2 this returns A, B and leaves C, A, B, so the next call starts at C; only
        // acknowledge removes entries.
        for (DeploymentOperationRecord record : batch) pending.put(record.operationId(), record);
        return List.copyOf(batch);
    }
    public synchronized void acknowledge(DeploymentOperationRecord record) {
        // The two-argument remove matches only while the stored record still equals the one handed
        // out, so acknowledging a since-republished record does nothing; qualifying records then
        // queue for retirement.
        if (pending.remove(record.operationId(), record) && retirementCandidate(record)) retirement.put(record.operationId(), record);
    }
    /**
     * Retirement candidates plus RETIRING records awaiting removal; publish drops an entry on
     * every republish and re-adds it only for RETIRING.
     */
    private final Map<UUID, DeploymentOperationRecord> retirement = new LinkedHashMap<>();

    public synchronized List<DeploymentOperationRecord> retirementBatch(int maximum) {
        // Same rotation as pendingBatch without a limit check: 0 gives an empty list, a negative
        // maximum makes the ArrayList constructor throw IllegalArgumentException, and this
        // ArrayList itself is returned.
        ArrayList<DeploymentOperationRecord> batch = new ArrayList<>(Math.min(maximum, retirement.size()));
        Iterator<DeploymentOperationRecord> iterator = retirement.values().iterator();
        while (iterator.hasNext() && batch.size() < maximum) {
            batch.add(iterator.next());
            iterator.remove();
        }
        for (DeploymentOperationRecord record : batch) {
            retirement.put(record.operationId(), record);
        }
        return batch;
    }

    private static boolean retirementCandidate(DeploymentOperationRecord record) {
        // Requires contract version 1, full-box protection, not one-use, and one of four finished
        // phases; RETIRING is not among them.
        return record.lifecycleContractVersion() == 1 && record.blockPlacementPolicy().requiresFullBoxProtection()
                && !record.consumeOneUse() && (record.phase() == DeploymentOperationPhase.COMPLETED
                || record.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS
                || record.phase() == DeploymentOperationPhase.ABANDONED
                || record.phase() == DeploymentOperationPhase.ABORTED);
    }

    public synchronized DeploymentOperationRecord retire(DeploymentOperationRecord expected) throws IOException {
        DeploymentOperationRecord current = require(expected.operationId());
        // The caller must pass exactly the current record, such as one from retirementBatch; any
        // change since, a non-terminal phase, or an already RETIRING record fails.
        if (!current.equals(expected) || !current.phase().terminal() || current.phase() == DeploymentOperationPhase.RETIRING)
            throw new IOException("operation changed before retirement");
        DeploymentOperationRecord retiring = current.withPhase(DeploymentOperationPhase.RETIRING);
        AtomicNbtFiles.writeCompressed(path(current.operationId()), DeploymentOperationCodec.write(retiring));
        publish(retiring);
        return retiring;
    }

    public synchronized void removeRetired(DeploymentOperationRecord expected) throws IOException {
        DeploymentOperationRecord current = require(expected.operationId());
        if (!current.equals(expected) || current.phase() != DeploymentOperationPhase.RETIRING)
            throw new IOException("operation is not retiring");
        // The file goes first, so if deletion throws the record stays indexed and removal can be
        // retried.
        Files.deleteIfExists(path(current.operationId()));
        retirement.remove(current.operationId());
        byKey.remove(current.operationKey(), current);
        byId.remove(current.operationId(), current);
        active.remove(current.operationId(), current);
        pending.remove(current.operationId(), current);
        runnable.remove(current.operationId());
        excluded.remove(current.operationId());
    }

    private DeploymentOperationRecord require(UUID operationId) {
        DeploymentOperationRecord record = byId.get(operationId);
        if (record == null) throw new IllegalArgumentException("unknown operation: " + operationId);
        return record;
    }

    private void publish(DeploymentOperationRecord record) {
        // Clearing retirement on every publish ends candidacy after any phase change until the
        // record is acknowledged again.
        retirement.remove(record.operationId());
        byKey.put(record.operationKey(), record);
        byId.put(record.operationId(), record);
        if (record.phase().terminal() || excluded.contains(record.operationId())) runnable.remove(record.operationId()); else runnable.put(record.operationId(), record);
        if (record.phase().terminal()) {
            // Within the terminal branch, a RETIRING record skips pending and goes straight to
            // retirement for removeRetired; other terminal phases wait in pending for acknowledge.
            if (record.phase() == DeploymentOperationPhase.RETIRING) {
                pending.remove(record.operationId());
                retirement.put(record.operationId(), record);
            } else {
                pending.put(record.operationId(), record);
            }
            active.remove(record.operationId());
        }
        else {
            pending.remove(record.operationId());
            active.put(record.operationId(), record);
        }
    }

    public synchronized List<DeploymentOperationRecord> all() {
        // In byKey insertion order; a key keeps its first position when its record is replaced.
        return List.copyOf(byKey.values());
    }
    private Path path(UUID operationId) {
        return directory.resolve(operationId + ".nbt");
    }

    public record BeginResult(boolean started, DeploymentOperationRecord operation) {}
}
