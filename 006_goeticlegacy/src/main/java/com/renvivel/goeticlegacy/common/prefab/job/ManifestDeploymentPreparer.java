/*
 * Turns a stored structure manifest into a durable deployment operation plus its per-chunk task
 * journal. prepare loads the manifest, plans tasks under a fresh id, and asks the operation store
 * to begin or return the operation for the key. If a different operation comes back, tasks are
 * re-planned under its id and settings. The task store is then filled in or checked against those
 * tasks, an optional scope baseline is prepared, and the durable records are returned. The
 * narrower prepare overloads only fill defaults and delegate down to the widest one.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class ManifestDeploymentPreparer {

    private final DeploymentOperationStore operations;
    private final ChunkTaskStore tasks;
    private final StructureBlobStore blobs;
    /**
     * Optional; when null, new operations never request scope-baseline capture.
     */
    private final ScopeBaselineStore scopeBaselines;

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs) {
        this(operations, tasks, blobs, null);
    }

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs, ScopeBaselineStore scopeBaselines) {
        this.operations = operations;
        this.tasks = tasks;
        this.blobs = blobs;
        this.scopeBaselines = scopeBaselines;
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension, StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision) throws IOException {
        // The settlement id comes from nameUUIDFromBytes over the operation key, so repeated calls
        // with the same key yield the same settlement id; its amount is 0.
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision, new SoulSettlement(UUID.nameUUIDFromBytes(("manifest-settlement/" + operationKey).getBytes(StandardCharsets.UTF_8)), 0), false, BlockPlacementPolicy.FORCE_OVERWRITE, "silent", JobExecutionProfile.normal());
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension, StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision, SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme) throws IOException {
        // Effects are enabled for every theme except "silent".
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision, settlement, consumeOneUse, blockPlacementPolicy, visualTheme, new JobExecutionProfile(1, 1f, !"silent".equals(visualTheme)));
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension, StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision, SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme, JobExecutionProfile executionProfile) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision, settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile, PrefabVisualTier.LIGHT);
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension, StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision, SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme, JobExecutionProfile executionProfile, PrefabVisualTier visualTier) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision, settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile, visualTier, false);
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension, StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision, SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme, JobExecutionProfile executionProfile, PrefabVisualTier visualTier, boolean stripInitialContainerLoot) throws IOException {
        // Piece blobs are read lazily during planning, so a missing piece surfaces there rather
        // than here.
        var manifest = new StructureBundleImporter(blobs).load(manifestRef);
        // Used only if the store adopts this proposal; otherwise the existing operation's id wins.
        UUID proposedId = UUID.randomUUID();
        List<ChunkTaskRecord> proposedTasks;
        try {
            // Baseline capture needs a baseline store and is skipped for the
            // "personal_court_expansion" theme.
            boolean scopeBaseline = scopeBaselines != null && !"personal_court_expansion".equals(visualTheme);
            proposedTasks = ChunkTaskPlanner.planExact(proposedId, manifest, transform, ref -> {
                // The planner callback cannot throw a checked IOException, so it is wrapped here
                // and unwrapped by the catch below.
                try { return blobs.get(ref); } catch (IOException e) { throw new PieceReadFailure(e); }
            }, scopeBaseline);
        } catch (PieceReadFailure f) { throw f.io; }

        // The baseline flag is recomputed with the same condition used for planning, so the record
        // matches the proposed tasks.
        var proposed = new DeploymentOperationRecord(proposedId, operationKey, blueprintId, actorId, dimension,
                manifestRef, transform, UUID.randomUUID(), proposedTasks.size(), expectedBlueprintRevision,
                DeploymentOperationPhase.PREPARED, settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile, scopeBaselines != null && !"personal_court_expansion".equals(visualTheme), visualTier, stripInitialContainerLoot);
        // The returned operation may be an existing one for this key, and started reports the
        // store's answer about it.
        var begun = operations.beginOrGet(proposed);
        var effective = begun.operation();

        // Proposed tasks carry proposedId, so they are valid only when the store kept this
        // proposal; otherwise re-plan with the stored operation.
        var expected = effective.operationId().equals(proposedId)
                ? proposedTasks
                : replan(effective, manifest);
        repairTaskJournal(effective, expected);
        // Reloaded so the caller gets the durable task records, which may predate this call,
        // rather than the freshly planned ones.
        var durableTasks = tasks.loadOperation(effective.operationId());
        if (effective.captureScopeBaseline()) {
            // An adopted operation can have the baseline flag set even when this preparer was
            // built without a baseline store.
            if (scopeBaselines == null) {
                throw new IOException("scope-baseline store is required");
            }

            // The baseline covers the durable tasks within the structure bounds after the stored
            // transform is applied.
            scopeBaselines.prepare(
                    effective.operationId(),
                    durableTasks,
                    StructureBounds.transformed(effective.transform()));
        }

        return new PreparedOperation(effective, durableTasks, begun.started());
    }

    /**
     * Re-plans from the stored operation's id, transform and baseline flag, not the caller's
     * arguments, so task records line up with what was persisted.
     */
    private List<ChunkTaskRecord> replan(DeploymentOperationRecord operation, StructureManifest manifest) throws IOException {
        try {
            return ChunkTaskPlanner.planExact(
                operation.operationId(),
                manifest,
                operation.transform(),
                ref -> {
                    try {
                        return blobs.get(ref);
                    } catch (IOException e) {
                        throw new PieceReadFailure(e);
                    }
                },
                operation.captureScopeBaseline());
        } catch (PieceReadFailure f) {
            throw f.io;
        }
    }

    /**
     * Makes the task journal match the plan: missing tasks are saved, present ones must agree. For
     * example, with three planned tasks and only indexes 0 and 1 stored, index 2 is written.
     * Repeating the call after an interruption is therefore harmless.
     */
    private void repairTaskJournal(DeploymentOperationRecord operation, List<ChunkTaskRecord> expected) throws IOException {
        // A changed task count means the manifest or planning now differs from when the operation
        // was recorded.
        if (expected.size() != operation.taskCount()) {
            throw new IOException("operation task count changed");
        }

        for (ChunkTaskRecord task : expected) {
            ChunkTaskRecord durable = tasks.load(operation.operationId(), task.taskIndex());

            if (durable == null) {
                tasks.save(task);
                continue;
            }

            // Only the primary chunk and piece indexes are compared; other fields of a stored task
            // are kept as they are.
            if (!durable.primaryChunk().equals(task.primaryChunk())
                    || !durable.pieceIndexes().equals(task.pieceIndexes())) {

                throw new IOException("durable task graph differs at " + task.taskIndex());
            }
        }
    }

    /**
     * Result of prepare: the effective operation, its durable tasks, and the started flag from
     * beginOrGet.
     */
    public record PreparedOperation(
            DeploymentOperationRecord operation,
            List<ChunkTaskRecord> tasks,
            boolean started) {
    }

    /**
     * Carries the original IOException out of the planner callback so prepare and replan can
     * rethrow it unchanged.
     */
    private static final class PieceReadFailure extends RuntimeException {
        private final IOException io;
        private PieceReadFailure(IOException io) { super(io); this.io = io; }
    }
}
