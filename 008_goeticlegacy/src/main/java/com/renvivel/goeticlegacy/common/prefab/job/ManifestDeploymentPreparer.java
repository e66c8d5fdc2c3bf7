/*
 * Prepares a deployment operation from a structure manifest by loading it through the blob store,
 * planning per-chunk tasks with ChunkTaskPlanner, recording the operation with beginOrGet, and
 * returning it with its durable task list. A repeat call whose key already has a record ignores
 * the caller's manifest and options: it replans from the manifest stored on that record, so
 * retries reconcile with what was already accepted. Full-box-protection policies write tasks,
 * scope baselines and clear-area state before the record is begun, and are later checked strictly
 * with no repair. Other policies fill in missing task rows after the record exists. Optional
 * stores may be null, and any path that needs one then fails with IOException.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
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
     * Null when built with the three-argument constructor; it is required whenever a scope
     * baseline is captured.
     */
    private final ScopeBaselineStore scopeBaselines;
    /**
     * Null unless the five-argument constructor is used; it is only needed for
     * CLEAR_AREA_THEN_BUILD.
     */
    private final PermanentClearStore clearAreas;

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks,
            StructureBlobStore blobs) {
        this(operations, tasks, blobs, null);
    }

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks,
            StructureBlobStore blobs, ScopeBaselineStore scopeBaselines) {
        this(operations, tasks, blobs, scopeBaselines, null);
    }

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks,
            StructureBlobStore blobs, ScopeBaselineStore scopeBaselines, PermanentClearStore clearAreas) {
        this.operations = operations;
        this.tasks = tasks;
        this.blobs = blobs;
        this.scopeBaselines = scopeBaselines;
        this.clearAreas = clearAreas;
    }

    /**
     * Settlement defaults to a UUID derived by nameUUIDFromBytes from "manifest-settlement/" plus
     * the key, with 0 as its second argument, so every retry with the same key gets the same
     * settlement id; other defaults are no one-use consumption, FORCE_OVERWRITE, the "silent"
     * theme and the normal profile.
     */
    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision)
            throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform,
                expectedBlueprintRevision, new SoulSettlement(UUID.nameUUIDFromBytes(
                        ("manifest-settlement/" + operationKey).getBytes(StandardCharsets.UTF_8)), 0),
                false, BlockPlacementPolicy.FORCE_OVERWRITE, "silent", JobExecutionProfile.normal());
    }

    /**
     * Builds the profile with 1 and 1.0F and a visual flag that is true for any theme other than
     * "silent".
     */
    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
            SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform,
                expectedBlueprintRevision, settlement, consumeOneUse, blockPlacementPolicy,
                visualTheme, new JobExecutionProfile(1, 1.0F, !"silent".equals(visualTheme)));
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
            SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme, JobExecutionProfile executionProfile) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision,
                settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile,
                PrefabVisualTier.LIGHT);
    }

    /**
     * Defaults stripInitialContainerLoot to false; the overload above defaults the tier to LIGHT.
     */
    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
            SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme, JobExecutionProfile executionProfile, PrefabVisualTier visualTier) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision,
                settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile, visualTier, false);
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
            SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme, JobExecutionProfile executionProfile, PrefabVisualTier visualTier,
            boolean stripInitialContainerLoot) throws IOException {
        // An existing key makes the call idempotent: started is reported as false and the plan
        // comes from the stored manifest and transform, not from this call's arguments.
        DeploymentOperationRecord existing = operations.getByKey(operationKey);
        if (existing != null) {
            StructureManifest frozen = new StructureBundleImporter(blobs).load(existing.manifest());
            return completePreparation(existing, replan(existing, frozen), false);
        }
        StructureManifest manifest = new StructureBundleImporter(blobs).load(manifestRef);
        // A fresh random id; it only becomes the operation id if beginOrGet accepts this proposal.
        UUID proposedId = UUID.randomUUID();
        // Forced on for full-box policies; otherwise on whenever a baseline store was supplied,
        // except for the "personal_court_expansion" theme. Example: a policy without full-box
        // protection, a store present and theme "silent" gives true; the same call with
        // "personal_court_expansion", or with no store, gives false.
        boolean scopeBaseline = blockPlacementPolicy.requiresFullBoxProtection()
                || (scopeBaselines != null && !"personal_court_expansion".equals(visualTheme));
        // Only a full-box policy with no store reaches this.
        if (scopeBaseline && scopeBaselines == null) throw new IOException("scope-baseline store is required");
        List<ChunkTaskRecord> proposedTasks;
        // The planner's piece loader cannot throw a checked exception, so a blob read failure is
        // wrapped in PieceReadFailure and unwrapped here, and callers see the original
        // IOException.
        try {
            proposedTasks = ChunkTaskPlanner.planExact(proposedId, manifest, transform, ref -> {
                try { return blobs.get(ref); }
                catch (IOException ex) { throw new PieceReadFailure(ex); }
            }, scopeBaseline);
        } catch (PieceReadFailure failure) { throw failure.io; }
        // Checked before anything is written, so five planned tasks with BOTTOM_UP fail with no
        // stored state.
        if (executionProfile.blockOrder() == BlockPlacementOrder.BOTTOM_UP
                && proposedTasks.size() > 4) {
            throw new IOException("height-ordered deployment supports at most four world chunks");
        }
        DeploymentOperationRecord proposed = new DeploymentOperationRecord(proposedId, operationKey, blueprintId,
                actorId, dimension, manifestRef, transform, UUID.randomUUID(), proposedTasks.size(),
                expectedBlueprintRevision, DeploymentOperationPhase.PREPARED, settlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, scopeBaseline, visualTier,
                stripInitialContainerLoot);
        // For full-box policies, tasks, baselines and clear-area state are all written under the
        // proposed id before the operation record exists.
        if (blockPlacementPolicy.requiresFullBoxProtection()) {
            // Guards against the random id matching task rows already in the store.
            if (!tasks.loadOperation(proposedId).isEmpty())
                throw new IOException("new task identity already exists");
            for (ChunkTaskRecord task : proposedTasks) tasks.save(task);
            scopeBaselines.prepare(proposedId, proposedTasks, StructureBounds.transformed(transform));
            if (blockPlacementPolicy == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD) {
                if (clearAreas == null) throw new IOException("permanent-clear store is required");
                clearAreas.initialize(proposed);
            }
        }
        // Returns either this proposal or the record already stored under the key; started is
        // passed through unchanged.
        DeploymentOperationStore.BeginResult begun = operations.beginOrGet(proposed);
        DeploymentOperationRecord effective = begun.operation();
        // When another record won, its tasks are replanned with its own id, transform and capture
        // flag, but from the manifest loaded in this call.
        List<ChunkTaskRecord> expected = effective.operationId().equals(proposedId)
                ? proposedTasks : replan(effective, manifest);
        return completePreparation(effective, expected, begun.started());
    }

    /**
     * Full-box operations are only validated against the plan, never repaired; other operations
     * have missing task rows written, then reloaded from the store.
     */
    private PreparedOperation completePreparation(DeploymentOperationRecord effective,
            List<ChunkTaskRecord> expected, boolean started) throws IOException {
        if (effective.blockPlacementPolicy().requiresFullBoxProtection()) {
            validateAccepted(effective, expected);
            return new PreparedOperation(effective, tasks.loadOperation(effective.operationId()), started);
        }
        repairTaskJournal(effective, expected);
        List<ChunkTaskRecord> durableTasks = tasks.loadOperation(effective.operationId());
        // Baselines are prepared from the reloaded durable tasks, not from the plan, so they match
        // what is actually stored.
        if (effective.captureScopeBaseline()) {
            if (scopeBaselines == null) throw new IOException("scope-baseline store is required");
            scopeBaselines.prepare(effective.operationId(), durableTasks,
                    StructureBounds.transformed(effective.transform()));
        }
        return new PreparedOperation(effective, durableTasks, started);
    }

    /**
     * Only valid for full-box policies; the expected graph is replanned from the manifest stored
     * on the record.
     */
    public void validateAccepted(DeploymentOperationRecord operation) throws IOException {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection())
            throw new IOException("accepted graph validation requires an ordinary full-box policy");
        validateAccepted(operation, replan(operation, new StructureBundleImporter(blobs).load(operation.manifest())));
    }

    /**
     * Does nothing for other policies. For full-box ones the graph must validate, the operation
     * must not be awaiting site admission, and every stored baseline record must be complete.
     */
    public void validatePaymentReady(DeploymentOperationRecord operation) throws IOException {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection()) return;
        validateAccepted(operation);
        if (operation.awaitingSiteAdmission() || scopeBaselines.loadOperation(operation.operationId()).stream()
                .anyMatch(record -> !record.complete()))
            throw new IOException("Ordinary deployment payment requires complete site admission");
    }

    /**
     * Needs the operation to have captured baselines, a baseline store to be present, and the plan
     * size to equal the recorded task count.
     */
    private void validateAccepted(DeploymentOperationRecord operation, List<ChunkTaskRecord> expected)
            throws IOException {
        if (!operation.captureScopeBaseline() || scopeBaselines == null
                || expected.size() != operation.taskCount())
            throw new IOException("ordinary deployment requires its complete admission graph");
        // Both stores are released for this operation before its rows are loaded.
        tasks.releaseOperation(operation.operationId());
        scopeBaselines.releaseOperation(operation.operationId());
        List<ChunkTaskRecord> durable = tasks.loadOperation(operation.operationId());
        List<ScopeBaselineRecord> records = scopeBaselines.loadOperation(operation.operationId());
        // Expected baseline shapes come from WholeBoxRetractionScopes over the transformed bounds;
        // durable tasks, baselines, shapes and the plan must all be the same length. Example:
        // three planned tasks with two stored baselines fails as incomplete.
        List<ScopeBaselineRecord> shapes = WholeBoxRetractionScopes.plan(
                operation.operationId(), StructureBounds.transformed(operation.transform()));
        if (durable.size() != expected.size() || records.size() != shapes.size()
                || shapes.size() != expected.size())
            throw new IOException("accepted ordinary deployment graph is incomplete; repair is forbidden");
        // Lists are compared by position, so each store must return rows in task-index order; the
        // scope taskIndex != i test catches rows out of order.
        for (int i = 0; i < expected.size(); i++) {
            ChunkTaskRecord durableTask = durable.get(i), expectedTask = expected.get(i);
            ScopeBaselineRecord durableScope = records.get(i), shape = shapes.get(i);
            // Each position must match on operation id, task index, primary chunk and piece
            // indexes, and on scope chunk, total positions and all six compared bound accessors.
            if (!durableTask.operationId().equals(operation.operationId())
                    || durableTask.taskIndex() != expectedTask.taskIndex()
                    || !durableTask.primaryChunk().equals(expectedTask.primaryChunk())
                    || !durableTask.pieceIndexes().equals(expectedTask.pieceIndexes())
                    || !durableScope.operationId().equals(operation.operationId())
                    || durableScope.taskIndex() != i
                    || !durableScope.chunk().equals(shape.chunk())
                    || durableScope.totalPositions() != shape.totalPositions()
                    || durableScope.bounds().m_162395_() != shape.bounds().m_162395_()
                    || durableScope.bounds().m_162396_() != shape.bounds().m_162396_()
                    || durableScope.bounds().m_162398_() != shape.bounds().m_162398_()
                    || durableScope.bounds().m_162399_() != shape.bounds().m_162399_()
                    || durableScope.bounds().m_162400_() != shape.bounds().m_162400_()
                    || durableScope.bounds().m_162401_() != shape.bounds().m_162401_())
                throw new IOException("accepted ordinary deployment graph identity changed at " + i);
        }
        // The loaded clear-area value is discarded, so this call only checks that the state can be
        // read for the operation.
        if (operation.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD) {
            if (clearAreas == null) throw new IOException("accepted permanent-clear store missing");
            clearAreas.load(operation);
        }
    }

    /**
     * Uses the record's own id, transform and capture flag, so the same manifest yields the same
     * plan on every call.
     */
    private List<ChunkTaskRecord> replan(DeploymentOperationRecord operation, StructureManifest manifest)
            throws IOException {
        try {
            return ChunkTaskPlanner.planExact(operation.operationId(), manifest, operation.transform(),
                    ref -> {
                        try { return blobs.get(ref); }
                        catch (IOException ex) { throw new PieceReadFailure(ex); }
                    }, operation.captureScopeBaseline());
        } catch (PieceReadFailure failure) { throw failure.io; }
    }

    /**
     * The plan size must equal the recorded task count. Missing rows are saved from the plan, and
     * stored rows must match on primary chunk and piece indexes. Example: taskCount 4 with rows 0
     * and 2 stored saves rows 1 and 3.
     */
    private void repairTaskJournal(DeploymentOperationRecord operation, List<ChunkTaskRecord> expected)
            throws IOException {
        if (expected.size() != operation.taskCount())
            throw new IOException("operation task count changed");
        for (ChunkTaskRecord task : expected) {
            ChunkTaskRecord durable = tasks.load(operation.operationId(), task.taskIndex());
            if (durable == null) {
                tasks.save(task);
                continue;
            }
            if (!durable.primaryChunk().equals(task.primaryChunk())
                    || !durable.pieceIndexes().equals(task.pieceIndexes()))
                throw new IOException("durable task graph differs at " + task.taskIndex());
        }
    }

    /**
     * started is false on the existing-key path; otherwise it is whatever beginOrGet reported.
     */
    public record PreparedOperation(DeploymentOperationRecord operation,
            List<ChunkTaskRecord> tasks, boolean started) {}

    // Carries an IOException out of the piece-loading lambda.
    private static final class PieceReadFailure extends RuntimeException {
        /**
         * Kept as an IOException field so the catch sites can rethrow it with its checked type.
         */
        private final IOException io;

        private PieceReadFailure(IOException io) {
            super(io);
            this.io = io;
        }
    }
}
