/*
 * Turns a structure manifest into a stored deployment operation and its chunk task rows, keyed by
 * an operation key so that repeated calls reuse one operation. A known key reloads the manifest
 * frozen on the stored operation and replans its tasks. A new key plans tasks under a fresh id,
 * then asks the operation store to begin or return an operation, replanning when another operation
 * wins. Either path then writes missing task rows, checks existing ones against the plan, and,
 * when the operation asks for it, prepares scope baselines from the stored rows.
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

/**
 * Prepares deployment from a manifest.  The operation row is saved before
 * chunk tasks are written.
 */
public final class ManifestDeploymentPreparer {
    private final DeploymentOperationStore operations;
    private final ChunkTaskStore tasks;
    private final StructureBlobStore blobs;
    /**
     * Null when built with the three-store constructor, which turns off scope-baseline capture for
     * new operations.
     */
    private final ScopeBaselineStore scopeBaselines;

    public ManifestDeploymentPreparer(
            DeploymentOperationStore operations,
            ChunkTaskStore tasks,
            StructureBlobStore blobs
    ) {
        this(operations, tasks, blobs, null);
    }

    public ManifestDeploymentPreparer(
            DeploymentOperationStore operations,
            ChunkTaskStore tasks,
            StructureBlobStore blobs,
            ScopeBaselineStore scopeBaselines
    ) {
        this.operations = operations;
        this.tasks = tasks;
        this.blobs = blobs;
        this.scopeBaselines = scopeBaselines;
    }

    public PreparedOperation prepare(
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifestRef,
            StructureTransform transform,
            long expectedBlueprintRevision
    ) throws IOException {
        // The default settlement id is name-based on the operation key, so the same key always
        // yields the same id. Other defaults are no one-use consumption, forced overwrite, the
        // "silent" theme and the normal profile.
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform,
                expectedBlueprintRevision, new SoulSettlement(UUID.nameUUIDFromBytes(
                        ("manifest-settlement/" + operationKey).getBytes(StandardCharsets.UTF_8)), 0),
                false, BlockPlacementPolicy.FORCE_OVERWRITE, "silent",
                JobExecutionProfile.normal());
    }

    public PreparedOperation prepare(
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifestRef,
            StructureTransform transform,
            long expectedBlueprintRevision,
            SoulSettlement settlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme
    ) throws IOException {
        // Effects are enabled for every theme except "silent", with an interval of 1 and a
        // multiplier of 1.0.
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef,
                transform, expectedBlueprintRevision, settlement, consumeOneUse,
                blockPlacementPolicy, visualTheme,
                new JobExecutionProfile(1, 1.0F, !"silent".equals(visualTheme)));
    }

    public PreparedOperation prepare(
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifestRef,
            StructureTransform transform,
            long expectedBlueprintRevision,
            SoulSettlement settlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme,
            JobExecutionProfile executionProfile
    ) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef,
                transform, expectedBlueprintRevision, settlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile,
                PrefabVisualTier.LIGHT);
    }

    public PreparedOperation prepare(
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifestRef,
            StructureTransform transform,
            long expectedBlueprintRevision,
            SoulSettlement settlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme,
            JobExecutionProfile executionProfile,
            PrefabVisualTier visualTier
    ) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef,
                transform, expectedBlueprintRevision, settlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, visualTier, false);
    }

    public PreparedOperation prepare(
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifestRef,
            StructureTransform transform,
            long expectedBlueprintRevision,
            SoulSettlement settlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme,
            JobExecutionProfile executionProfile,
            PrefabVisualTier visualTier,
            boolean stripInitialContainerLoot
    ) throws IOException {
        // An existing operation wins over every argument: its own manifest and transform are used,
        // and started is false.
        DeploymentOperationRecord existing = operations.getByKey(operationKey);
        if (existing != null) {
            StructureManifest frozen = new StructureBundleImporter(blobs).load(existing.manifest());
            return completePreparation(existing, replan(existing, frozen), false);
        }

        StructureManifest manifest = new StructureBundleImporter(blobs).load(manifestRef);
        // Only a proposal. If the store returns another operation for this key, the id and the
        // tasks planned with it are dropped.
        UUID proposedId = UUID.randomUUID();
        final List<ChunkTaskRecord> proposedTasks;
        try {
            // A baseline is captured only when a baseline store exists and the theme is not
            // "personal_court_expansion". The record below stores the same test as its capture
            // flag.
            boolean scopeBaseline = scopeBaselines != null
                    && !"personal_court_expansion".equals(visualTheme);
            // The planner's loader cannot throw IOException, so read failures travel out wrapped
            // and are unwrapped below, letting callers see the original IOException.
            proposedTasks = ChunkTaskPlanner.planExact(proposedId, manifest, transform,
                    ref -> {
                        try { return blobs.get(ref); }
                        catch (IOException e) { throw new PieceReadFailure(e); }
                    }, scopeBaseline);
        } catch (PieceReadFailure failure) {
            throw failure.io;
        }
        // Bottom-up placement is capped at four chunk tasks. For example, a plan of five tasks
        // fails here before the operation row is written.
        if (executionProfile.blockOrder() == BlockPlacementOrder.BOTTOM_UP
                && proposedTasks.size() > 4) {
            throw new IOException("height-ordered deployment supports at most four world chunks");
        }
        DeploymentOperationRecord proposed = new DeploymentOperationRecord(
                proposedId, operationKey, blueprintId, actorId, dimension,
                manifestRef, transform, UUID.randomUUID(), proposedTasks.size(),
                expectedBlueprintRevision, DeploymentOperationPhase.PREPARED,
                settlement, consumeOneUse, blockPlacementPolicy, visualTheme,
                executionProfile, scopeBaselines != null
                        && !"personal_court_expansion".equals(visualTheme),
                visualTier, stripInitialContainerLoot);
        // beginOrGet reports whether this call created the operation; when another record already
        // holds the key, its operation comes back instead.
        DeploymentOperationStore.BeginResult begun = operations.beginOrGet(proposed);
        DeploymentOperationRecord effective = begun.operation();

        List<ChunkTaskRecord> expected;
        if (effective.operationId().equals(proposedId)) {
            expected = proposedTasks;
        } else {
            // Task rows carry their operation id, so tasks planned under the dropped id would not
            // match the winner and are planned again for it.
            expected = replan(effective, manifest);
        }
        return completePreparation(effective, expected, begun.started());
    }

    /**
     * Tasks are reread from the store after repair, so the result reflects saved progress rather
     * than the fresh plan. An operation flagged for baselines fails here if this instance has no
     * baseline store.
     */
    private PreparedOperation completePreparation(DeploymentOperationRecord effective,
            List<ChunkTaskRecord> expected, boolean started) throws IOException {
        repairTaskJournal(effective, expected);
        List<ChunkTaskRecord> durableTasks = tasks.loadOperation(effective.operationId());
        if (effective.captureScopeBaseline()) {
            if (scopeBaselines == null) {
                throw new IOException("scope-baseline store is required");
            }
            scopeBaselines.prepare(effective.operationId(), durableTasks,
                    StructureBounds.transformed(effective.transform()));
        }
        return new PreparedOperation(effective, durableTasks, started);
    }

    /**
     * Planning depends on the operation's own id, transform and baseline flag, so the same
     * manifest gives the same task graph again.
     */
    private List<ChunkTaskRecord> replan(DeploymentOperationRecord operation, StructureManifest manifest)
            throws IOException {
        try {
            return ChunkTaskPlanner.planExact(operation.operationId(), manifest,
                    operation.transform(), ref -> {
                        try { return blobs.get(ref); }
                        catch (IOException e) { throw new PieceReadFailure(e); }
                    }, operation.captureScopeBaseline());
        } catch (PieceReadFailure failure) {
            throw failure.io;
        }
    }

    /**
     * Saves only absent task rows and refuses any difference at indices that
     * already have a durable row.
     */
    private void repairTaskJournal(DeploymentOperationRecord operation,
            List<ChunkTaskRecord> expected) throws IOException {
        // A different task count means the manifest or transform no longer plans the same graph,
        // so nothing is written.
        if (expected.size() != operation.taskCount()) {
            throw new IOException("operation task count changed");
        }
        for (ChunkTaskRecord task : expected) {
            ChunkTaskRecord durable = tasks.load(operation.operationId(), task.taskIndex());
            if (durable == null) {
                tasks.save(task);
                continue;
            }
            // Only chunk and piece assignment are compared. Phase, cursor and snapshot may differ
            // because stored rows move on as work runs.
            if (!durable.primaryChunk().equals(task.primaryChunk())
                    || !durable.pieceIndexes().equals(task.pieceIndexes())) {
                throw new IOException("durable task graph differs at " + task.taskIndex());
            }
        }
    }

    /** Carries the checked storage exception out of the piece-loading lambda. */
    private static final class PieceReadFailure extends RuntimeException {
        private final IOException io;

        private PieceReadFailure(IOException io) {
            super(io);
            this.io = io;
        }
    }

    /**
     * started is true only when this call created the operation row.
     */
    public record PreparedOperation(
            DeploymentOperationRecord operation,
            List<ChunkTaskRecord> tasks,
            boolean started
    ) {}
}
