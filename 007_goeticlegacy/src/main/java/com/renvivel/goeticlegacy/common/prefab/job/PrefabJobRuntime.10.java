package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentPauseStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side runtime for prefab deployment, retraction, stop and abandonment journals. It keeps
 * per-operation pause, suspension and wait state, and holds locks and quarantines over building
 * bounds until a journal is finished.
 */
public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final MinecraftServer server;
    private final Path worldRoot;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final ChunkTaskStore manifestTasks;
    private final CaptureChunkTaskStore captureTasks;
    private final CurrentWorldRetractionEngine captureEngine;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractQuarantineManager quarantines;
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    /**
     * A LinkedHashMap, so iterating suspension intents follows insertion order.
     */
    private final Map<UUID, CompoundTag> suspensionIntents = new LinkedHashMap<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();

    /**
     * Returns true only while the actor is online, no start has been confirmed, and the durable
     * task graph still matches a fresh plan with no task progress. A graph that does not match
     * throws instead of returning false.
     */
    private boolean isUnstartedDeployment(DeploymentOperationRecord op)
            throws IOException {
        ServerPlayer actor = server.m_6846_().m_11259_(op.actorId());
        if (actor == null
                || settlementLedger.hasConfirmedStart(op, actor)) {
            return false;
        }
        // Re-plan the exact task graph and require the durable tasks to match it one by one.
        if (op.blockPlacementPolicy().requiresFullBoxProtection()) {
            manifestPreparer().validateAccepted(op);
        } else {
            StructureManifest manifest = new StructureBundleImporter(blobs).load(op.manifest());
            List<ChunkTaskRecord> expected = ChunkTaskPlanner.planExact(op.operationId(), manifest,
                    op.transform(), ref -> {
                        try { return blobs.get(ref); }
                        catch (IOException failure) { throw new UncheckedIOException(failure); }
                    }, op.captureScopeBaseline());
            manifestTasks.releaseOperation(op.operationId());
            List<ChunkTaskRecord> durable = manifestTasks.loadOperation(op.operationId());
            // Both the fresh plan and the stored tasks must have exactly the task count recorded
            // when the operation was accepted.
            if (expected.size() != op.taskCount() || durable.size() != expected.size()) {
                throw new IOException("Unstarted preparation graph is incomplete");
            }
            for (int i = 0; i < expected.size(); i++) {
                ChunkTaskRecord expectedTask = expected.get(i);
                ChunkTaskRecord durableTask = durable.get(i);
                if (!durableTask.operationId().equals(op.operationId())
                        || durableTask.taskIndex() != expectedTask.taskIndex()
                        || !durableTask.primaryChunk().equals(expectedTask.primaryChunk())
                        || !durableTask.pieceIndexes().equals(expectedTask.pieceIndexes())) {
                    throw new IOException("Unstarted preparation graph identity changed");
                }
            }
        }
        if (op.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD
                && new PermanentClearStore(worldRoot).load(op).mayHaveWritten()) {
            // The clearing pass may already have written to the world.
            return false;
        }
        // Unstarted means every task is PENDING with no snapshot and both cursors at zero. Any
        // progress at all makes this false.
        return manifestTasks.loadOperation(op.operationId()).stream()
                .allMatch(task -> task.snapshot() == null && task.cursor() == 0
                        && task.finalizeCursor() == 0 && task.phase() == ChunkTaskPhase.PENDING);
    }

    /**
     * Total positions in the bounds, as the product of the three spans. For spans 4, 3 and 2 that
     * is 24 positions, cursor values 0 to 23. multiplyExact throws on overflow instead of
     * wrapping, and the cast makes the math use long.
     */
    private static long abandonmentVolume(DeploymentRecord placement) {
        BoundingBox bounds = placement.bounds();
        return Math.multiplyExact(Math.multiplyExact((long) bounds.m_71056_(), bounds.m_71057_()),
                bounds.m_71058_());
    }

    /**
     * Rebuilds the lock and quarantine fence for a saved abandonment intent. Every field must
     * match the accepted deployment or retraction journal, otherwise it throws. When both journals
     * exist, the deployment journal wins.
     */
    private void retainAbandonment(CompoundTag intent) throws IOException {
        DeploymentRecord placement = PrefabDataCodec.readDeployment(intent.m_128469_("ResidualPlacement"));
        UUID id = intent.m_128342_("Operation");
        DeploymentOperationRecord op = operations.getById(id);
        ManifestRetractionRecord retraction = manifestRetractions.getById(id);
        DeploymentRecord source = op != null ? new DeploymentRecord(op.dimension(), op.transform(),
                StructureBounds.transformed(op.transform()), id, op.visualTier())
                : retraction != null ? retraction.currentDeployment() : null;
        // The residual placement's source id is a name-based UUID derived from the operation id,
        // so the same operation always yields the same expected id.
        UUID expectedId = UUID.nameUUIDFromBytes(("residual-placement/" + id)
                .getBytes(StandardCharsets.UTF_8));
        // The null check on source comes first. With neither journal present it throws before
        // retraction is dereferenced below.
        if (source == null || !expectedId.equals(placement.sourceOperationId())
                || !placement.dimension().equals(source.dimension())
                || !placement.transform().equals(source.transform())
                || !placement.bounds().equals(source.bounds())
                || placement.visualTier() != source.visualTier()
                || !intent.m_128342_("Actor").equals(op != null ? op.actorId() : retraction.actorId())
                || !intent.m_128342_("Blueprint").equals(op != null ? op.blueprintId() : retraction.blueprintId())
                || (op != null ? op.lifecycleContractVersion()
                        : retraction.lifecycleContractVersion()) != 1
                || !(op != null ? "DEPLOYMENT" : "RETRACTION").equals(intent.m_128461_("Kind"))) {
            throw new IOException("Abandonment fence differs from its accepted journal");
        }
        coordinator.locks().retain(id, intent.m_128342_("Blueprint"), placement.dimension(),
                placement.bounds());
        quarantines.retain(id, placement.dimension(), placement.bounds());
        excludeFromWork(id, true);
    }

    /**
     * Only a retraction with a negative settlement delta, an online actor and no confirmed start
     * can count as unstarted. Capture tasks may be DISCOVERING or REMOVING but must hold no
     * pending or included parts.
     */
    private boolean isUnstartedRetraction(ManifestRetractionRecord r)
            throws IOException {
        ServerPlayer actor = server.m_6846_().m_11259_(r.actorId());
        if (actor == null || r.settlement().delta() >= 0
                || settlementLedger.hasConfirmedStart(r.settlement(), r.retractionId(),
                r.actorId(), actor)) {
            return false;
        }
        List<CaptureChunkTaskRecord> tasks = captureTasks.loadOperation(r.retractionId());
        WholeBoxRetractionScopes.validate(r.retractionId(), r.currentDeployment().bounds(),
                r.taskCount(), tasks);
        return tasks.stream().allMatch(task -> task.pendingPart() == null
                && task.includedParts().isEmpty()
                && (task.phase() == CaptureChunkPhase.DISCOVERING
                || task.phase() == CaptureChunkPhase.REMOVING));
    }

    /**
     * Keeps the fence for a failed v1 deployment. Null input, other versions and other phases are
     * ignored.
     */
    private void retainTechnicalFailure(DeploymentOperationRecord op) {
        if (op == null || op.lifecycleContractVersion() != 1
                || op.phase() != DeploymentOperationPhase.FAILED) {
            return;
        }
        BoundingBox bounds = StructureBounds.transformed(op.transform());
        coordinator.locks().retain(op.operationId(), op.blueprintId(), op.dimension(), bounds);
        quarantines.retain(op.operationId(), op.dimension(), bounds);
    }

    /**
     * A retraction keeps its fence when it is FAILED or CONFLICTED.
     */
    private void retainTechnicalFailure(ManifestRetractionRecord r) {
        if (r == null || r.lifecycleContractVersion() != 1
                || (r.phase() != ManifestRetractionPhase.FAILED
                && r.phase() != ManifestRetractionPhase.CONFLICTED)) {
            return;
        }
        BoundingBox bounds = r.currentDeployment().bounds();
        coordinator.locks().retain(r.retractionId(), r.blueprintId(), r.dimension(), bounds);
        quarantines.retain(r.retractionId(), r.dimension(), bounds);
    }

    /**
     * Resumable. Each call clears one slice of placeholders, saves the cursor and returns early
     * until the whole box is scanned. Only then does it publish, save, and release the fence.
     */
    private void finishAbandonment(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) return;
        UUID id = intent.m_128342_("Operation");
        DeploymentRecord placement = PrefabDataCodec.readDeployment(intent.m_128469_("ResidualPlacement"));
        DeploymentOperationRecord op = operations.getById(id);
        ManifestRetractionRecord retraction = manifestRetractions.getById(id);
        // A phase already at ABANDONED is left alone, so a repeated call does not fail here. A
        // terminal phase other than FAILED, or one that is committing or rolling back, must not be
        // abandoned.
        if (op != null && op.lifecycleContractVersion() == 1) {
            if (op.phase() != DeploymentOperationPhase.ABANDONED) {
                if ((op.phase().terminal() && op.phase() != DeploymentOperationPhase.FAILED)
                        || op.phase() == DeploymentOperationPhase.COMMITTING
                        || op.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                    throw new IOException("Abandonment source phase changed");
                }
                operations.updatePhase(id, op.phase(), DeploymentOperationPhase.ABANDONED);
            }
        } else if (retraction != null && retraction.lifecycleContractVersion() == 1) {
            if (retraction.phase() != ManifestRetractionPhase.ABANDONED) {
                if ((retraction.phase().terminal() && retraction.phase()
                        != ManifestRetractionPhase.FAILED
                        && retraction.phase() != ManifestRetractionPhase.CONFLICTED)
                        || retraction.phase() == ManifestRetractionPhase.COMMITTING) {
                    throw new IOException("Abandonment source phase changed");
                }
                manifestRetractions.save(retraction.phase(ManifestRetractionPhase.ABANDONED));
            }
        } else {
            throw new IOException("Abandonment journal or accepted contract missing");
        }

        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, placement.dimension()));
        if (level == null) throw new IOException("Abandonment dimension unavailable");
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(intent.m_128342_("Blueprint"));
        long expected = intent.m_128454_("BlueprintRevision");
        // A revision one past the expected value, DEPLOYED with this exact placement, means an
        // earlier call already published it. Any other revision than the expected one is a
        // concurrent change.
        boolean published = blueprint != null && blueprint.revision() == expected + 1L
                && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED
                && placement.equals(blueprint.deployment());
        if (!published && (blueprint == null || blueprint.revision() != expected)) {
            throw new IOException("Abandonment current-building revision changed");
        }
        long cursor = intent.m_128454_("CleanupCursor");
        long total = abandonmentVolume(placement);
        long start = cursor;
        BoundingBox bounds = placement.bounds();
        // Budget of 2,000,000 ns (2 ms) per call.
        long deadline = System.nanoTime() + 2000000L;
        Block placeholder = ModBlocks.RETRACT_PLACEHOLDER.get();
        // Clear leftover placeholders in bounded slices, resuming from the saved cursor.
        while (cursor < total && cursor - start < 4096L
                && (cursor == start || System.nanoTime() < deadline)) {
            // The cursor maps x fastest, then y, then z. With spans 4 and 3, cursor 13 gives
            // offsets (13 % 4, 13 / 4 % 3, 13 / 12) = (1, 0, 1).
            BlockPos pos = new BlockPos(bounds.m_162395_() + (int) (cursor % bounds.m_71056_()),
                    bounds.m_162396_() + (int) (cursor / bounds.m_71056_() % bounds.m_71057_()),
                    bounds.m_162398_() + (int) (cursor / ((long) bounds.m_71056_() * bounds.m_71057_())));
            if (!level.m_46805_(pos)) {
                throw new IOException("Load the residual building area to finish abandonment");
            }
            BlockState current = level.m_8055_(pos);
            if (current.m_60713_(placeholder)) {
                // Each neighbour inside build height must also be loaded and permitted. Neighbours
                // outside it are skipped, because the permission check would reject them.
                for (Direction direction : Direction.values()) {
                    BlockPos adjacent = pos.m_121945_(direction);
                    if (!level.m_151570_(adjacent)) {
                        requireAbandonmentPermission(level, adjacent, intent.m_128342_("Actor"));
                    }
                }
                requireAbandonmentPermission(level, pos, intent.m_128342_("Actor"));
                var result = PrefabWorldMutator.apply(level, id, List.of(new PrefabWorldMutator.BlockMutation(
                        pos, current, Blocks.f_50016_.m_49966_(), null)));
                // The result is confirmed by reading the position back, not only from the
                // mutator's own status.
                if (!result.successful() || !level.m_8055_(pos).m_60795_()) {
                    throw new IOException("Placeholder cleanup was not confirmed");
                }
            }
            cursor++;
        }
        // The cursor is saved before the early return so the next call resumes here. Positions
        // already cleared no longer hold placeholders and are skipped.
        intent.m_128356_("CleanupCursor", cursor);
        new DeploymentStopStore(worldRoot).save(intent);
        if (cursor < total) return;

        if (!published && !registry.compareAndSet(expected, blueprint.withDeployment(placement))) {
            throw new IOException("Building changed while publishing residual placement");
        }
        if (!server.m_195514_(false, true, true)) {
            throw new IOException("Abandonment save incomplete");
        }
        // A pending pause for this operation is written back as released so it does not outlive
        // the abandonment.
        CompoundTag pause = suspensionIntents.get(id);
        if (pause != null) {
            CompoundTag released = pause.m_6426_();
            released.m_128379_("Paused", false);
            new DeploymentPauseStore(worldRoot).save(released);
        }
        // Completion is persisted before any lock or quarantine is released. If that save fails,
        // the flag is reverted so the in-memory intent does not claim completion.
        intent.m_128379_("Complete", true);
        try {
            new DeploymentStopStore(worldRoot).save(intent);
        } catch (IOException failure) {
            intent.m_128379_("Complete", false);
            throw failure;
        }
        pausedOperations.remove(id);
        suspensionIntents.remove(id);
        jobWaitReasons.remove(id);
        coordinator.locks().release(id);
        quarantines.release(id);
        captureTasks.releaseOperation(id);
        captureEngine.releaseReadContext(id);
        if (op != null) operations.acknowledge(operations.getById(id));
        if (retraction != null) manifestRetractions.acknowledge(manifestRetractions.getById(id));
    }

    /**
     * Throws unless the position is inside build height, inside the world border check and loaded,
     * and claim protection allows the actor there. The message names the provider that refused.
     */
    private static void requireAbandonmentPermission(ServerLevel level, BlockPos pos,
                                                     UUID actor)
            throws IOException {
        if (level.m_151570_(pos)
                || !level.m_6857_().m_61937_(pos)
                || !level.m_46805_(pos)) {
            throw new IOException("Related cleanup position is unavailable");
        }
        var permission = PrefabClaimProtection.checkAreaPosition(actor, level, pos);
        if (!permission.allowed()) {
            throw new IOException(permission.provider() + ": " + permission.detail());
        }
    }

    public enum StopKind {
        DEPLOYMENT,
        RETRACTION,
        LEGACY,
        ABANDONMENT
    }

    /**
     * noWorldWrites decides whether a stop may recover the blueprint and release the fence, or
     * must keep them for review.
     */
    public record StopResult(StopKind kind, UUID id, boolean noWorldWrites) {}

    @FunctionalInterface
    private interface ManifestAdvance {
        ManifestDeploymentRuntime.TickResult tick(ServerLevel level,
                                                  DeploymentOperationRecord operation,
                                                  ChunkPos chunkPos, int index, long nanos,
                                                  ManifestDeploymentRuntime.OperationCommitter committer)
                throws IOException;
    }

    public synchronized boolean isDeploymentPaused(UUID operationId) {
        return pausedOperations.contains(operationId);
    }

    public synchronized void setDeploymentPaused(ServerPlayer actor, UUID operationId,
                                                 boolean paused) throws IOException {
        // Player requests are never treated as administrative.
        setJobPaused(actor.m_20148_(), false, operationId, paused);
    }

    /**
     * Finishes a saved deployment stop. A stop without world writes recovers the blueprint and
     * queues a refund. A stop with writes marks the blueprint broken and sends the construction
     * transaction to review.
     */
    private void finishDeploymentStop(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) return;
        UUID id = intent.m_128342_("Operation");
        jobWaitReasons.remove(id);
        DeploymentOperationRecord operation = Optional.ofNullable(operations.getById(id))
                .orElseThrow(() -> new IOException("Stopped operation journal missing: " + id));
        // A running operation, or a v1 failure without world writes, is recorded as aborted.
        if (!operation.phase().terminal()
                || (operation.lifecycleContractVersion() == 1
                && operation.phase() == DeploymentOperationPhase.FAILED
                && intent.m_128471_("NoWorldWrites"))) {
            operations.updatePhase(id, operation.phase(), DeploymentOperationPhase.ABORTED);
        }
        manifestRuntime.suspend(id);
        manifestWorkloads.remove(id);
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
        if (level == null) throw new IOException("Stopped operation dimension missing");
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        // The blueprint is changed only while it still names this operation as active, and only
        // through compare-and-set on its revision.
        if (blueprint != null && id.equals(blueprint.activeOperationId())) {
            BlueprintRecord updated = intent.m_128471_("NoWorldWrites")
                    ? blueprint.recoverReady(id)
                    : blueprint.markBroken();
            if (!registry.compareAndSet(blueprint.revision(), updated)) {
                throw new IOException("Stopped blueprint changed");
            }
        }
        if (operation.operationKey().startsWith("construction/")) {
            // The text after the prefix must parse as a UUID, otherwise UUID.fromString throws
            // IllegalArgumentException.
            UUID txId = UUID.fromString(operation.operationKey().substring("construction/".length()));
            ConstructionTransactionStore transactions = new ConstructionTransactionStore(worldRoot);
            CompoundTag tx = transactions.load(txId);
            // Terminal transactions are left unchanged.
            if (tx != null && !ConstructionManufacturingService.terminal(tx.m_128461_("Phase"))) {
                tx.m_128359_("Phase", intent.m_128471_("NoWorldWrites")
                        ? "REFUND_PENDING" : "STOPPED_REVIEW");
                tx.m_128359_("Error", "Stopped; partial world content retained. Never refund unverified used materials.");
                transactions.save(tx);
            }
        }
        manifestVisuals.end(level, id, visualCenter(operation),
                PacketPrefabVisualEnd.Result.CONFLICTED);
        if (!intent.m_128471_("Complete")) {
            // The stop is marked complete only after the server save succeeds. A failed save
            // leaves the intent incomplete so the stop can be finished again.
            if (!server.m_195514_(false, true, true)) throw new IOException("Stop save incomplete");
            CompoundTag completed = intent.m_6426_();
            completed.m_128379_("Complete", true);
            new DeploymentStopStore(worldRoot).save(completed);
            // The fence is released only after the stop is saved and only when nothing was
            // written to the world.
            if (operation.lifecycleContractVersion() == 1
                    && intent.m_128471_("NoWorldWrites")) {
                coordinator.locks().release(id);
                quarantines.release(id);
            }
            LOGGER.warn("[PrefabManifest] Stopped operation {} noWorldWrites={} partial content retained; material review may be required",
                    id, intent.m_128471_("NoWorldWrites"));
        }
    }
}
