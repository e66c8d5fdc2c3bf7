/*
 * Stores the records of an operation's chunk tasks, one NBT file per task index, encoded through
 * ChunkTaskCodec. save writes the file and updates the cached copy when the operation is cached.
 * load reads one task, from cache or from disk with an identity check. loadOperation reads every
 * file of an operation once, validates them and caches the result until releaseOperation. Every
 * public method synchronizes on the store.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;

public final class ChunkTaskStore {
    private final Path directory;
    /**
     * Holds each operation loaded by loadOperation, keyed by task index, until releaseOperation;
     * cachedOperationCount reports how many are held.
     */
    private final Map<UUID, Map<Integer, ChunkTaskRecord>> operationCache = new LinkedHashMap<>();

    public ChunkTaskStore(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static ChunkTaskStore inWorld(Path worldRoot) {
        return new ChunkTaskStore(worldRoot.resolve("data/goeticlegacy/prefab/chunk_tasks"));
    }

    public synchronized void save(ChunkTaskRecord task) throws IOException {
        AtomicNbtFiles.writeCompressed(path(task.operationId(), task.taskIndex()), ChunkTaskCodec.write(task));
        var cached = operationCache.get(task.operationId());
        if (cached != null)
            cached.put(task.taskIndex(), task);
    }

    public synchronized ChunkTaskRecord load(UUID operationId, int taskIndex) throws IOException {
        var cached = operationCache.get(operationId);
        if (cached != null)
            return cached.get(taskIndex);

        // Uncached single reads are never added to the cache.
        var path = path(operationId, taskIndex);
        if (!Files.exists(path))
            return null;
        var tag = NbtIo.m_128937_(path.toFile());
        if (tag == null)
            throw new IOException("empty chunk task: " + path);
        var task = ChunkTaskCodec.read(tag);
        if (!task.operationId().equals(operationId) || task.taskIndex() != taskIndex)
            throw new IOException("chunk task identity mismatch: " + path);
        return task;
    }

    public synchronized List<ChunkTaskRecord> loadOperation(UUID operationId) throws IOException {
        var cached = operationCache.get(operationId);
        if (cached != null)
            return List.copyOf(cached.values());
        // A missing directory returns an empty list without caching anything.
        if (!Files.exists(directory))
            return List.of();
        var prefix = operationId + "-";
        List<Path> paths;
        try (var files = Files.list(directory)) {
            paths = files
                .filter(path -> path.getFileName().toString().startsWith(prefix))
                .filter(path -> path.getFileName().toString().endsWith(".nbt"))
                .sorted()
                .toList();
        }
        var result = new ArrayList<ChunkTaskRecord>(paths.size());
        for (var path : paths) {
            var tag = NbtIo.m_128937_(path.toFile());
            if (tag == null)
                throw new IOException("empty chunk task: " + path);
            var task = ChunkTaskCodec.read(tag);
            if (!task.operationId().equals(operationId))
                throw new IOException("operation mismatch: " + path);
            result.add(task);
        }
        // Sorting by file name is lexical, so the list is sorted again numerically by task index
        // before indexing.
        result.sort(Comparator.comparingInt(ChunkTaskRecord::taskIndex));
        var indexed = new LinkedHashMap<Integer, ChunkTaskRecord>(result.size());
        for (var task : result) {
            var previous = indexed.put(task.taskIndex(), task);
            // Two files carrying the same task index abort the load, and nothing is cached for the
            // operation.
            if (previous != null)
                throw new IOException("duplicate chunk task index "
                    + task.taskIndex() + " for " + operationId);
        }
        operationCache.put(operationId, indexed);
        return List.copyOf(indexed.values());
    }

    public synchronized void releaseOperation(UUID operationId) {
        operationCache.remove(operationId);
    }

    public synchronized int cachedOperationCount() {
        return operationCache.size();
    }

    private Path path(UUID operationId, int taskIndex) {
        // Negative indexes are refused, and others are zero-padded to six digits, so task 7
        // becomes "<operationId>-000007.nbt".
        if (taskIndex < 0)
            throw new IllegalArgumentException("negative taskIndex");
        return directory.resolve(operationId + "-" + String.format("%06d", taskIndex) + ".nbt");
    }
}
