/*
 * Keeps a crash-safe on-disk journal of the clearing phase of a clear-area-then-build deployment.
 * Each operation gets one header file, plus one task file per planned scope in a subdirectory
 * named after the operation id. initialize builds the task graph from
 * WholeBoxRetractionScopes.plan and writes the header last. load re-plans and checks every file
 * against that plan and against an identity built from the operation record. save advances a
 * single task and rejects any update that would lose recorded progress. An in-memory cache keyed
 * by operation id serves loadForTick, and load, save and complete replace or drop entries around
 * their disk writes.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.ScopeBaselineRecord;
import com.renvivel.goeticlegacy.common.prefab.job.WholeBoxRetractionScopes;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class PermanentClearStore {
    private final Path directory;
    /**
     * Each entry pairs the state with the identity tag computed when it was cached, so loadForTick
     * can tell that the operation record no longer matches what was loaded.
     */
    private final Map<UUID, CachedState> cache = new HashMap<>();

    public PermanentClearStore(Path world) {
        // Headers are written here as <operation id>.nbt, beside a directory of the same id that
        // holds the task files.
        this.directory = world.resolve("data/goeticlegacy/prefab/clear_area");
    }

    /** Writes the fixed task graph exactly once. */
    public void initialize(DeploymentOperationRecord operation) throws IOException {
        requireClearPolicy(operation);
        releaseOperation(operation.operationId());
        // The header is written only after every task file exists, so its presence means the graph
        // is already complete and only needs validating.
        if (Files.exists(headerPath(operation.operationId()))) {
            load(operation);
            return;
        }

        List<ScopeBaselineRecord> expected = WholeBoxRetractionScopes.plan(
                operation.operationId(), StructureBounds.transformed(operation.transform()));
        // The task count stored on the operation must match a fresh plan of the transformed
        // bounds, otherwise the graph on disk would describe different scopes.
        if (expected.size() != operation.taskCount()) {
            throw new IOException("Clear graph differs from deployment scope");
        }
        for (ScopeBaselineRecord scope : expected) {
            // A fresh task starts at cursor 0 with no world writes and no open fence (pendingEnd
            // -1).
            Task task = new Task(scope.operationId(), scope.taskIndex(), scope.chunk(), scope.bounds(),
                    0, scope.totalPositions(), false, -1);
            Path path = taskPath(task.operation(), task.index());
            // A task file can exist without a header after an interrupted initialize. It is reused
            // only if it matches the plan and is still untouched, because any progress recorded
            // before the graph was finished is refused.
            if (Files.exists(path)) {
                Task found = readTask(path);
                if (sameIdentity(found, task) && found.cursor() == 0
                        && !found.wroteWorld() && found.pendingEnd() == -1) {
                    continue;
                }
                throw new IOException("Progressed clear task has no header");
            }
            writeTask(path, task, new CompoundTag());
        }

        CompoundTag header = new CompoundTag();
        header.m_128405_("FormatVersion", 1);
        header.m_128365_("Operation", identity(operation));
        header.m_128379_("Complete", false);
        // This atomic header write marks the graph as finished. A crash before it leaves only
        // pristine task files, and the next initialize accepts those.
        AtomicNbtFiles.writeCompressed(headerPath(operation.operationId()), header);
        load(operation);
    }

    public State load(DeploymentOperationRecord operation) throws IOException {
        requireClearPolicy(operation);
        releaseOperation(operation.operationId());
        CompoundTag expectedIdentity = identity(operation);
        CompoundTag header = read(headerPath(operation.operationId()));
        // Each key must be present with its expected tag type, the version must be 1, and the
        // stored identity must equal one rebuilt from the current record, so a journal for another
        // job, blueprint or transform is rejected.
        if (!header.m_128425_("FormatVersion", 3)
                || header.m_128451_("FormatVersion") != 1
                || !header.m_128425_("Operation", 10)
                || !header.m_128425_("Complete", 1)
                || !header.m_128469_("Operation").equals(expectedIdentity)) {
            throw new IOException("Clear header identity/version mismatch");
        }
        List<ScopeBaselineRecord> expected = WholeBoxRetractionScopes.plan(
                operation.operationId(), StructureBounds.transformed(operation.transform()));
        if (expected.size() != operation.taskCount()) {
            throw new IOException("Clear task count changed");
        }
        Path taskDirectory = directory.resolve(operation.operationId().toString());
        if (!Files.isDirectory(taskDirectory)) {
            throw new IOException("Clear task graph missing");
        }
        // Only names ending in .nbt are counted. Any other count than the plan size means task
        // files are missing or extra.
        int fileCount = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(taskDirectory)) {
            for (Path file : files) {
                if (file.getFileName().toString().endsWith(".nbt")) {
                    fileCount++;
                }
            }
        }
        if (fileCount != expected.size()) {
            throw new IOException("Clear task graph incomplete");
        }

        ArrayList<Task> tasks = new ArrayList<>(expected.size());
        // Once a task is unfinished, every later task must be untouched, so progress forms a
        // prefix in plan order. Example: [done, cursor 5/10, cursor 0] passes, but [cursor 5/10,
        // cursor 3/10] throws.
        boolean unfinished = false;
        for (ScopeBaselineRecord scope : expected) {
            Task task = readTask(taskPath(operation.operationId(), scope.taskIndex()));
            Task shape = new Task(scope.operationId(), scope.taskIndex(), scope.chunk(),
                    scope.bounds(), 0, scope.totalPositions(), false, -1);
            if (!sameIdentity(task, shape)) {
                throw new IOException("Clear task identity mismatch at " + scope.taskIndex());
            }
            if (unfinished && (task.cursor() != 0 || task.wroteWorld() || task.pendingEnd() != -1)) {
                throw new IOException("Clear task progress is not a confirmed prefix");
            }
            if (!task.complete()) {
                unfinished = true;
            }
            tasks.add(task);
        }
        // A header marked complete with an unfinished task is contradictory. All tasks complete
        // with the header still false is accepted, since complete() may not have run yet.
        boolean complete = header.m_128471_("Complete");
        if (complete && unfinished) {
            throw new IOException("Clear completion disagrees with task graph");
        }
        State state = new State(complete, List.copyOf(tasks));
        cache.put(operation.operationId(), new CachedState(expectedIdentity, state));
        return state;
    }

    /**
     * Returns the cached state without reading disk when one exists and falls back to a full load
     * on a miss. The identity is rebuilt and compared on every call.
     */
    public State loadForTick(DeploymentOperationRecord operation) throws IOException {
        requireClearPolicy(operation);
        CachedState cached = cache.get(operation.operationId());
        if (cached == null) {
            return load(operation);
        }
        if (!cached.identity().equals(identity(operation))) {
            throw new IOException("Clear cached identity mismatch");
        }
        return cached.state();
    }

    public void save(Task task) throws IOException {
        // The entry is removed first, so if any check or write below throws, no stale state stays
        // cached and the next loadForTick reloads from disk.
        CachedState cached = cache.remove(task.operation());
        Path path = taskPath(task.operation(), task.index());
        // A cached state means load saw every task file, so a missing file here means it vanished
        // afterwards.
        if (cached != null && !Files.isRegularFile(path)) {
            throw new IOException("Missing active clear task");
        }
        CompoundTag tag = new CompoundTag();
        if (Files.exists(path)) {
            CompoundTag previousTag = read(path);
            Task previous = readTask(previousTag);
            // Rejects a changed identity, a cursor moving backwards, a cleared wroteWorld flag, or
            // a cursor moving past an open fence. Example: previous cursor 4 with pendingEnd 8
            // accepts cursor 8 but rejects 9 or 3.
            if (!sameIdentity(previous, task)
                    || task.cursor() < previous.cursor()
                    || (previous.wroteWorld() && !task.wroteWorld())
                    || (previous.pendingEnd() != -1 && task.cursor() > previous.pendingEnd())) {
                throw new IOException("Clear task update would discard durable progress");
            }
            // The previous tag is copied so keys this class does not write are kept, while
            // writeTask overwrites the known ones.
            tag = previousTag.m_6426_();
        }
        writeTask(path, task, tag);
        if (cached != null) {
            ArrayList<Task> updated = new ArrayList<>(cached.state().tasks());
            // Relies on the task's index equalling its position in the cached list, which is the
            // order load added tasks in.
            updated.set(task.index(), task);
            cache.put(task.operation(), new CachedState(cached.identity(),
                    new State(cached.state().complete(), List.copyOf(updated))));
        }
    }

    /**
     * Bounds are stored as six ints in BoundingBox constructor order, and readTask checks them as
     * three minimums followed by three maximums.
     */
    private static void writeTask(Path path, Task task, CompoundTag tag) throws IOException {
        tag.m_128405_("FormatVersion", 1);
        tag.m_128362_("Operation", task.operation());
        tag.m_128405_("Index", task.index());
        tag.m_128356_("Chunk", task.chunk().m_45588_());
        BoundingBox bounds = task.bounds();
        tag.m_128385_("Bounds", new int[] {
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()});
        tag.m_128405_("Cursor", task.cursor());
        tag.m_128405_("Total", task.total());
        tag.m_128379_("WroteWorld", task.wroteWorld());
        tag.m_128405_("PendingEnd", task.pendingEnd());
        AtomicNbtFiles.writeCompressed(path, tag);
    }

    /**
     * The state is reloaded from disk rather than taken from the cache, so completion is judged on
     * durable progress only.
     */
    public void complete(DeploymentOperationRecord operation) throws IOException {
        releaseOperation(operation.operationId());
        State current = load(operation);
        // Released again so that if the unfinished check throws, the cache holds nothing.
        releaseOperation(operation.operationId());
        if (current.tasks().stream().anyMatch(t -> !t.complete())) {
            throw new IOException("Clear has unfinished tasks");
        }
        // The header is re-read and only the Complete flag is changed, so the identity and version
        // keys are written back untouched.
        CompoundTag header = read(headerPath(operation.operationId()));
        header.m_128379_("Complete", true);
        AtomicNbtFiles.writeCompressed(headerPath(operation.operationId()), header);
        cache.put(operation.operationId(), new CachedState(identity(operation),
                new State(true, current.tasks())));
    }

    public void releaseOperation(UUID operationId) {
        cache.remove(operationId);
    }

    /**
     * Drops every cached state. Journal files are left alone, and later calls reload them.
     */
    public void clear() {
        cache.clear();
    }

    private record CachedState(CompoundTag identity, State state) {}

    /**
     * Gathers every value that decides the plan or the meaning of the journal. A change to any of
     * them makes load reject the header and loadForTick reject the cache.
     */
    private static CompoundTag identity(DeploymentOperationRecord operation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Operation", operation.operationId());
        tag.m_128362_("Job", operation.jobId());
        tag.m_128362_("Blueprint", operation.blueprintId());
        tag.m_128362_("Actor", operation.actorId());
        tag.m_128359_("Key", operation.operationKey());
        tag.m_128359_("Dimension", operation.dimension().toString());
        tag.m_128359_("Manifest", operation.manifest().blobId());
        tag.m_128356_("Revision", operation.expectedBlueprintRevision());
        tag.m_128405_("TaskCount", operation.taskCount());
        tag.m_128359_("Policy", operation.blockPlacementPolicy().name());
        StructureTransform transform = operation.transform();
        tag.m_128356_("Origin", transform.origin().m_121878_());
        tag.m_128359_("PlacementRotation", transform.placementRotation().name());
        tag.m_128359_("SelfRotation", transform.selfRotation().name());
        tag.m_128359_("Mirror", transform.mirror().name());
        tag.m_128347_("PivotX", transform.pivot().f_82479_);
        tag.m_128347_("PivotY", transform.pivot().f_82480_);
        tag.m_128347_("PivotZ", transform.pivot().f_82481_);
        tag.m_128385_("Size", new int[] {
                transform.sourceSize().m_123341_(), transform.sourceSize().m_123342_(),
                transform.sourceSize().m_123343_()});
        return tag;
    }

    /**
     * initialize, load and loadForTick run this check before reading files or the cache, so other
     * placement policies never reach the journal.
     */
    private static void requireClearPolicy(DeploymentOperationRecord operation) throws IOException {
        if (operation.blockPlacementPolicy() != BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD
                || !operation.captureScopeBaseline()) {
            throw new IOException("Operation is not a new ordinary clear deployment");
        }
    }

    private static CompoundTag read(Path path) throws IOException {
        // A missing file and a null read both become IOException, so callers treat them like any
        // other corrupt journal.
        if (!Files.isRegularFile(path)) {
            throw new IOException("Missing clear journal: " + path.getFileName());
        }
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null) {
            throw new IOException("Empty clear journal");
        }
        return tag;
    }

    private static Task readTask(Path path) throws IOException {
        return readTask(read(path));
    }

    private static Task readTask(CompoundTag tag) throws IOException {
        // Each key must exist with its expected tag type and the version must be 1 before any
        // value is read.
        if (!tag.m_128425_("FormatVersion", 3) || tag.m_128451_("FormatVersion") != 1
                || !tag.m_128403_("Operation") || !tag.m_128425_("Index", 3)
                || !tag.m_128425_("Chunk", 4) || !tag.m_128425_("Bounds", 11)
                || !tag.m_128425_("Cursor", 3) || !tag.m_128425_("Total", 3)
                || !tag.m_128425_("WroteWorld", 1)
                || !tag.m_128425_("PendingEnd", 3)) {
            throw new IOException("Malformed clear task");
        }
        int[] boundsValues = tag.m_128465_("Bounds");
        // Exactly six bound values are required, with each maximum at least its minimum on every
        // axis.
        if (boundsValues.length != 6 || boundsValues[3] < boundsValues[0]
                || boundsValues[4] < boundsValues[1] || boundsValues[5] < boundsValues[2]) {
            throw new IOException("Invalid clear bounds");
        }
        // The Task constructor's range checks throw IllegalArgumentException. That is rewrapped
        // here so bad progress values on disk read as journal corruption.
        try {
            return new Task(tag.m_128342_("Operation"), tag.m_128451_("Index"),
                    new ChunkPos(tag.m_128454_("Chunk")),
                    new BoundingBox(boundsValues[0], boundsValues[1], boundsValues[2],
                            boundsValues[3], boundsValues[4], boundsValues[5]),
                    tag.m_128451_("Cursor"), tag.m_128451_("Total"), tag.m_128471_("WroteWorld"),
                    tag.m_128451_("PendingEnd"));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Invalid clear task progress", malformed);
        }
    }

    /**
     * Compares everything except progress (cursor, wroteWorld, pendingEnd), so a task can advance
     * and still match its planned shape.
     */
    private static boolean sameIdentity(Task first, Task second) {
        BoundingBox firstBounds = first.bounds();
        BoundingBox secondBounds = second.bounds();
        return first.operation().equals(second.operation())
                && first.index() == second.index()
                && first.chunk().equals(second.chunk())
                && first.total() == second.total()
                && firstBounds.m_162395_() == secondBounds.m_162395_()
                && firstBounds.m_162396_() == secondBounds.m_162396_()
                && firstBounds.m_162398_() == secondBounds.m_162398_()
                && firstBounds.m_162399_() == secondBounds.m_162399_()
                && firstBounds.m_162400_() == secondBounds.m_162400_()
                && firstBounds.m_162401_() == secondBounds.m_162401_();
    }

    private Path headerPath(UUID id) {
        return directory.resolve(id + ".nbt");
    }
    private Path taskPath(UUID id, int index) {
        // Indexes are zero-padded to six digits, so index 42 becomes 000042.nbt.
        return directory.resolve(id.toString()).resolve(String.format("%06d.nbt", index));
    }

    public record State(boolean complete, List<Task> tasks) {
        /**
         * An open fence counts as a possible write because its range has not been confirmed either
         * way.
         */
        public boolean mayHaveWritten() {
            return tasks.stream().anyMatch(t -> t.wroteWorld() || t.pendingEnd() != -1);
        }
    }

    /**
     * Invariants: index ≥ 0, total > 0, 0 ≤ cursor ≤ total, and pendingEnd is either -1 or inside
     * (cursor, total].
     */
    public record Task(UUID operation, int index, ChunkPos chunk, BoundingBox bounds, int cursor,
                       int total, boolean wroteWorld, int pendingEnd) {
        public Task {
            Objects.requireNonNull(operation);
            Objects.requireNonNull(chunk);
            Objects.requireNonNull(bounds);
            if (index < 0 || total <= 0 || cursor < 0 || cursor > total || pendingEnd < -1
                    || (pendingEnd != -1 && (pendingEnd <= cursor || pendingEnd > total))) {
                throw new IllegalArgumentException("Invalid clear progress");
            }
        }
        /**
         * Finished only when the cursor reaches total and no fence is open.
         */
        public boolean complete() { return cursor == total && pendingEnd == -1; }
        /**
         * Opens a pending range from cursor to end, and only when none is open. Example: cursor 10
         * of 64, so fence(20) sets pendingEnd 20, while fence(10) or fence(65) throws.
         */
        public Task fence(int end) {
            if (pendingEnd != -1 || end <= cursor || end > total) {
                throw new IllegalStateException("Invalid clear fence");
            }
            return new Task(operation, index, chunk, bounds, cursor, total, wroteWorld, end);
        }
        /**
         * With a fence open, end must equal pendingEnd. Without one, any end from cursor to total
         * is allowed. wroteWorld stays true once set, and the fence is cleared.
         */
        public Task confirmed(int end, boolean changed) {
            if (end < cursor || end > total || (pendingEnd != -1 && end != pendingEnd)) {
                throw new IllegalArgumentException("Invalid clear confirmation");
            }
            return new Task(operation, index, chunk, bounds, end, total,
                    wroteWorld || changed, -1);
        }
        /**
         * Needs an open fence and commits any end from cursor up to pendingEnd, dropping the rest.
         * Example: cursor 10 with pendingEnd 20, so confirmedPrefix(15, false) gives cursor 15 and
         * pendingEnd -1.
         */
        public Task confirmedPrefix(int end, boolean changed) {
            if (pendingEnd == -1 || end < cursor || end > pendingEnd) {
                throw new IllegalArgumentException("Invalid clear prefix confirmation");
            }
            return new Task(operation, index, chunk, bounds, end, total,
                    wroteWorld || changed, -1);
        }
    }
}
