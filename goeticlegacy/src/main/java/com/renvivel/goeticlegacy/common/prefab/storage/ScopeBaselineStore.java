/*
 * Keeps a durable record of each task's slice of a scope box, one per operation and task index.
 * Each record holds the chunk, the bounds, the total position count, a cursor and a list of part
 * blobs. prepare creates missing records, checks that existing ones still describe the same slice,
 * and fills the in-memory cache for the operation. save writes through to both disk and cache,
 * while load and loadOperation prefer the cache and fall back to files. Every public method is
 * synchronized, so the cache is touched only under this object's lock.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskRecord;
import com.renvivel.goeticlegacy.common.prefab.job.ScopeBaselineRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Durable per-task baselines of scope operations, cached per operation.
 */
public final class ScopeBaselineStore {
    private static final int VERSION = 1;
    private final Path directory;
    /**
     * Maps operation id to task index to record; an operation has an entry only after prepare or
     * loadOperation, until releaseOperation drops it.
     */
    private final Map<UUID, Map<Integer, ScopeBaselineRecord>> cache = new LinkedHashMap<>();

    public ScopeBaselineStore(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static ScopeBaselineStore inWorld(Path worldRoot) {
        return new ScopeBaselineStore(worldRoot.resolve("data/goeticlegacy/prefab/scope_baselines"));
    }

    public synchronized void prepare(
            UUID operationId,
            List<ChunkTaskRecord> tasks,
            BoundingBox scope
    ) throws IOException {
        Map<Integer, ScopeBaselineRecord> indexed = new LinkedHashMap<>();
        for (ChunkTaskRecord task : tasks) {
            ScopeBaselineRecord present = readFile(operationId, task.taskIndex());
            // Bounds are derived again from the current scope and task, so a changed scope or task
            // list shows up when compared with the record on disk.
            BoundingBox bounds = intersection(scope, task.primaryChunk());
            int total = volume(bounds);
            // A task with no file starts at cursor 0 with no parts; an existing file is reused as
            // it is, keeping its progress.
            ScopeBaselineRecord expected = present == null
                    ? new ScopeBaselineRecord(operationId, task.taskIndex(), task.primaryChunk(),
                            bounds, 0, total, List.of())
                    : present;
            if (!expected.chunk().equals(task.primaryChunk())
                    || !same(expected.bounds(), bounds)
                    || expected.totalPositions() != total) {
                // A change in chunk, bounds or total aborts the call. Records already saved for
                // earlier tasks in this call stay on disk, and the cache is left as it was.
                throw new IOException("scope baseline graph changed at task " + task.taskIndex());
            }
            if (present == null) {
                save(expected);
            }
            indexed.put(task.taskIndex(), expected);
        }
        // The cache entry is replaced as a whole, so it holds exactly the tasks passed to this
        // call.
        cache.put(operationId, indexed);
    }

    public synchronized void save(ScopeBaselineRecord record) throws IOException {
        AtomicNbtFiles.writeCompressed(
                path(record.operationId(), record.taskIndex()), write(record));
        // The file is written first; an operation that is not cached gets no entry here, so later
        // reads for it still go to disk.
        Map<Integer, ScopeBaselineRecord> indexed = cache.get(record.operationId());
        if (indexed != null) {
            indexed.put(record.taskIndex(), record);
        }
    }

    public synchronized ScopeBaselineRecord load(UUID operationId, int taskIndex) throws IOException {
        Map<Integer, ScopeBaselineRecord> indexed = cache.get(operationId);
        // Once an operation is cached, the answer comes only from the cache, which returns null
        // for a task index it does not hold.
        if (indexed != null) {
            return indexed.get(taskIndex);
        }
        return readFile(operationId, taskIndex);
    }

    public synchronized List<ScopeBaselineRecord> loadOperation(UUID operationId) throws IOException {
        Map<Integer, ScopeBaselineRecord> indexed = cache.get(operationId);
        if (indexed != null) {
            return List.copyOf(indexed.values());
        }
        // A missing directory gives an empty list and caches nothing.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        // Every UUID string has 36 characters, so this prefix matches files of this operation
        // only.
        String prefix = operationId + "-";
        List<Path> files;
        try (Stream<Path> stream = Files.list(directory)) {
            files = stream
                    .filter(path -> path.getFileName().toString().startsWith(prefix)
                            && path.getFileName().toString().endsWith(".nbt"))
                    .sorted()
                    .toList();
        }
        indexed = new LinkedHashMap<>();
        for (Path file : files) {
            CompoundTag tag = NbtIo.m_128937_(file.toFile());
            if (tag == null) {
                throw new IOException("empty scope baseline " + file);
            }
            ScopeBaselineRecord record = read(tag);
            indexed.put(record.taskIndex(), record);
        }
        cache.put(operationId, indexed);
        return List.copyOf(indexed.values());
    }

    public synchronized void releaseOperation(UUID operationId) {
        // Only the cache entry is dropped; the files stay and are read again on the next load.
        cache.remove(operationId);
    }

    private ScopeBaselineRecord readFile(UUID operationId, int taskIndex) throws IOException {
        Path file = path(operationId, taskIndex);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        CompoundTag tag = NbtIo.m_128937_(file.toFile());
        if (tag == null) {
            throw new IOException("empty scope baseline " + file);
        }
        ScopeBaselineRecord record = read(tag);
        // The identity inside the file must match the name it was found under, which catches a
        // file copied or renamed from another operation or task.
        if (!record.operationId().equals(operationId) || record.taskIndex() != taskIndex) {
            throw new IOException("scope baseline identity mismatch " + file);
        }
        return record;
    }

    private Path path(UUID operationId, int taskIndex) {
        // For example, task 42 becomes the operation's UUID followed by -000042.nbt.
        return directory.resolve(operationId + "-" + String.format("%06d", taskIndex) + ".nbt");
    }

    private static CompoundTag write(ScopeBaselineRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", VERSION);
        tag.m_128362_("OperationId", record.operationId());
        tag.m_128405_("TaskIndex", record.taskIndex());
        tag.m_128356_("Chunk", record.chunk().m_45588_());
        BoundingBox bounds = record.bounds();
        // Six coordinates, in the same order read passes them back to the BoundingBox constructor.
        tag.m_128385_("Bounds", new int[] {
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()});
        tag.m_128405_("Cursor", record.cursor());
        tag.m_128405_("Total", record.totalPositions());
        ListTag parts = new ListTag();
        for (StructureRef.Blob part : record.parts()) {
            parts.add(StringTag.m_129297_(part.blobId()));
        }
        tag.m_128365_("Parts", parts);
        return tag;
    }

    private static ScopeBaselineRecord read(CompoundTag tag) {
        // Version and bounds problems surface as IllegalArgumentException, not IOException, and
        // propagate through readFile, prepare and loadOperation.
        if (tag.m_128451_("FormatVersion") != VERSION) {
            throw new IllegalArgumentException("unsupported scope baseline version");
        }
        int[] bounds = tag.m_128465_("Bounds");
        if (bounds.length != 6) {
            throw new IllegalArgumentException("invalid scope baseline bounds");
        }
        List<StructureRef.Blob> parts = new ArrayList<>();
        // 8 is the NBT string tag type
        ListTag list = tag.m_128437_("Parts", 8);
        for (int i = 0; i < list.size(); i++) {
            parts.add(new StructureRef.Blob(list.m_128778_(i)));
        }
        return new ScopeBaselineRecord(
                tag.m_128342_("OperationId"),
                tag.m_128451_("TaskIndex"),
                new ChunkPos(tag.m_128454_("Chunk")),
                new BoundingBox(bounds[0], bounds[1], bounds[2],
                        bounds[3], bounds[4], bounds[5]),
                tag.m_128451_("Cursor"),
                tag.m_128451_("Total"),
                parts);
    }

    /**
     * Keeps the scope's second and fifth coordinates and clamps the other four to the chunk's
     * values. For example, a scope from 10 to 40 on an axis where the chunk's values are 16 and 31
     * gives 16 to 31.
     */
    private static BoundingBox intersection(BoundingBox scope, ChunkPos chunk) {
        return new BoundingBox(
                Math.max(scope.m_162395_(), chunk.m_45604_()),
                scope.m_162396_(),
                Math.max(scope.m_162398_(), chunk.m_45605_()),
                Math.min(scope.m_162399_(), chunk.m_45608_()),
                scope.m_162400_(),
                Math.min(scope.m_162401_(), chunk.m_45609_()));
    }

    private static int volume(BoundingBox bounds) {
        // Multiplying in long avoids int overflow: extents of 16, 16 and 384 give 98304, and a
        // product above Integer.MAX_VALUE is rejected instead of wrapping.
        long volume = (long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_();
        if (volume > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("scope baseline task too large");
        }
        return Math.toIntExact(volume);
    }

    private static boolean same(BoundingBox first, BoundingBox second) {
        return first.m_162395_() == second.m_162395_()
                && first.m_162396_() == second.m_162396_()
                && first.m_162398_() == second.m_162398_()
                && first.m_162399_() == second.m_162399_()
                && first.m_162400_() == second.m_162400_()
                && first.m_162401_() == second.m_162401_();
    }
}
