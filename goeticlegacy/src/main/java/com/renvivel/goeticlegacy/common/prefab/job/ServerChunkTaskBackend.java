/*
 * Runs the server-side work for one chunk task of a prefab deployment, in phases driven by
 * ChunkTaskController through the Backend interface. The phases are: compile a per-task placement
 * plan from manifest pieces; check every target and store a predeployment snapshot; write planned
 * blocks in bounded, resumable batches; then settle neighbors and spawn entities. Each phase gets
 * its compiled plan from context(), which caches a TaskContext per task index. captureSnapshot
 * drops that cache so the plan is rebuilt with expected states, and a completed finalizeTask drops
 * it for good. Progress lives in the ChunkTaskRecord cursors, and each result hands the new cursor
 * back to the controller.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.PredeploymentSnapshot;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedEntity;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabEntitySpawner;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

public final class ServerChunkTaskBackend implements ChunkTaskController.Backend {
    private final ServerLevel level;
    private final UUID jobId;
    private final StructureManifest manifest;
    private final StructureTransform transform;
    private final BlockPlacementPolicy placementPolicy;
    private final StructureBlobStore blobs;
    private final PieceNbtCache pieces;
    private final VisualSink visuals;
    private final boolean allowUnbreakable;
    private final boolean stripInitialContainerLoot;
    private final UUID permissionActor;
    /**
     * Compiled plans keyed by task index. An entry is built lazily by context(), removed after a
     * snapshot is stored so it is rebuilt with snapshot-derived expected states, and removed again
     * when finalization completes.
     */
    private final Map<Integer, TaskContext> contexts = new HashMap<>();

    /**
     * The shorter constructors fill in defaults: VisualSink.NONE, allowUnbreakable false,
     * stripInitialContainerLoot false, and a null permissionActor.
     */
    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest, StructureTransform transform, BlockPlacementPolicy placementPolicy, StructureBlobStore blobs, PieceNbtCache pieces) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, VisualSink.NONE);
    }

    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest, StructureTransform transform, BlockPlacementPolicy placementPolicy, StructureBlobStore blobs, PieceNbtCache pieces, VisualSink visuals) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, visuals, false);
    }

    public ServerChunkTaskBackend(
            ServerLevel level,
            UUID jobId,
            StructureManifest manifest,
            StructureTransform transform,
            BlockPlacementPolicy placementPolicy,
            StructureBlobStore blobs,
            PieceNbtCache pieces,
            VisualSink visuals,
            boolean allowUnbreakable) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, visuals, allowUnbreakable, false);
    }

    public ServerChunkTaskBackend(
            ServerLevel level,
            UUID jobId,
            StructureManifest manifest,
            StructureTransform transform,
            BlockPlacementPolicy placementPolicy,
            StructureBlobStore blobs,
            PieceNbtCache pieces,
            VisualSink visuals,
            boolean allowUnbreakable,
            boolean stripInitialContainerLoot) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, visuals, allowUnbreakable, stripInitialContainerLoot, null);
    }

    /**
     * A null permissionActor turns off every PrefabClaimProtection check in snapshot, apply and
     * finalize. The ordinaryTargetWait checks still depend only on the placement policy.
     */
    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest, StructureTransform transform, BlockPlacementPolicy placementPolicy, StructureBlobStore blobs, PieceNbtCache pieces, VisualSink visuals, boolean allowUnbreakable, boolean stripInitialContainerLoot, UUID permissionActor) {
        this.level = level;
        this.jobId = jobId;
        this.manifest = manifest;
        this.transform = transform;
        this.placementPolicy = placementPolicy;
        this.blobs = blobs;
        this.pieces = pieces;
        this.visuals = visuals;
        this.allowUnbreakable = allowUnbreakable;
        this.stripInitialContainerLoot = stripInitialContainerLoot;
        this.permissionActor = permissionActor;
    }

    @Override
    public boolean chunkReady(ChunkTaskRecord task) {
        // Readiness is decided by level.m_7232_ on the primary chunk's two coordinate fields
        // alone. Neighbor chunks are checked later, block by block, during finalization.
        return level.m_7232_(task.primaryChunk().f_45578_, task.primaryChunk().f_45579_);
    }

    @Override
    public StructureRef.Blob captureSnapshot(ChunkTaskRecord task) throws IOException {
        PlacementPlan plan = context(task).plan;
        // Every planned block is validated before anything is stored. The first failing block
        // aborts the capture with its wait message, so the controller can retry the whole snapshot
        // later.
        if (placementPolicy.requiresFullBoxProtection()) {
            for (PlannedBlock block : plan.blocks()) {
                String wait = ordinaryTargetWait(block);
                if (!wait.isEmpty()) throw new ChunkTaskController.PermissionWaitException(wait);
            }
        }
        if (this.permissionActor != null) for (PlannedBlock block : plan.blocks()) {
            var permission = PrefabClaimProtection.checkDeploymentWrite(this.permissionActor, level, block.worldPos(), block.state(), block.blockEntityNbt() != null);
            if (!permission.allowed()) throw new ChunkTaskController.PermissionWaitException(permission.provider() + ": " + permission.detail());
        }
        // The stored snapshot blob becomes the task's snapshot reference. The cached context was
        // built before a snapshot existed and so has an empty expected list, which is why it is
        // discarded here.
        StructureRef.Blob snapshot = blobs.put(PredeploymentSnapshot.captureLoaded(level, plan));
        contexts.remove(task.taskIndex());
        return snapshot;
    }

    @Override
    public ChunkTaskController.ApplyResult apply(ChunkTaskRecord task, int budget) throws IOException {
        // Long.MAX_VALUE as the deadline leaves the budget and the plan size as the only bounds on
        // the work.
        return apply(task, budget, Long.MAX_VALUE);
    }

    @Override
    public ChunkTaskController.ApplyResult apply(ChunkTaskRecord task, int budget, long deadlineNanos) throws IOException {
        // Integer.MAX_VALUE as maximumY means no planned block is held back by height.
        return applyThroughHeight(task, budget, deadlineNanos, Integer.MAX_VALUE);
    }

    public int nextBlockHeight(ChunkTaskRecord task) throws IOException {
        List<PlannedBlock> blocks = context(task).plan.blocks();
        // Blocks are sorted ascending by m_123342_, so this is the lowest height still pending.
        // Integer.MAX_VALUE signals that the cursor has passed the last block.
        return task.cursor() < blocks.size() ? blocks.get(task.cursor()).worldPos().m_123342_() : Integer.MAX_VALUE;
    }

    /**
     * Only reports whether a context exists; unlike prepareContext it never compiles pieces.
     */
    public boolean contextCached(ChunkTaskRecord task) {
        return contexts.containsKey(task.taskIndex());
    }

    /**
     * Builds and caches the context up front, so piece loading and compilation happen outside a
     * time-budgeted apply call.
     */
    public void prepareContext(ChunkTaskRecord task) throws IOException {
        context(task);
    }

    @Override
    public ChunkTaskController.ApplyResult applyThroughHeight(ChunkTaskRecord task, int budget, long deadlineNanos, int maximumY) throws IOException {
        TaskContext context = context(task);
        // A stale cursor beyond the plan is clamped, which leaves start equal to limit so the loop
        // does no work. Example: cursor 0 with budget 40 over 100 blocks gives limit 40, worked as
        // batches 0–16, 16–32 and 32–40.
        int start = Math.min(task.cursor(), context.plan.blocks().size());
        int limit = Math.min(context.plan.blocks().size(), start + budget);
        int end = start;
        int applied = 0;
        List<PlannedBlock> visuallyApplied = new ArrayList<>();
        List<String> deferred = new ArrayList<>();
        List<ChunkConflict> conflictEntries = new ArrayList<>();
        String permissionWait = "";
        // The end <= start term lets the first block run even when the deadline has already
        // passed, so every call can make progress. Because blocks are height-sorted, stopping at
        // the first block above maximumY also holds back every later block.
        batches:
        while (end < limit && (end <= start || System.nanoTime() < deadlineNanos)
                && context.plan.blocks().get(end).worldPos().m_123342_() <= maximumY) {
            // Batches hold at most 16 candidates and are cut short at the first block above
            // maximumY, so candidates never holds blocks beyond the height limit.
            int batchEnd = Math.min(limit, end + 16);
            int batchStart = end;
            List<PrefabWorldMutator.BlockMutation> candidates = new ArrayList<>();
            for (int i = end; i < batchEnd; i++) {
                PlannedBlock block = context.plan.blocks().get(i);
                if (block.worldPos().m_123342_() > maximumY) {
                    batchEnd = i;
                    break;
                }
                // When the policy does not overwrite, the expected state is looked up by the same
                // index as the plan block. This relies on expected being aligned with plan.blocks.
                var expected = placementPolicy.overwritesCurrentTarget() ? null : context.expected.get(i);
                candidates.add(new PrefabWorldMutator.BlockMutation(
                        block.worldPos(), expected, block.state(), block.blockEntityNbt(), allowUnbreakable));
            }
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            // With an active runtime, one encounter mutation batch is opened over all candidates
            // and closed by try-with-resources after the inner loop.
            try (EncounterPrefabService.MutationBatch batch =
                    runtime == null ? null : runtime.encounters().beginMutationBatch(level, jobId, candidates)) {
                // While a batch is open the deadline is ignored, so every candidate the batch was
                // opened for gets processed. Without a batch, the loop stops at the deadline after
                // at least one block.
                for (int i = end; i < batchEnd && (batch != null || i <= start || System.nanoTime() < deadlineNanos); i++) {
                    PlannedBlock block = context.plan.blocks().get(i);
                    // Permissions are checked again just before each write because the world may
                    // have changed since the snapshot. On a wait, end stays at i so this block is
                    // retried first, and the labelled break leaves both loops.
                    if (placementPolicy.requiresFullBoxProtection()) {
                        permissionWait = ordinaryTargetWait(block);
                        if (!permissionWait.isEmpty()) {
                            end = i;
                            break batches;
                        }
                    }
                    if (permissionActor != null) {
                        var permission = PrefabClaimProtection.checkDeploymentWrite(permissionActor, level, block.worldPos(), block.state(), block.blockEntityNbt() != null);
                        if (!permission.allowed()) {
                            permissionWait = permission.provider() + ": " + permission.detail();
                            end = i;
                            break batches;
                        }
                    }
                    // Each block is written alone through a one-element list; i - batchStart maps
                    // the plan index back to its candidate.
                    var result = PrefabWorldMutator.apply(level, jobId, List.of(candidates.get(i - batchStart)));
                    applied += result.applied();
                    if (result.successful()) {
                        visuallyApplied.add(block);
                    }
                    // A failed block is recorded as a conflict. Its kind depends on whether
                    // m_7702_ returns a value at the position, its retry point is level.m_46467_()
                    // plus 20, and the first conflict's reason serves as the diagnostic.
                    if (!result.successful()) {
                        String diagnostic = result.conflicts().get(0).reason();
                        deferred.add(diagnostic);
                        boolean protectedBlockEntity = level.m_7702_(block.worldPos()) != null;
                        conflictEntries.add(new ChunkConflict(
                                block.sourceIndex(), block.worldPos(),
                                protectedBlockEntity ? ChunkConflict.Kind.PROTECTED_BLOCK_ENTITY : ChunkConflict.Kind.EXTERNAL_BLOCK,
                                0, level.m_46467_() + 20L, diagnostic));
                    }
                    // The cursor moves past conflicting blocks too. They leave through the
                    // conflict list rather than by being retried here.
                    end = i + 1;
                }
            }
            // Checked after every batch, so with an open batch the deadline can be overrun by up
            // to one batch of 16 blocks.
            if (System.nanoTime() >= deadlineNanos) break;
        }
        // Completion needs both no pending permission wait and a cursor at the plan's end. Blocks
        // that conflicted still count as passed.
        boolean completed = permissionWait.isEmpty() && end == context.plan.blocks().size();
        if (end > start) {
            if (!visuallyApplied.isEmpty()) visuals.applied(task, visuallyApplied);
            // A fresh preview is sent only when the cursor crosses a multiple of 256. Example:
            // start 250 and end 266 give 0 and 1, so blocks 266 through 777 are previewed.
            if ((start / 256) != (end / 256) && end < context.plan.blocks().size()) {
                visuals.preview(task, context.plan.blocks().subList(end, Math.min(context.plan.blocks().size(), end + 512)));
            }
        }
        return new ChunkTaskController.ApplyResult(end, applied, completed, deferred, conflictEntries, permissionWait);
    }

    @Override
    public ChunkTaskController.FinalizeResult finalizeTask(ChunkTaskRecord task, int budget) throws IOException {
        TaskContext context = context(task);
        int minX = task.primaryChunk().m_45604_();
        int maxX = task.primaryChunk().m_45608_();
        int minZ = task.primaryChunk().m_45605_();
        int maxZ = task.primaryChunk().m_45609_();
        List<PlannedBlock> blocks = context.plan.blocks();
        // One finalize cursor spans the blocks and then the entities. Example: 100 blocks, 3
        // entities, cursor 98 and budget 4 settle blocks 98 and 99, then spawn entities 0 and 1,
        // ending at 102.
        int total = blocks.size() + context.entities.size();
        int start = Math.min(task.finalizeCursor(), total);
        int end = Math.min(total, start + budget);
        for (int i = start; i < Math.min(end, blocks.size()); i++) {
            PlannedBlock block = blocks.get(i);
            int x = block.worldPos().m_123341_();
            int z = block.worldPos().m_123343_();
            // A block on the primary chunk's edge needs all four horizontal neighbors to pass
            // m_46805_. Otherwise the call returns with the cursor at this block, so it is
            // retried.
            if (x == minX || x == maxX || z == minZ || z == maxZ) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbor = block.worldPos().m_121945_(direction);
                    if (!level.m_46805_(neighbor)) {
                        return new ChunkTaskController.FinalizeResult(i, i - start, false);
                    }
                }
            }
            String permissionWait = settlementPermission(block.worldPos());
            if (!permissionWait.isEmpty()) {
                return new ChunkTaskController.FinalizeResult(i, i - start, false, permissionWait);
            }
            // A false return from settlement is treated as a hard failure rather than a wait, so
            // the task fails instead of retrying.
            if (!PrefabWorldMutator.settleNeighbors(level, jobId, block.worldPos(), allowUnbreakable)) {
                throw new IOException("neighbor settlement changed protected block at " + block.worldPos());
            }
        }
        // The search box spans the primary chunk's full column between m_141937_ and m_151558_,
        // then passes through m_82400_(1.0D). It is handed to the spawner for every entity.
        AABB search = new AABB(
                task.primaryChunk().m_45604_(), level.m_141937_(), task.primaryChunk().m_45605_(),
                task.primaryChunk().m_45608_() + 1.0D, level.m_151558_(), task.primaryChunk().m_45609_() + 1.0D)
                .m_82400_(1.0D);
        for (int i = Math.max(start, blocks.size()); i < end; i++) {
            PlannedEntity entity = context.entities.get(i - blocks.size());
            // Both the entity's own position and any attachment position must pass; the first wait
            // returns the cursor at this entity.
            if (this.permissionActor != null) {
                BlockPos position = net.minecraft.core.BlockPos.m_274446_(entity.worldPos());
                String permissionWait = entityPositionPermission(position);
                if (permissionWait.isEmpty() && entity.attachmentPos() != null) {
                    permissionWait = entityPositionPermission(entity.attachmentPos());
                }
                if (!permissionWait.isEmpty()) {
                    return new ChunkTaskController.FinalizeResult(i, i - start, false, permissionWait);
                }
            }
            PrefabEntitySpawner.SpawnResult result = PrefabEntitySpawner.spawn(level, jobId, entity, search);
            // Only INVALID_NBT and REJECTED abort the task; every other spawn result lets
            // finalization continue.
            if (result == PrefabEntitySpawner.SpawnResult.INVALID_NBT || result == PrefabEntitySpawner.SpawnResult.REJECTED) {
                throw new IOException("entity " + entity.sourceIndex() + " could not spawn: " + result);
            }
        }
        boolean completed = end == total;
        if (completed) {
            contexts.remove(task.taskIndex());
        }
        return new ChunkTaskController.FinalizeResult(end, end - start, completed);
    }

    /**
     * Returns an empty string when settling at this position is allowed, otherwise a
     * provider-prefixed wait message. It checks the area, a write of the block's current state,
     * then the area of all six neighbors.
     */
    private String settlementPermission(BlockPos position) {
        if (permissionActor == null) return "";
        var area = PrefabClaimProtection.checkAreaPosition(permissionActor, level, position);
        if (!area.allowed()) return area.provider() + ": " + area.detail();
        var own = PrefabClaimProtection.checkDeploymentWrite(permissionActor, level, position, level.m_8055_(position), false);
        if (!own.allowed()) return own.provider() + ": " + own.detail();
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = position.m_121945_(direction);
            // Neighbors outside the range from m_141937_ up to m_151558_ are skipped, so blocks at
            // the vertical world limits are not blocked waiting on them.
            if (neighbor.m_123342_() < level.m_141937_() || neighbor.m_123342_() >= level.m_151558_()) continue;
            if (!level.m_46805_(neighbor)) return "minecraft: waiting for settlement neighbor chunk";
            var permission = PrefabClaimProtection.checkAreaPosition(permissionActor, level, neighbor);
            if (!permission.allowed()) return permission.provider() + ": " + permission.detail();
        }
        return "";
    }

    /**
     * Called only when permissionActor is set. Positions failing m_46805_ wait rather than being
     * checked.
     */
    private String entityPositionPermission(BlockPos position) {
        if (!level.m_46805_(position)) return "minecraft: waiting for entity region chunk";
        var permission = PrefabClaimProtection.checkAreaPosition(permissionActor, level, position);
        return permission.allowed() ? "" : permission.provider() + ": " + permission.detail();
    }

    /**
     * Builds the task's plan once and caches it. Pieces are matched by index with a linear scan of
     * the manifest, and any index that is absent fails the whole task.
     */
    private TaskContext context(ChunkTaskRecord task) throws IOException {
        TaskContext cached = contexts.get(task.taskIndex());
        if (cached != null) {
            return cached;
        }
        List<PlannedBlock> blocks = new ArrayList<>();
        List<PlannedEntity> entities = new ArrayList<>();
        for (int pieceIndex : task.pieceIndexes()) {
            StructurePiece piece = manifest.pieces().stream()
                    .filter(p -> p.index() == pieceIndex)
                    .findFirst()
                    .orElseThrow(() -> new IOException("manifest missing piece index " + pieceIndex));
            // Piece NBT comes through the shared PieceNbtCache, which loads missing entries from
            // the blob store.
            CompoundTag nbt = pieces.get(piece.content(), blobs::get);
            blocks.addAll(PiecePlanCompiler.compileBlocks(nbt, piece, level.m_9598_().m_255025_(Registries.f_256747_), transform, task.primaryChunk()));
            entities.addAll(PiecePlanCompiler.compileEntities(nbt, piece, transform, task.primaryChunk()));
        }
        // Order matters here: policy filtering, then optional loot stripping, then a stable sort
        // by m_123342_. Blocks at equal height keep their compiled order, and apply relies on this
        // ascending order for maximumY cutoffs.
        blocks.removeIf(block -> !placementPolicy.includesBlock(block));
        if (stripInitialContainerLoot) blocks.replaceAll(PrefabContainerLootPolicy::strip);
        blocks.sort(Comparator.comparingInt(b -> b.worldPos().m_123342_()));
        // With no blocks, a flat bounding box covers the chunk footprint. Its height comes from
        // the first entity's position, or m_141937_ when there are no entities.
        PlacementPlan plan = blocks.isEmpty()
                ? new PlacementPlan(List.of(), List.of(), new BoundingBox(
                        task.primaryChunk().m_45604_(),
                        entities.isEmpty() ? level.m_141937_() : net.minecraft.core.BlockPos.m_274446_(entities.get(0).worldPos()).m_123342_(),
                        task.primaryChunk().m_45605_(),
                        task.primaryChunk().m_45608_(),
                        entities.isEmpty() ? level.m_141937_() : net.minecraft.core.BlockPos.m_274446_(entities.get(0).worldPos()).m_123342_(),
                        task.primaryChunk().m_45609_()))
                : PiecePlanCompiler.taskPlan(blocks, task.primaryChunk());
        // Only the snapshotting phase may build a context without a snapshot. That context has an
        // empty expected list.
        if (task.snapshot() == null && task.phase() != ChunkTaskPhase.SNAPSHOTTING) {
            throw new IOException("task has no snapshot outside snapshot phase");
        }
        List<BlockState> expected = task.snapshot() == null
                ? List.of()
                : expected(task, plan);
        TaskContext created = new TaskContext(plan, expected, List.copyOf(entities));
        contexts.put(task.taskIndex(), created);
        // A preview is sent each time a context is built, including the rebuild after a snapshot.
        visuals.preview(task, plan.blocks());
        return created;
    }

    /**
     * The checks run in a fixed order, and the first failure's message is returned: world bounds,
     * an active retract placeholder, negative m_60800_, then occupancy under
     * REQUIRE_EMPTY_NON_AIR. An empty string means the target may be written.
     */
    private String ordinaryTargetWait(PlannedBlock block) {
        net.minecraft.core.BlockPos position = block.worldPos();
        if (level.m_151570_(position) || !level.m_6857_().m_61937_(position)) {
            return "minecraft: building target outside world bounds";
        }
        BlockState current = level.m_8055_(position);
        if (current.m_60734_() == ModBlocks.RETRACT_PLACEHOLDER.get()) {
            return "minecraft: active prefab placeholder at building target";
        }
        if (current.m_60800_(level, position) < 0.0F) {
            return "minecraft: unbreakable building target at " + position.m_123344_();
        }
        if (placementPolicy == BlockPlacementPolicy.REQUIRE_EMPTY_NON_AIR && !current.m_60795_()) {
            return "minecraft: occupied building target at " + position.m_123344_();
        }
        return "";
    }

    /**
     * A snapshot reference whose blob can no longer be read is a hard failure. The returned states
     * line up with plan.blocks by index.
     */
    private List<BlockState> expected(ChunkTaskRecord task, PlacementPlan plan) throws IOException {
        CompoundTag snapshot = blobs.get(task.snapshot());
        if (snapshot == null) {
            throw new IOException("missing task snapshot " + task.snapshot().blobId());
        }
        return PredeploymentSnapshot.expectedStates(snapshot, plan, level.m_9598_().m_255025_(Registries.f_256747_));
    }

    private record TaskContext(
            PlacementPlan plan,
            List<BlockState> expected,
            List<PlannedEntity> entities) {
    }

    /**
     * Both callbacks default to doing nothing, so NONE and partial implementations ignore any
     * events they do not override.
     */
    public interface VisualSink {
        VisualSink NONE = new VisualSink() {};

        default void preview(ChunkTaskRecord task, List<PlannedBlock> blocks) {
        }

        default void applied(ChunkTaskRecord task, List<PlannedBlock> blocks) {
        }
    }
}
