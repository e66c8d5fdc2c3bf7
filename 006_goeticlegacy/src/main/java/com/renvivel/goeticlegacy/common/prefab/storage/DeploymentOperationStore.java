/*
 * Keeps deployment operation records in memory, keyed by operation key in insertion order, and on
 * disk as one compressed NBT file per operation id. recover rebuilds the map from the directory;
 * until it runs, lookups see only records begun on this instance. beginOrGet and both updatePhase
 * methods write the file before they change the map, so a failed write leaves memory as it was.
 * Every public method except inWorld is synchronized on the store, so these read-write steps never
 * interleave.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class DeploymentOperationStore {
    private final Path directory;
    /**
     * Keyed by operation key, not by id, so lookups by id in updatePhase scan every value.
     */
    private final Map<String, DeploymentOperationRecord> byKey = new LinkedHashMap<>();

    public DeploymentOperationStore(Path directory) {
        // Normalizing here lets the identity check in recover compare listed paths with path(id)
        // in the same form.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static DeploymentOperationStore inWorld(Path root) {
        return new DeploymentOperationStore(root.resolve("data/goeticlegacy/prefab/operations"));
    }

    public synchronized void recover() throws IOException {
        // Clearing first makes recover a full replace; if it throws partway, the map keeps only
        // the files read before the failure.
        byKey.clear();
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            // Only .nbt files are read, in sorted file-name order, so recovery order does not
            // depend on the listing order.
            for (Path path : stream.filter(p -> p.getFileName().toString().endsWith(".nbt")).sorted().toList()) {
                CompoundTag tag = NbtIo.m_128937_(path.toFile());
                if (tag == null) {
                    throw new IOException("empty operation: " + path);
                }
                DeploymentOperationRecord record = DeploymentOperationCodec.read(tag);
                // The file name must match the id stored inside, so a record with id A found in a
                // file named B.nbt aborts recovery.
                if (!path.equals(path(record.operationId()))) {
                    throw new IOException("operation identity mismatch: " + path);
                }
                // Two files sharing one operation key abort recovery instead of keeping either
                // record.
                DeploymentOperationRecord duplicate = byKey.putIfAbsent(record.operationKey(), record);
                if (duplicate != null) {
                    throw new IOException("duplicate operation key: " + record.operationKey());
                }
            }
        }
    }

    public synchronized BeginResult beginOrGet(DeploymentOperationRecord proposed) throws IOException {
        // An existing key returns the stored record with started false; the proposed record is
        // dropped and nothing is written, even when it differs.
        DeploymentOperationRecord existing = byKey.get(proposed.operationKey());
        if (existing != null) {
            return new BeginResult(false, existing);
        }
        AtomicNbtFiles.writeCompressed(path(proposed.operationId()), DeploymentOperationCodec.write(proposed));
        byKey.put(proposed.operationKey(), proposed);
        return new BeginResult(true, proposed);
    }

    /**
     * Compare-and-set transition: it succeeds only from the expected phase, with the file
     * rewritten before the map is updated.
     */
    public synchronized DeploymentOperationRecord updatePhase(
        UUID operationId,
        DeploymentOperationPhase expected,
        DeploymentOperationPhase next
    ) throws IOException {
        DeploymentOperationRecord current = byKey.values().stream()
            .filter(value -> value.operationId().equals(operationId)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown operation: " + operationId));
        // Already being at next returns with no write, so a repeated call succeeds even when
        // expected no longer matches.
        if (current.phase() == next) {
            return current;
        }
        if (current.phase() != expected) {
            throw new IllegalStateException("operation phase changed: " + current.phase() + " != " + expected);
        }
        DeploymentOperationRecord updated = current.withPhase(next);
        AtomicNbtFiles.writeCompressed(path(operationId), DeploymentOperationCodec.write(updated));
        byKey.put(updated.operationKey(), updated);
        return updated;
    }

    /**
     * Unconditional transition: any phase may follow, except that a terminal record cannot leave
     * its phase.
     */
    public synchronized DeploymentOperationRecord updatePhase(UUID operationId, DeploymentOperationPhase next)
        throws IOException {
        DeploymentOperationRecord current = byKey.values().stream()
            .filter(value -> value.operationId().equals(operationId)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown operation: " + operationId));
        if (current.phase() == next) {
            return current;
        }
        // This runs after the equality check, so setting a terminal record to its own phase still
        // returns normally.
        if (current.phase().terminal()) {
            throw new IllegalStateException("operation is terminal: " + current.phase());
        }
        DeploymentOperationRecord updated = current.withPhase(next);
        AtomicNbtFiles.writeCompressed(path(operationId), DeploymentOperationCodec.write(updated));
        byKey.put(updated.operationKey(), updated);
        return updated;
    }

    @Nullable
    public synchronized DeploymentOperationRecord getByKey(String key) {
        return byKey.get(key);
    }

    public synchronized List<DeploymentOperationRecord> all() {
        // Snapshot copy; later updates do not show in the returned list.
        return List.copyOf(byKey.values());
    }

    private Path path(UUID id) {
        return directory.resolve(id + ".nbt");
    }

    /**
     * started is true only when this call wrote a new record.
     */
    public record BeginResult(boolean started, DeploymentOperationRecord operation) {
    }
}
