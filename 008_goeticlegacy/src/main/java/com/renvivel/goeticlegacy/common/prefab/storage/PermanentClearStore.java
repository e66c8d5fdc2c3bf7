/*
 * Keeps crash-safe progress records for clear-area-then-build deployments as NBT journals under
 * the world directory. Each operation has one header file and one file per task, stored in a
 * folder named by the operation id. initialize writes untouched task files, then the header, from
 * the planned scopes. load rebuilds a State after checking the header, the operation identity, the
 * planned scopes and every task file; loadForTick serves that State from memory. save writes one
 * task, refuses to roll back recorded progress and patches the cached State. complete sets the
 * header flag only once all tasks are finished.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.ScopeBaselineRecord;
import com.renvivel.goeticlegacy.common.prefab.job.WholeBoxRetractionScopes;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The cache is a plain HashMap with no locking, so calls on one store are expected to come from a
 * single thread.
 */
public final class PermanentClearStore {
    private final Path directory;
    /**
     * Keyed by operation id, each entry pairs the State with the identity tag it was loaded under,
     * so loadForTick can spot a changed operation record without reading disk.
     */
    private final Map<UUID, CachedState> cache = new HashMap<>();

    public PermanentClearStore(Path world) {
        // Headers sit at clear_area/<uuid>.nbt and task files at clear_area/<uuid>/NNNNNN.nbt.
        directory = world.resolve("data/goeticlegacy/prefab/clear_area");
    }

    /**
     * If a header already exists this only validates it through load. Otherwise task files are
     * written before the header, so a header on disk means the whole task graph was written. A
     * retry after a crash accepts leftover task files that have no progress.
     */
    public void initialize(DeploymentOperationRecord operation) throws IOException {
        requireClearPolicy(operation);
        // Drops any cached state so the following steps work from disk.
        releaseOperation(operation.operationId());
        if (Files.exists(headerPath(operation.operationId()))) {
            load(operation);
            return;
        }
        List<ScopeBaselineRecord> expected = WholeBoxRetractionScopes.plan(operation.operationId(), StructureBounds.transformed(operation.transform()));
        // The planned scope count must equal the task count recorded in the operation, or the
        // deployment and clear graphs disagree.
        if (expected.size() != operation.taskCount()) {
            throw new IOException("Clear graph differs from deployment scope");
        }
        for (ScopeBaselineRecord scope : expected) {
            Task task = new Task(scope.operationId(), scope.taskIndex(), scope.chunk(), scope.bounds(), 0, scope.totalPositions(), false, -1);
            // Leftover files from an interrupted earlier run are accepted only if they match the
            // planned shape and show no progress at all.
            if (Files.exists(taskPath(task.operation(), task.index()))) {
                Task found = readTask(taskPath(task.operation(), task.index()));
                if (sameIdentity(found, task)
                        && found.cursor() == 0
                        && !found.wroteWorld()
                        && found.pendingEnd() == -1) {
                    continue;
                }
                throw new IOException("Progressed clear task has no header");
            }
            save(task);
        }
        CompoundTag header = new CompoundTag();
        header.m_128405_("FormatVersion", 1);
        header.m_128365_("Operation", identity(operation));
        header.m_128379_("Complete", false);
        // Writing the header last is what makes the graph count as initialized.
        AtomicNbtFiles.writeCompressed(headerPath(operation.operationId()), header);
        load(operation);
    }

    public State load(DeploymentOperationRecord operation) throws IOException {
        requireClearPolicy(operation);
        releaseOperation(operation.operationId());
        CompoundTag expectedIdentity = identity(operation);
        CompoundTag header = read(headerPath(operation.operationId()));
        // Each header key must be present with its expected tag type. The version must be 1, and
        // the stored identity must equal the one rebuilt from the operation.
        if (!header.m_128425_("FormatVersion", 3)
                || header.m_128451_("FormatVersion") != 1
                || !header.m_128425_("Operation", 10)
                || !header.m_128425_("Complete", 1)
                || !header.m_128469_("Operation").equals(identity(operation))) {
            throw new IOException("Clear header identity/version mismatch");
        }
        List<ScopeBaselineRecord> expected = WholeBoxRetractionScopes.plan(operation.operationId(), StructureBounds.transformed(operation.transform()));
        if (expected.size() != operation.taskCount()) {
            throw new IOException("Clear task count changed");
        }
        Path taskDirectory = directory.resolve(operation.operationId().toString());
        if (!Files.isDirectory(taskDirectory)) {
            throw new IOException("Clear task graph missing");
        }
        List<Path> files;
        // Only .nbt names are counted. Any extra or missing task file changes the count and fails
        // the check that follows.
        try (Stream<Path> stream = Files.list(taskDirectory)) {
            files = stream.filter(path -> path.getFileName().toString().endsWith(".nbt")).toList();
        }
        if (files.size() != expected.size()) {
            throw new IOException("Clear task graph incomplete");
        }
        ArrayList<Task> tasks = new ArrayList<>(expected.size());
        boolean unfinished = false;
        for (ScopeBaselineRecord scope : expected) {
            // Files are read by planned index, so a file under an unexpected name leaves a planned
            // file missing, and read throws.
            Task task = readTask(taskPath(operation.operationId(), scope.taskIndex()));
            // A fresh task built from the scope; sameIdentity ignores cursor, wroteWorld and
            // pendingEnd, so only the fixed fields are compared.
            Task shape = new Task(scope.operationId(), scope.taskIndex(), scope.chunk(), scope.bounds(), 0, scope.totalPositions(), false, -1);
            if (!sameIdentity(task, shape)) {
                throw new IOException("Clear task identity mismatch at " + scope.taskIndex());
            }
            // Every task after the first unfinished one must still be untouched.
            if (unfinished && (task.cursor() != 0 || task.wroteWorld() || task.pendingEnd() != -1)) {
                throw new IOException("Clear task progress is not a confirmed prefix");
            }
            // Example: if the first task stands at cursor 4 of 10, unfinished becomes true, and a
            // later task with cursor 2 or a pending fence then throws.
            unfinished |= !task.complete();
            tasks.add(task);
        }
        // A false flag with every task finished is allowed; that is the gap between the last task
        // save and complete().
        boolean complete = header.m_128471_("Complete");
        if (complete && tasks.stream().anyMatch(task -> !task.complete())) {
            throw new IOException("Clear completion disagrees with task graph");
        }
        State state = new State(complete, List.copyOf(tasks));
        // Caching the identity lets loadForTick detect a changed operation.
        cache.put(operation.operationId(), new CachedState(expectedIdentity, state));
        return state;
    }

    /**
     * Reads disk only when nothing is cached. On an identity mismatch it throws instead of
     * reloading.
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
        // The entry is removed first, so if a check or the write throws, the next loadForTick
        // rereads disk instead of using stale state.
        CachedState cached = cache.remove(task.operation());
        Path path = taskPath(task.operation(), task.index());
        // With an active cache the file must already exist; new task files are only created with
        // no cache, as initialize does.
        if (cached != null && !Files.isRegularFile(path)) {
            throw new IOException("Missing active clear task");
        }
        CompoundTag tag = new CompoundTag();
        if (Files.exists(path)) {
            Task previous = readTask(path);
            // Example: with a stored fence at 8, a cursor of 9 is refused. A cursor may never move
            // back, and wroteWorld may never go from true to false.
            if (!sameIdentity(previous, task)
                    || task.cursor() < previous.cursor()
                    || previous.wroteWorld() && !task.wroteWorld()
                    || previous.pendingEnd() != -1 && task.cursor() > previous.pendingEnd()) {
                throw new IOException("Clear task update would discard durable progress");
            }
            // Starts from a copy of the stored tag, so keys this method does not set are kept.
            tag = read(path).m_6426_();
        }
        tag.m_128405_("FormatVersion", 1);
        tag.m_128362_("Operation", task.operation());
        tag.m_128405_("Index", task.index());
        tag.m_128356_("Chunk", task.chunk().m_45588_());
        BoundingBox box = task.bounds();
        // Stored as min x, y, z then max x, y, z, the order readTask rebuilds and range-checks.
        tag.m_128385_("Bounds", new int[] { box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_() });
        tag.m_128405_("Cursor", task.cursor());
        tag.m_128405_("Total", task.total());
        tag.m_128379_("WroteWorld", task.wroteWorld());
        tag.m_128405_("PendingEnd", task.pendingEnd());
        AtomicNbtFiles.writeCompressed(path, tag);
        // The cache is restored only if an entry existed. The task replaces the list slot at its
        // own index, and the cached complete flag is kept.
        if (cached != null) {
            ArrayList<Task> updated = new ArrayList<>(cached.state().tasks());
            updated.set(task.index(), task);
            cache.put(task.operation(), new CachedState(cached.identity(), new State(cached.state().complete(), List.copyOf(updated))));
        }
    }

    /**
     * Always rereads disk, ignoring the cache, so the decision rests on the durable task files.
     */
    public void complete(DeploymentOperationRecord operation) throws IOException {
        releaseOperation(operation.operationId());
        State current = load(operation);
        // Cleared again so that a failed check or write leaves no cached entry behind.
        releaseOperation(operation.operationId());
        if (current.tasks().stream().anyMatch(task -> !task.complete())) {
            throw new IOException("Clear has unfinished tasks");
        }
        CompoundTag header = read(headerPath(operation.operationId()));
        header.m_128379_("Complete", true);
        AtomicNbtFiles.writeCompressed(headerPath(operation.operationId()), header);
        // The cache is rebuilt with complete set to true, matching the header just written.
        cache.put(operation.operationId(), new CachedState(identity(operation), new State(true, current.tasks())));
    }

    public void releaseOperation(UUID operationId) {
        cache.remove(operationId);
    }

    public void clear() {
        cache.clear();
    }

    private record CachedState(CompoundTag identity, State state) {
    }

    /**
     * Every field here takes part in the equality checks in load and loadForTick. A change to any
     * of them, including task count, policy or transform, makes the stored journal be rejected.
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
        tag.m_128385_("Size", new int[] { transform.sourceSize().m_123341_(), transform.sourceSize().m_123342_(), transform.sourceSize().m_123343_() });
        return tag;
    }

    private static void requireClearPolicy(DeploymentOperationRecord operation) throws IOException {
        // Both the clear-area policy and scope-baseline capture are required.
        if (operation.blockPlacementPolicy() != BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD || !operation.captureScopeBaseline()) {
            throw new IOException("Operation is not a new ordinary clear deployment");
        }
    }

    private static CompoundTag read(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("Missing clear journal: " + path.getFileName());
        }
        // A null result from the reader is treated as an empty, unusable journal.
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null) {
            throw new IOException("Empty clear journal");
        }
        return tag;
    }

    private static Task readTask(Path path) throws IOException {
        CompoundTag tag = read(path);
        // Each key must exist with its expected tag type, and the version must be 1.
        if (!tag.m_128425_("FormatVersion", 3)
                || tag.m_128451_("FormatVersion") != 1
                || !tag.m_128403_("Operation")
                || !tag.m_128425_("Index", 3)
                || !tag.m_128425_("Chunk", 4)
                || !tag.m_128425_("Bounds", 11)
                || !tag.m_128425_("Cursor", 3)
                || !tag.m_128425_("Total", 3)
                || !tag.m_128425_("WroteWorld", 1)
                || !tag.m_128425_("PendingEnd", 3)) {
            throw new IOException("Malformed clear task");
        }
        int[] values = tag.m_128465_("Bounds");
        // Six values with min no greater than max on each axis.
        if (values.length != 6
                || values[3] < values[0]
                || values[4] < values[1]
                || values[5] < values[2]) {
            throw new IOException("Invalid clear bounds");
        }
        // The Task constructor enforces the progress ranges. Its IllegalArgumentException is
        // rewrapped so callers only handle IOException.
        try {
            return new Task(
                    tag.m_128342_("Operation"),
                    tag.m_128451_("Index"),
                    new ChunkPos(tag.m_128454_("Chunk")),
                    new BoundingBox(values[0], values[1], values[2], values[3], values[4], values[5]),
                    tag.m_128451_("Cursor"),
                    tag.m_128451_("Total"),
                    tag.m_128471_("WroteWorld"),
                    tag.m_128451_("PendingEnd"));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Invalid clear task progress", malformed);
        }
    }

    /**
     * Only the fixed parts of a task are compared; progress fields are left out. Bounds are
     * compared coordinate by coordinate.
     */
    private static boolean sameIdentity(Task left, Task right) {
        BoundingBox leftBox = left.bounds();
        BoundingBox rightBox = right.bounds();
        return left.operation().equals(right.operation())
                && left.index() == right.index()
                && left.chunk().equals(right.chunk())
                && left.total() == right.total()
                && leftBox.m_162395_() == rightBox.m_162395_()
                && leftBox.m_162396_() == rightBox.m_162396_()
                && leftBox.m_162398_() == rightBox.m_162398_()
                && leftBox.m_162399_() == rightBox.m_162399_()
                && leftBox.m_162400_() == rightBox.m_162400_()
                && leftBox.m_162401_() == rightBox.m_162401_();
    }

    private Path headerPath(UUID id) {
        return directory.resolve(id + ".nbt");
    }

    private Path taskPath(UUID id, int index) {
        // The index is zero-padded to six digits, for example 7 becomes 000007.nbt.
        return directory.resolve(id.toString()).resolve(String.format("%06d.nbt", index));
    }

    public record State(boolean complete, List<Task> tasks) {
        /**
         * An outstanding fence counts as possibly written, as well as any task marked wroteWorld.
         */
        public boolean mayHaveWritten() {
            return tasks.stream().anyMatch(task -> task.wroteWorld() || task.pendingEnd() != -1);
        }
    }

    /**
     * cursor counts confirmed positions out of total. pendingEnd is -1 when no fence is
     * outstanding, otherwise the end of the range being processed.
     */
    public record Task(
            UUID operation,
            int index,
            ChunkPos chunk,
            BoundingBox bounds,
            int cursor,
            int total,
            boolean wroteWorld,
            int pendingEnd) {
        public Task {
            Objects.requireNonNull(operation);
            Objects.requireNonNull(chunk);
            Objects.requireNonNull(bounds);
            // Example: with total 10 and cursor 4, pendingEnd must be -1 or from 5 to 10. A cursor
            // of 11 or a total of 0 is refused.
            if (index < 0 || total <= 0 || cursor < 0 || cursor > total
                    || pendingEnd < -1 || pendingEnd != -1 && (pendingEnd <= cursor || pendingEnd > total)) {
                throw new IllegalArgumentException("Invalid clear progress");
            }
        }

        public boolean complete() {
            // A task with cursor equal to total still counts as unfinished while a fence is
            // recorded.
            return cursor == total && pendingEnd == -1;
        }

        /**
         * Records the end of the next range before work begins, and only when no fence is
         * outstanding. Example: cursor 4, total 10, fence(8) gives pendingEnd 8.
         */
        public Task fence(int end) {
            if (pendingEnd != -1 || end <= cursor || end > total) {
                throw new IllegalStateException("Invalid clear fence");
            }
            return new Task(operation, index, chunk, bounds, cursor, total, wroteWorld, end);
        }

        /**
         * With a fence the end must equal it exactly; without one, any end from cursor to total is
         * accepted. The fence is cleared, and changed is ORed into wroteWorld.
         */
        public Task confirmed(int end, boolean changed) {
            if (end < cursor || end > total || pendingEnd != -1 && end != pendingEnd) {
                throw new IllegalArgumentException("Invalid clear confirmation");
            }
            return new Task(operation, index, chunk, bounds, end, total, wroteWorld || changed, -1);
        }

        /**
         * Needs a fence and allows stopping short of it. Example: cursor 4, pendingEnd 8, end 6
         * gives cursor 6 with no fence, which save accepts because 6 does not exceed the stored
         * fence of 8.
         */
        public Task confirmedPrefix(int end, boolean changed) {
            if (pendingEnd == -1 || end < cursor || end > pendingEnd) {
                throw new IllegalArgumentException("Invalid clear prefix confirmation");
            }
            return new Task(operation, index, chunk, bounds, end, total, wroteWorld || changed, -1);
        }
    }
}
