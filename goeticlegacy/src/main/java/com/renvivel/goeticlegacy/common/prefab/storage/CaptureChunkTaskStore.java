/*
 * Keeps per-chunk capture progress, one NBT file per task, behind an in-memory map per operation.
 * prepare loads or creates the record for every scope, checks reloaded records against their scope
 * and caches the set. save always writes the file; load and loadOperation read from the cache when
 * the operation is there and from disk otherwise, until releaseOperation drops it. Every public
 * method synchronizes on the store.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.CaptureChunkPhase;
import com.renvivel.goeticlegacy.common.prefab.job.CaptureChunkTaskRecord;
import com.renvivel.goeticlegacy.common.prefab.job.ScopeBaselineRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class CaptureChunkTaskStore {
    /**
     * read accepts only this exact version; a file stamped with any other number is rejected.
     */
    private static final int VERSION = 1;
    private final Path directory;
    /**
     * Maps an operation id to its tasks keyed by task index. An operation is present only after
     * prepare or loadOperation and until releaseOperation.
     */
    private final Map<UUID, Map<Integer, CaptureChunkTaskRecord>> cache = new HashMap<>();

    public CaptureChunkTaskStore(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static CaptureChunkTaskStore inWorld(Path worldRoot) {
        return new CaptureChunkTaskStore(worldRoot.resolve("data/goeticlegacy/prefab/capture_tasks"));
    }

    public synchronized void prepare(UUID operationId, List<ScopeBaselineRecord> scopes) throws IOException {
        var loaded = new LinkedHashMap<Integer, CaptureChunkTaskRecord>();
        for (var scope : scopes) {
            var task = readFile(operationId, scope.taskIndex());
            // A scope with no file gets its initial record written at once. A scope with a file
            // must match its chunk and all six bounds coordinates, otherwise prepare throws before
            // the cache is set, and records created earlier in the loop stay on disk.
            if (task == null) {
                task = CaptureChunkTaskRecord.initial(operationId, scope.taskIndex(), scope.chunk(), scope.bounds());
                save(task);
            } else if (!task.chunk().equals(scope.chunk()) || !same(task.bounds(), scope.bounds()))
                throw new IOException("capture task graph changed at " + scope.taskIndex());
            loaded.put(scope.taskIndex(), task);
        }
        // The operation's whole map is replaced, so tasks cached earlier under indexes not in
        // scopes are dropped.
        cache.put(operationId, loaded);
    }

    public synchronized void save(CaptureChunkTaskRecord task) throws IOException {
        AtomicNbtFiles.writeCompressed(path(task.operationId(), task.taskIndex()), write(task));
        var active = cache.get(task.operationId());
        // For an operation that is not cached, the write goes to disk only and no cache entry is
        // created.
        if (active != null) active.put(task.taskIndex(), task);
    }

    public synchronized CaptureChunkTaskRecord load(UUID operationId, int taskIndex) throws IOException {
        var active = cache.get(operationId);
        // When the operation is cached, a task index missing from the map returns null without
        // checking the disk.
        return active == null ? readFile(operationId, taskIndex) : active.get(taskIndex);
    }

    public synchronized List<CaptureChunkTaskRecord> loadOperation(UUID operationId) throws IOException {
        var active = cache.get(operationId);
        if (active != null) return List.copyOf(active.values());
        var loaded = new LinkedHashMap<Integer, CaptureChunkTaskRecord>();
        // If the directory is missing, an empty map is still cached, so later load calls for this
        // operation return null until releaseOperation.
        if (Files.isDirectory(directory)) {
            var prefix = operationId + "-";
            try (var files = Files.list(directory)) {
                // File names pad the index to six digits, so sorting by name orders tasks by index
                // for indexes 0 through 999999; the LinkedHashMap keeps that order.
                for (var file : files
                        .filter(path -> path.getFileName().toString().startsWith(prefix)
                            && path.getFileName().toString().endsWith(".nbt"))
                        .sorted().toList()) {
                    var tag = NbtIo.m_128937_(file.toFile());
                    if (tag == null) throw new IOException("empty capture task " + file);
                    var task = read(tag);
                    loaded.put(task.taskIndex(), task);
                }
            }
        }
        cache.put(operationId, loaded);
        return List.copyOf(loaded.values());
    }

    public synchronized void releaseOperation(UUID operationId) {
        cache.remove(operationId);
    }

    private CaptureChunkTaskRecord readFile(UUID operationId, int taskIndex) throws IOException {
        var file = path(operationId, taskIndex);
        if (!Files.isRegularFile(file)) return null;
        var tag = NbtIo.m_128937_(file.toFile());
        if (tag == null) throw new IOException("empty capture task " + file);
        var task = read(tag);
        if (!task.operationId().equals(operationId) || task.taskIndex() != taskIndex)
            throw new IOException("capture task identity mismatch");
        return task;
    }

    private Path path(UUID operationId, int taskIndex) {
        // Task 42 becomes "<operationId>-000042.nbt"; the dash after the UUID is what the prefix
        // in loadOperation matches on.
        return directory.resolve(operationId + "-" + String.format("%06d", taskIndex) + ".nbt");
    }

    private static CompoundTag write(CaptureChunkTaskRecord task) {
        var tag = new CompoundTag();
        tag.m_128405_("FormatVersion", VERSION);
        tag.m_128362_("OperationId", task.operationId());
        tag.m_128405_("TaskIndex", task.taskIndex());
        tag.m_128356_("Chunk", task.chunk().m_45588_());
        var b = task.bounds();
        // read passes these six ints to the BoundingBox constructor in this same order, so the
        // getter order here must match that constructor's parameters.
        tag.m_128385_("Bounds", new int[] {
            b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_()
        });
        tag.m_128405_("ScanCursor", task.scanCursor());
        tag.m_128405_("Total", task.totalPositions());
        putRefs(tag, "Candidates", task.candidateParts());
        tag.m_128405_("CandidatePart", task.candidatePartIndex());
        tag.m_128405_("CandidateEntry", task.candidateEntryIndex());
        // Pending is written only when a pending part exists, and read turns an empty value back
        // into null.
        if (task.pendingPart() != null) tag.m_128359_("Pending", task.pendingPart().blobId());
        putRefs(tag, "Included", task.includedParts());
        tag.m_128405_("CleanupPart", task.cleanupPartIndex());
        tag.m_128405_("CleanupEntry", task.cleanupEntryIndex());
        tag.m_128405_("SkippedSafe", task.skippedSafe());
        tag.m_128359_("Phase", task.phase().name());
        tag.m_128359_("LastError", task.lastError());
        return tag;
    }

    private static CaptureChunkTaskRecord read(CompoundTag tag) {
        if (tag.m_128451_("FormatVersion") != VERSION)
            throw new IllegalArgumentException("capture task version");
        var b = tag.m_128465_("Bounds");
        // A Bounds array of any length other than six throws.
        if (b.length != 6) throw new IllegalArgumentException("bounds");
        var pending = tag.m_128461_("Pending");
        return new CaptureChunkTaskRecord(
            tag.m_128342_("OperationId"), tag.m_128451_("TaskIndex"),
            new ChunkPos(tag.m_128454_("Chunk")),
            new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
            tag.m_128451_("ScanCursor"), tag.m_128451_("Total"),
            refs(tag, "Candidates"), tag.m_128451_("CandidatePart"), tag.m_128451_("CandidateEntry"),
            pending.isEmpty() ? null : new StructureRef.Blob(pending),
            refs(tag, "Included"), tag.m_128451_("CleanupPart"), tag.m_128451_("CleanupEntry"),
            tag.m_128451_("SkippedSafe"), CaptureChunkPhase.valueOf(tag.m_128461_("Phase")),
            tag.m_128461_("LastError"));
    }

    private static void putRefs(CompoundTag tag, String key, List<StructureRef.Blob> refs) {
        var list = new ListTag();
        // Blob ids are stored in list order as string tags, and refs restores them in that order.
        for (var ref : refs) list.add(StringTag.m_129297_(ref.blobId()));
        tag.m_128365_(key, list);
    }

    private static List<StructureRef.Blob> refs(CompoundTag tag, String key) {
        // 8 is the string tag type
        var list = tag.m_128437_(key, 8);
        var out = new ArrayList<StructureRef.Blob>();
        for (int i = 0; i < list.size(); i++)
            out.add(new StructureRef.Blob(list.m_128778_(i)));
        return out;
    }

    private static boolean same(BoundingBox left, BoundingBox right) {
        // Compares the six coordinates one by one; prepare uses this to detect a scope whose
        // bounds changed.
        return left.m_162395_() == right.m_162395_() && left.m_162396_() == right.m_162396_()
            && left.m_162398_() == right.m_162398_() && left.m_162399_() == right.m_162399_()
            && left.m_162400_() == right.m_162400_() && left.m_162401_() == right.m_162401_();
    }
}
