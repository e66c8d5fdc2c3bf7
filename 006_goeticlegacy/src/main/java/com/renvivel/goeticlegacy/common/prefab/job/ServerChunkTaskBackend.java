/*
 * Runs one chunk task of a structure placement against a server level, following the controller's
 * phases. On first use a task's pieces are compiled into a placement context: blocks sorted by Y,
 * the states expected from the stored snapshot, and entities. That context is cached by task
 * index. captureSnapshot stores a snapshot of the plan's area and drops the cache. apply places
 * blocks from the task cursor within a count and a deadline, and finalizeTask then updates blocks
 * on the chunk's edge and spawns entities. The visual sink is told about upcoming and placed
 * blocks throughout.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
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
    /**
     * Per-task cache keyed by task index; entries are removed after a snapshot is captured and
     * when finalization completes, and are otherwise rebuilt on demand.
     */
    private final Map<Integer, TaskContext> contexts = new HashMap<>();

    /**
     * The shorter constructors fill in defaults: no visual sink, unbreakable blocks not allowed,
     * container loot kept.
     */
    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest,
                                  StructureTransform transform, BlockPlacementPolicy placementPolicy,
                                  StructureBlobStore blobs, PieceNbtCache pieces) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, VisualSink.NONE);
    }

    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest,
                                  StructureTransform transform, BlockPlacementPolicy placementPolicy,
                                  StructureBlobStore blobs, PieceNbtCache pieces, VisualSink visuals) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, visuals, false);
    }

    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest,
                                  StructureTransform transform, BlockPlacementPolicy placementPolicy,
                                  StructureBlobStore blobs, PieceNbtCache pieces, VisualSink visuals,
                                  boolean allowUnbreakable) {
        this(level, jobId, manifest, transform, placementPolicy, blobs, pieces, visuals, allowUnbreakable, false);
    }

    public ServerChunkTaskBackend(ServerLevel level, UUID jobId, StructureManifest manifest,
                                  StructureTransform transform, BlockPlacementPolicy placementPolicy,
                                  StructureBlobStore blobs, PieceNbtCache pieces, VisualSink visuals,
                                  boolean allowUnbreakable, boolean stripInitialContainerLoot) {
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
    }

    @Override
    public boolean chunkReady(ChunkTaskRecord task) {
        return level.m_7232_(task.primaryChunk().f_45578_, task.primaryChunk().f_45579_);
    }

    @Override
    public StructureRef.Blob captureSnapshot(ChunkTaskRecord task) throws IOException {
        // Dropping the context after the snapshot means the next call rebuilds it, and the
        // expected states are then read from the task's snapshot instead of being left empty.
        PlacementPlan plan = context(task).plan;
        StructureRef.Blob snapshot = blobs.put(PredeploymentSnapshot.captureLoaded(level, plan));
        contexts.remove(task.taskIndex());
        return snapshot;
    }

    @Override
    public ChunkTaskController.ApplyResult apply(ChunkTaskRecord task, int budget) throws IOException {
        // Long.MAX_VALUE as deadline means only the block budget limits this call.
        return apply(task, budget, Long.MAX_VALUE);
    }

    @Override
    public ChunkTaskController.ApplyResult apply(ChunkTaskRecord task, int budget, long deadlineNanos) throws IOException {
        TaskContext context = context(task);
        // The cursor is clamped to the plan size, and a budget of zero or less processes nothing
        // and returns the same cursor.
        int start = Math.min(task.cursor(), context.plan.blocks().size());
        int limit = Math.min(context.plan.blocks().size(), start + budget);
        int end = start;
        int appliedCount = 0;
        List<PlannedBlock> visuallyApplied = new ArrayList<>();
        List<String> deferred = new ArrayList<>();
        List<ChunkConflict> conflictEntries = new ArrayList<>();
        for (int i = start; i < limit; i++) {
            // As in the scanner, the first block is always attempted before the deadline is
            // checked.
            if (i > start && System.nanoTime() >= deadlineNanos) {
                break;
            }
            PlannedBlock block = context.plan.blocks().get(i);
            // Under FORCE_OVERWRITE no expected state is passed; otherwise the expected list is
            // indexed the same way as the plan's blocks.
            BlockState expected = placementPolicy == BlockPlacementPolicy.FORCE_OVERWRITE ? null : context.expected.get(i);
            // Each block goes in its own one-element batch, so a conflict on one block does not
            // hold back the others.
            PrefabWorldMutator.BatchResult applied = PrefabWorldMutator.apply(level, jobId, List.of(new PrefabWorldMutator.BlockMutation(
                    block.worldPos(), expected, block.state(), block.blockEntityNbt(), allowUnbreakable)));
            appliedCount += applied.applied();
            if (applied.successful()) {
                visuallyApplied.add(block);
            }
            if (!applied.successful()) {
                String diagnostic = applied.conflicts().get(0).reason();
                deferred.add(diagnostic);
                // A failure counts as a protected block entity when the level reports a block
                // entity at that position now, otherwise as an external block; the value passed
                // after the 0 is the level's m_46467_ plus 20.
                boolean protectedBlockEntity = level.m_7702_(block.worldPos()) != null;
                conflictEntries.add(new ChunkConflict(block.sourceIndex(), block.worldPos(),
                        protectedBlockEntity ? ChunkConflict.Kind.PROTECTED_BLOCK_ENTITY : ChunkConflict.Kind.EXTERNAL_BLOCK,
                        0, level.m_46467_() + 20L, diagnostic));
            }
            // The cursor moves past failed blocks as well; they are reported through the deferred
            // and conflict lists, not retried by this cursor.
            end = i + 1;
        }
        boolean completed = end == context.plan.blocks().size();
        if (end > start) {
            if (!visuallyApplied.isEmpty()) {
                visuals.applied(task, visuallyApplied);
            }
            // A new preview of up to 512 upcoming blocks is sent only when the cursor crosses a
            // multiple of 256; for example start 200 and end 300 gives 0 and 1, so blocks 300 to
            // 811 are previewed.
            if (start / 256 != end / 256 && end < context.plan.blocks().size()) {
                visuals.preview(task, context.plan.blocks().subList(end, Math.min(context.plan.blocks().size(), end + 512)));
            }
        }
        return new ChunkTaskController.ApplyResult(end, appliedCount, completed, deferred, conflictEntries);
    }

    @Override
    public ChunkTaskController.FinalizeResult finalizeTask(ChunkTaskRecord task, int budget) throws IOException {
        TaskContext context = context(task);
        int minX = task.primaryChunk().m_45604_();
        int maxX = task.primaryChunk().m_45608_();
        int minZ = task.primaryChunk().m_45605_();
        int maxZ = task.primaryChunk().m_45609_();
        // Border blocks are those on the primary chunk's minimum or maximum X or Z column,
        // filtered from the Y-sorted plan.
        List<PlannedBlock> border = context.plan.blocks().stream().filter(block -> {
            int x = block.worldPos().m_123341_();
            int z = block.worldPos().m_123343_();
            return x == minX || x == maxX || z == minZ || z == maxZ;
        }).toList();
        // One cursor spans both stages: indices below the border count are border blocks, and the
        // rest index into the entity list.
        int total = border.size() + context.entities.size();
        int start = Math.min(task.finalizeCursor(), total);
        int end = Math.min(total, start + budget);
        for (int i = start; i < Math.min(end, border.size()); i++) {
            PlannedBlock block = border.get(i);
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = block.worldPos().m_121945_(direction);
                // If any horizontal neighbour fails the m_46805_ check, the call returns the
                // starting cursor with no progress, so the whole slice is done again on a later
                // call.
                if (!level.m_46805_(neighbor)) {
                    return new ChunkTaskController.FinalizeResult(start, 0, false);
                }
            }
            level.m_46672_(block.worldPos(), block.state().m_60734_());
        }
        // The search box covers the chunk's full height, with maximum X and Z raised by one so the
        // last block column is inside, and is then grown by one block on every side.
        AABB search = new AABB(task.primaryChunk().m_45604_(), level.m_141937_(), task.primaryChunk().m_45605_(),
                task.primaryChunk().m_45608_() + 1.0D, level.m_151558_(), task.primaryChunk().m_45609_() + 1.0D);
        search = search.m_82400_(1.0D);
        // Entity indices start no lower than the border count, so a slice that holds only border
        // blocks spawns nothing.
        for (int i = Math.max(start, border.size()); i < end; i++) {
            PlannedEntity entity = context.entities.get(i - border.size());
            PrefabEntitySpawner.SpawnResult result = PrefabEntitySpawner.spawn(level, jobId, entity, search);
            // Only INVALID_NBT and REJECTED fail the task; any other spawn result counts as done.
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

    private TaskContext context(ChunkTaskRecord task) throws IOException {
        TaskContext cached = contexts.get(task.taskIndex());
        if (cached != null) {
            return cached;
        }
        List<PlannedBlock> blocks = new ArrayList<>();
        List<PlannedEntity> entities = new ArrayList<>();
        for (int pieceIndex : task.pieceIndexes()) {
            // A piece index missing from the manifest fails the whole context build with an
            // IOException.
            StructurePiece piece = manifest.pieces().stream().filter(p -> p.index() == pieceIndex).findFirst()
                    .orElseThrow(() -> new IOException("manifest missing piece index " + pieceIndex));
            // Piece NBT comes through the piece cache, which is given the blob store's get as its
            // loader.
            CompoundTag nbt = pieces.get(piece.content(), blobs::get);
            blocks.addAll(PiecePlanCompiler.compileBlocks(nbt, piece, level.m_9598_().m_255025_(Registries.f_256747_),
                    transform, task.primaryChunk()));
            entities.addAll(PiecePlanCompiler.compileEntities(nbt, piece, transform, task.primaryChunk()));
        }
        if (stripInitialContainerLoot) {
            blocks.replaceAll(PrefabContainerLootPolicy::strip);
        }
        // Sorting by Y places lower layers first; the sort is stable, so blocks on the same layer
        // keep their compile order.
        blocks.sort(Comparator.comparingInt(b -> b.worldPos().m_123342_()));
        PlacementPlan plan;
        if (blocks.isEmpty()) {
            // With no blocks, the plan gets a flat box over the chunk at the first entity's Y, or
            // at the level's m_141937_ value when there are no entities either.
            int y = entities.isEmpty() ? level.m_141937_() : BlockPos.m_274446_(entities.get(0).worldPos()).m_123342_();
            plan = new PlacementPlan(List.of(), List.of(), new BoundingBox(task.primaryChunk().m_45604_(),
                    y, task.primaryChunk().m_45605_(), task.primaryChunk().m_45608_(), y, task.primaryChunk().m_45609_()));
        } else {
            plan = PiecePlanCompiler.taskPlan(blocks, task.primaryChunk());
        }
        // A task may lack a snapshot only while snapshotting; in that case the expected list stays
        // empty.
        if (task.snapshot() == null && task.phase() != ChunkTaskPhase.SNAPSHOTTING) {
            throw new IOException("task has no snapshot outside snapshot phase");
        }
        List<BlockState> expected = task.snapshot() == null ? List.of() : expected(task, plan);
        TaskContext created = new TaskContext(plan, expected, List.copyOf(entities));
        contexts.put(task.taskIndex(), created);
        // Every rebuild previews the whole plan, including the rebuild that follows a snapshot.
        visuals.preview(task, plan.blocks());
        return created;
    }

    private List<BlockState> expected(ChunkTaskRecord task, PlacementPlan plan) throws IOException {
        CompoundTag snapshot = blobs.get(task.snapshot());
        // A snapshot reference that the store cannot resolve is reported as an IOException.
        if (snapshot == null) {
            throw new IOException("missing task snapshot " + task.snapshot().blobId());
        }
        return PredeploymentSnapshot.expectedStates(snapshot, plan, level.m_9598_().m_255025_(Registries.f_256747_));
    }

    private record TaskContext(PlacementPlan plan, List<BlockState> expected, List<PlannedEntity> entities) {
    }

    /**
     * Both callbacks default to doing nothing, so NONE ignores every notification and
     * implementations override only what they need.
     */
    public interface VisualSink {
        VisualSink NONE = new VisualSink() {
        };

        default void preview(ChunkTaskRecord task, List<PlannedBlock> blocks) {
        }

        default void applied(ChunkTaskRecord task, List<PlannedBlock> blocks) {
        }
    }
}
