/*
 * Prepares the durable records for one prefab deployment: it either replays an existing operation
 * found by key or plans chunk tasks for a new one. Each shorter prepare overload fills defaults
 * and hands on to the longest one. For a new operation, the manifest is loaded, tasks are planned
 * per chunk, and an operation record is built and passed to the operation store's beginOrGet.
 * Under full-box policies, tasks, scope baselines and clear areas are staged before the operation
 * begins, then strictly validated against a replan. Other policies instead repair a missing task
 * journal from the plan.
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

/** Creates, replans, or resumes the durable state for one whole prefab operation. */
public final class ManifestDeploymentPreparer {
    private final DeploymentOperationStore operations; private final ChunkTaskStore tasks; private final StructureBlobStore blobs;
    private final ScopeBaselineStore scopeBaselines; private final PermanentClearStore clearAreas;

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs) { this(operations, tasks, blobs, null); }

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs, ScopeBaselineStore scopeBaselines) { this(operations, tasks, blobs, scopeBaselines, null); }

    public ManifestDeploymentPreparer(DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs, ScopeBaselineStore scopeBaselines, PermanentClearStore clearAreas) { this.operations = operations; this.tasks = tasks; this.blobs = blobs; this.scopeBaselines = scopeBaselines; this.clearAreas = clearAreas; }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
                                     StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision) throws IOException {
        // The settlement UUID is derived from the operation key, so repeated calls with the same
        // key build an equal settlement and pass the replay identity check below.
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision,
                new SoulSettlement(UUID.nameUUIDFromBytes(("manifest-settlement/" + operationKey).getBytes(StandardCharsets.UTF_8)), 0), false, BlockPlacementPolicy.FORCE_OVERWRITE,
                "silent", JobExecutionProfile.normal());
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
                                     StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
                                     SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
                                     String visualTheme) throws IOException {
        // The profile's third argument is true for every theme except "silent"; the other two
        // arguments are fixed.
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision,
                settlement, consumeOneUse, blockPlacementPolicy, visualTheme,
                new JobExecutionProfile(1, 1.0F, !"silent".equals(visualTheme)));
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
                                     StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
                                     SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
                                     String visualTheme, JobExecutionProfile executionProfile) throws IOException {
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision,
                settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile, PrefabVisualTier.LIGHT);
    }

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
        return prepare(operationKey, blueprintId, actorId, dimension, manifestRef, transform, expectedBlueprintRevision,
                settlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile, visualTier,
                stripInitialContainerLoot, 0);
    }

    public PreparedOperation prepare(String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
                                     StructureRef.Manifest manifestRef, StructureTransform transform, long expectedBlueprintRevision,
                                     SoulSettlement settlement, boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy,
                                     String visualTheme, JobExecutionProfile executionProfile, PrefabVisualTier visualTier,
                                     boolean stripInitialContainerLoot, int lifecycleContractVersion) throws IOException {
        // An existing record under this key means this is a replay or resume rather than a new
        // operation.
        DeploymentOperationRecord existing = operations.getByKey(operationKey);
        if (existing != null) {
            if (existing.phase() == DeploymentOperationPhase.RETIRING) throw new IOException("Operation is retiring and cannot be replayed");
            // Every stored request field listed here must equal the new argument, or the call
            // fails. The execution profile, visual tier, loot stripping flag and passed
            // manifestRef are not compared.
            if (!existing.blueprintId().equals(blueprintId) || !existing.actorId().equals(actorId) || !existing.dimension().equals(dimension)
                    || !existing.transform().equals(transform) || existing.expectedBlueprintRevision() != expectedBlueprintRevision
                    || !existing.soulSettlement().equals(settlement) || existing.consumeOneUse() != consumeOneUse
                    || existing.blockPlacementPolicy() != blockPlacementPolicy || !existing.visualTheme().equals(visualTheme)
                    || existing.lifecycleContractVersion() != lifecycleContractVersion)
                throw new IOException("Operation request identity or revision changed");
            // A replay always uses the manifest stored on the record, not the manifestRef
            // argument, and reports started as false.
            StructureManifest frozen = new StructureBundleImporter(blobs).load(existing.manifest());
            return completePreparation(existing, replan(existing, frozen), false);
        }
        StructureManifest manifest = new StructureBundleImporter(blobs).load(manifestRef); UUID proposedId = UUID.randomUUID();
        // With Java precedence this reads as fullBox || (storePresent && theme !=
        // "personal_court_expansion"). For example, a non-full-box policy with no baseline store
        // gives false.
        boolean scopeBaseline = blockPlacementPolicy.requiresFullBoxProtection() || scopeBaselines != null && !"personal_court_expansion".equals(visualTheme);
        if (scopeBaseline && scopeBaselines == null) throw new IOException("scope-baseline store is required");
        List<ChunkTaskRecord> proposedTasks;
        try {
            // The planner's piece reader cannot throw a checked IOException, so it is wrapped in
            // PieceReadFailure here and unwrapped just below.
            proposedTasks = ChunkTaskPlanner.planExact(proposedId, manifest, transform, ref -> {
                try { return blobs.get(ref); } catch (IOException e) { throw new PieceReadFailure(e); } }, scopeBaseline);
        } catch (PieceReadFailure failure) { throw failure.io; }
        // Bottom-up order is limited to four tasks; a plan of five chunk tasks is rejected before
        // any state is written.
        if (executionProfile.blockOrder() == BlockPlacementOrder.BOTTOM_UP && proposedTasks.size() > 4)
            throw new IOException("height-ordered deployment supports at most four world chunks");
        // The task count stored on the record is the planned size. Later validation and journal
        // repair check against it.
        DeploymentOperationRecord proposed = new DeploymentOperationRecord(proposedId, operationKey, blueprintId, actorId,
                dimension, manifestRef, transform, UUID.randomUUID(), proposedTasks.size(), expectedBlueprintRevision,
                DeploymentOperationPhase.PREPARED, settlement, consumeOneUse, blockPlacementPolicy, visualTheme,
                executionProfile, scopeBaseline, visualTier, stripInitialContainerLoot, lifecycleContractVersion);
        List<ChunkTaskRecord> initialTasks = null;
        boolean fullBox = blockPlacementPolicy.requiresFullBoxProtection(); DeploymentOperationStore.BeginResult begun = null;
        try {
            // Full-box state is written under the new random id before the operation begins, so an
            // operation that begins here already has its complete task and baseline graph.
            if (fullBox) {
                // A fresh random id should have no tasks; any found means an id collision, and the
                // call stops.
                if (!tasks.loadOperation(proposedId).isEmpty()) throw new IOException("new task identity already exists");
                for (ChunkTaskRecord task : proposedTasks) tasks.save(task);
                scopeBaselines.prepare(proposedId, proposedTasks, StructureBounds.transformed(transform));
                if (blockPlacementPolicy == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD) {
                    if (clearAreas == null) throw new IOException("permanent-clear store is required");
                    clearAreas.initialize(proposed);
                }
                // Reads the staged graph back and checks it against the plan before the operation
                // is offered to beginOrGet.
                initialTasks = validateTaskAndScopeGraph(proposed, proposedTasks);
            }
            // beginOrGet either starts the proposed record or returns an operation already
            // present. started() tells which.
            begun = operations.beginOrGet(proposed);
        } finally {
            // Staged full-box state under the proposed id is released if anything threw (begun is
            // still null) or if another operation was returned instead. An exception still
            // propagates after this.
            if (fullBox && (begun == null || !begun.started())) {
                tasks.releaseOperation(proposedId); scopeBaselines.releaseOperation(proposedId);
                if (clearAreas != null && blockPlacementPolicy == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD)
                    clearAreas.releaseOperation(proposedId);
            }
        }
        DeploymentOperationRecord effective = begun.operation();
        // When this call started a full-box operation, the tasks validated before beginOrGet are
        // returned directly.
        if (begun.started() && initialTasks != null) return new PreparedOperation(effective, initialTasks, true);
        // If beginOrGet returned a different operation, the tasks are replanned under its id,
        // using the manifest loaded from this call's manifestRef.
        List<ChunkTaskRecord> expected = effective.operationId().equals(proposedId) ? proposedTasks : replan(effective, manifest);
        return completePreparation(effective, expected, begun.started());
    }

    /**
     * Full-box operations are only validated, never repaired. Other operations have missing tasks
     * written back and, when the record asks for it, baselines prepared from the durable tasks.
     */
    private PreparedOperation completePreparation(DeploymentOperationRecord effective, List<ChunkTaskRecord> expected, boolean started) throws IOException {
        if (effective.blockPlacementPolicy().requiresFullBoxProtection())
            return new PreparedOperation(effective, validateAccepted(effective, expected), started);
        // The returned task list is reloaded from the store after repair, not taken from the plan.
        repairTaskJournal(effective, expected); List<ChunkTaskRecord> durableTasks = tasks.loadOperation(effective.operationId());
        if (effective.captureScopeBaseline()) {
            if (scopeBaselines == null) throw new IOException("scope-baseline store is required");
            scopeBaselines.prepare(effective.operationId(), durableTasks, StructureBounds.transformed(effective.transform()));
        }
        return new PreparedOperation(effective, durableTasks, started);
    }

    /**
     * Rebuilds the expected tasks from the operation's stored manifest and checks the durable
     * graph against them. Non-full-box policies are refused.
     */
    public void validateAccepted(DeploymentOperationRecord operation) throws IOException {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection())
            throw new IOException("accepted graph validation requires an ordinary full-box policy");
        validateAccepted(operation, replan(operation, new StructureBundleImporter(blobs).load(operation.manifest())));
    }

    /** Rejects settlement payment for full-box deployments until the accepted graph validates
     *  and site admission is complete; other policies pass without checks. */
    public void validatePaymentReady(DeploymentOperationRecord operation) throws IOException {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection()) return;
        validateAccepted(operation);
        // Payment passes only when the operation is not awaiting site admission and no stored
        // scope-baseline record is incomplete.
        if (!operation.awaitingSiteAdmission() && !scopeBaselines.loadOperation(operation.operationId())
                .stream().anyMatch(record -> !record.complete())) return;
        throw new IOException("Ordinary deployment payment requires complete site admission");
    }

    private List<ChunkTaskRecord> validateAccepted(DeploymentOperationRecord operation, List<ChunkTaskRecord> expected) throws IOException {
        List<ChunkTaskRecord> durable = validateTaskAndScopeGraph(operation, expected);
        // A clear-area-then-build operation also needs the permanent-clear store, whose state for
        // this operation is loaded as part of acceptance.
        if (operation.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD) { if (clearAreas == null) throw new IOException("accepted permanent-clear store missing"); clearAreas.load(operation); }
        return durable;
    }

    /**
     * Requires baseline capture, a baseline store, and a plan whose size equals the recorded task
     * count; any of these missing ends in the exception at the bottom. The planned, durable and
     * baseline lists must match one to one, by index.
     */
    private List<ChunkTaskRecord> validateTaskAndScopeGraph(DeploymentOperationRecord operation, List<ChunkTaskRecord> expected) throws IOException {
        if (operation.captureScopeBaseline() && scopeBaselines != null && expected.size() == operation.taskCount()) {
            // Both stores release the operation before its durable tasks and baseline records are
            // loaded for comparison.
            tasks.releaseOperation(operation.operationId()); scopeBaselines.releaseOperation(operation.operationId()); List<ChunkTaskRecord> durable = tasks.loadOperation(operation.operationId());
            // The expected baseline shapes come from the whole-box retraction scopes of the
            // transformed bounds, not from the tasks.
            List<ScopeBaselineRecord> records = scopeBaselines.loadOperation(operation.operationId()); List<ScopeBaselineRecord> shapes = WholeBoxRetractionScopes.plan(operation.operationId(), StructureBounds.transformed(operation.transform()));
            // There must be exactly one baseline and one shape per task. For example, three
            // planned tasks with four shapes fail here.
            if (durable.size() != expected.size() || records.size() != shapes.size() || shapes.size() != expected.size()) throw new IOException("accepted ordinary deployment graph is incomplete; repair is forbidden");
            // Index i lines up the i-th durable task, planned task, stored baseline and shape.
            // Each baseline's taskIndex must equal i, and all six bounds values must match the
            // shape.
            for (int i = 0; i < expected.size(); i++) { ChunkTaskRecord durableTask = durable.get(i), expectedTask = expected.get(i); ScopeBaselineRecord baseline = records.get(i), shape = shapes.get(i);
                if (!durableTask.operationId().equals(operation.operationId()) || durableTask.taskIndex() != expectedTask.taskIndex()
                        || !durableTask.primaryChunk().equals(expectedTask.primaryChunk()) || !durableTask.pieceIndexes().equals(expectedTask.pieceIndexes())
                        || !baseline.operationId().equals(operation.operationId()) || baseline.taskIndex() != i || !baseline.chunk().equals(shape.chunk())
                        || baseline.totalPositions() != shape.totalPositions() || baseline.bounds().m_162395_() != shape.bounds().m_162395_()
                        || baseline.bounds().m_162396_() != shape.bounds().m_162396_() || baseline.bounds().m_162398_() != shape.bounds().m_162398_()
                        || baseline.bounds().m_162399_() != shape.bounds().m_162399_() || baseline.bounds().m_162400_() != shape.bounds().m_162400_()
                        || baseline.bounds().m_162401_() != shape.bounds().m_162401_())
                    throw new IOException("accepted ordinary deployment graph identity changed at " + i); }
            return durable;
        }
        throw new IOException("ordinary deployment requires its complete admission graph");
    }

    /**
     * Task records are stamped with the given operation's id. Comparisons against stored records
     * rely on planExact giving the same tasks for the same manifest, transform and capture flag.
     */
    private List<ChunkTaskRecord> replan(DeploymentOperationRecord operation, StructureManifest manifest) throws IOException {
        try {
            return ChunkTaskPlanner.planExact(operation.operationId(), manifest, operation.transform(), ref -> {
                try { return blobs.get(ref); } catch (IOException e) { throw new PieceReadFailure(e); } }, operation.captureScopeBaseline());
        } catch (PieceReadFailure failure) { throw failure.io; }
    }

    private void repairTaskJournal(DeploymentOperationRecord operation, List<ChunkTaskRecord> expected) throws IOException {
        // A plan whose size differs from the recorded task count cannot be repaired.
        if (expected.size() != operation.taskCount()) throw new IOException("operation task count changed");
        for (ChunkTaskRecord task : expected) {
            ChunkTaskRecord durable = tasks.load(operation.operationId(), task.taskIndex());
            // A task that was never written, such as after an interrupted earlier preparation, is
            // saved from the plan.
            if (durable == null) { tasks.save(task); continue; }
            // Only the primary chunk and piece indexes are compared. A stored task that differs in
            // either stops preparation instead of being overwritten.
            if (!durable.primaryChunk().equals(task.primaryChunk()) || !durable.pieceIndexes().equals(task.pieceIndexes()))
                throw new IOException("durable task graph differs at " + task.taskIndex());
        }
    }

    /**
     * Unchecked carrier that lets a piece read's IOException pass through the planner callback and
     * be rethrown with its original type.
     */
    private static final class PieceReadFailure extends RuntimeException {
        private final IOException io; private PieceReadFailure(IOException io) { super(io); this.io = io; }
    }

    /**
     * started is true only when this call began the operation. Replays and operations returned
     * from the store report false.
     */
    public record PreparedOperation(DeploymentOperationRecord operation, List<ChunkTaskRecord> tasks, boolean started) {}
}
