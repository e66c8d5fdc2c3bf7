package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentPauseStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

private final MinecraftServer server;
private final Path worldRoot;
private final StructureBlobStore blobs;

private final PrefabJobCoordinator coordinator;

private final DeploymentOperationStore operations;
private final ChunkTaskStore manifestTasks;
private final CaptureChunkTaskStore captureTasks;
private final RetractionResultStore retractionResults;
private final CurrentWorldRetractionEngine captureEngine;
private final ManifestDeploymentRuntime manifestRuntime;
private final ManifestRetractionStore manifestRetractions;
private final ManifestRetractionRuntime manifestRetractionRuntime;
private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
private final RetractQuarantineManager quarantines;
private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
private final Set<UUID> refundableStops = new HashSet<>();
private final Set<UUID> pausedOperations = new HashSet<>();
private final Map<UUID, CompoundTag> suspensionIntents = new LinkedHashMap<>();
private final Map<UUID, String> jobWaitReasons = new HashMap<>();
/**
 * While a step is advancing, setJobPaused and stopJob refuse to run, so controls only change state
 * between server steps.
 */
private boolean advancing;

private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();
private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
private final PrefabJobVisualController visuals = new PrefabJobVisualController();

public enum StopKind {
    DEPLOYMENT,
    RETRACTION,
    LEGACY,
    ABANDONMENT
}

public record StopResult(StopKind kind, UUID id, boolean noWorldWrites) {
}

public synchronized void requireRunnable(UUID id) throws IOException {
    // Work is blocked when the id is paused, awaiting a stop, or recorded as ABANDONED or RETIRING
    // in either store; an id found in neither store passes unless it is paused or stopping.
    if (pausedOperations.contains(id)
            || pendingStops.containsKey(id)
            || operations.getById(id) != null && (operations.getById(id).phase()
            == DeploymentOperationPhase.ABANDONED || operations.getById(id).phase()
            == DeploymentOperationPhase.RETIRING)
            || manifestRetractions.getById(id) != null && (manifestRetractions.getById(id).phase()
            == ManifestRetractionPhase.ABANDONED || manifestRetractions.getById(id).phase()
            == ManifestRetractionPhase.RETIRING)) {
        throw new IOException("Task is interrupted; explicitly resume it from the staff menu");
    }
}

private void excludeFromWork(UUID id, boolean excluded) throws IOException {
    // All three stores are updated whatever kind the id is, so a flag left set by an earlier kind
    // cannot keep the task runnable.
    operations.setRunnable(id, !excluded);
    manifestRetractions.setRunnable(id, !excluded);
    coordinator.setRunnable(id, !excluded);
}

private CompoundTag suspensionFor(UUID id) throws IOException {
    DeploymentOperationRecord operation = operations.getById(id);
    ManifestRetractionRecord retraction = manifestRetractions.getById(id);
    PrefabJobRecord legacy = coordinator.get(id);
    CompoundTag tag = new CompoundTag();
    tag.m_128362_("Operation", id);
    tag.m_128379_("Paused", true);
    BoundingBox bounds;
    if (operation != null) {
        // System-platform and encounter operations are refused here because they have their own
        // recovery controls.
        if (isSystemPlatformOperation(operation) || EncounterPrefabService.isEncounterOperation(operation)) {
            throw new IOException("System work uses its own recovery controls");
        }
        tag.m_128359_("Kind", "DEPLOYMENT");
        tag.m_128362_("Actor", operation.actorId());
        tag.m_128362_("Blueprint", operation.blueprintId());
        tag.m_128359_("Dimension", operation.dimension().toString());
        bounds = StructureBounds.transformed(operation.transform());
    } else if (retraction != null) {
        if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
            throw new IOException("System cleanup uses its own recovery controls");
        }
        BoundingBox protectedBounds = retractionBounds(retraction);
        if (protectedBounds == null) {
            throw new IOException("Cannot determine missing source region; administrator recovery required");
        }
        tag.m_128359_("Kind", "RETRACTION");
        tag.m_128362_("Actor", retraction.actorId());
        tag.m_128362_("Blueprint", retraction.blueprintId());
        tag.m_128359_("Dimension", retraction.dimension().toString());
        if (retraction.currentDeployment() == null) {
            tag.m_128362_("LinkedOperation", retraction.deploymentOperationId());
        }
        bounds = protectedBounds;
    } else if (legacy != null) {
        tag.m_128359_("Kind", "LEGACY");
        tag.m_128362_("Actor", legacy.actorId());
        tag.m_128362_("Blueprint", legacy.blueprintId());
        tag.m_128359_("Dimension", legacy.dimension().toString());
        bounds = legacy.bounds();
    } else {
        throw new IOException("Unknown prefab task: " + id);
    }
    // The six bound values must stay in the order that restoreSuspension and setJobPaused pass
    // back into the BoundingBox constructor.
    tag.m_128385_("Bounds", new int[]{bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
            bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()});
    return tag;
}

private void restoreSuspension(CompoundTag saved) throws IOException {
    // Version 1 intents are rebuilt from the current records; any other saved tag is used as a
    // copy, so later edits never touch the caller's tag.
    CompoundTag tag = saved.m_128451_("Version") == 1
            ? suspensionFor(saved.m_128342_("Operation"))
            : saved.m_6426_();
    UUID id = tag.m_128342_("Operation");
    int[] boundValues = tag.m_128465_("Bounds");
    BoundingBox bounds = new BoundingBox(boundValues[0], boundValues[1], boundValues[2],
            boundValues[3], boundValues[4], boundValues[5]);
    ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
    // This check runs before any map or store changes, so an unparseable dimension leaves the task
    // exactly as it was.
    if (dimension == null) {
        throw new IOException("Invalid suspension dimension");
    }
    suspensionIntents.put(id, tag);
    coordinator.locks().retain(id, tag.m_128342_("Blueprint"), dimension, bounds);
    quarantines.retain(id, dimension, bounds);
    pausedOperations.add(id);
    excludeFromWork(id, true);
    manifestRuntime.suspend(id);
    ManifestRetractionRecord retraction = manifestRetractions.getById(id);
    if (retraction != null) {
        manifestRetractionRuntime.suspend(retraction);
    }
    // Transient read contexts and progress caches are dropped so a later resume rebuilds them from
    // the stored records.
    captureTasks.releaseOperation(id);
    captureEngine.releaseReadContext(id);
    captureProgress.remove(id);
    deployContexts.remove(id);
    deploymentProgress.remove(id);
    manifestWorkloads.remove(id);
    manifestRetractionProgress.remove(id);
    jobWaitReasons.remove(id);
    // When a retraction has no current deployment it works from its linked deployment operation,
    // so both are isolated together; otherwise the deployment could keep running under a paused
    // retraction.
    if (tag.m_128403_("LinkedOperation")) {
        UUID linked = tag.m_128342_("LinkedOperation");
        pausedOperations.add(linked);
        excludeFromWork(linked, true);
        manifestRuntime.suspend(linked);
        deploymentProgress.remove(linked);
        manifestWorkloads.remove(linked);
        jobWaitReasons.remove(linked);
    }
    ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    // Visual shutdown needs the level to be loaded; when it is not, the suspension still applies
    // without ending the visuals.
    if (level != null) {
        PrefabJobRecord legacy = coordinator.get(id);
        if (legacy != null) {
            visuals.stop(level, legacy);
        }
        manifestVisuals.end(level, id, bounds.m_162394_(),
                PacketPrefabVisualEnd.Result.INTERRUPTED);
    }
}

public synchronized void setJobPaused(@Nullable UUID requester, boolean administrator, UUID id,
        boolean paused) throws IOException {
    if (!server.m_18695_()) {
        throw new IOException("Prefab controls require the server thread");
    }
    if (advancing) {
        throw new IOException("Wait for the current prefab step before controlling the task");
    }
    // With no record in any store, only a construction transaction remains; pausing may cancel an
    // unpaid site check while its actor is online, and every other request on it is refused.
    if (operations.getById(id) == null && manifestRetractions.getById(id) == null
            && coordinator.get(id) == null) {
        CompoundTag tx = new ConstructionTransactionStore(worldRoot).load(id);
        if (tx != null) {
            requireStopAccess(requester, administrator, tx.m_128342_("Actor"));
            ServerPlayer actor = server.m_6846_().m_11259_(tx.m_128342_("Actor"));
            if (paused && actor != null && ConstructionManufacturingService.cancelChecking(actor, id)) {
                return;
            }
            // When no transaction exists either, the lookup falls through to suspensionFor, which
            // reports the id as unknown.
            throw new IOException("Only unpaid site checks can be cancelled here");
        }
    }
    DeploymentOperationRecord source = operations.getById(id);
    if (source != null) {
        requireStopAccess(requester, administrator, source.actorId());
        // A deployment being retracted is controlled through its retraction
        for (ManifestRetractionRecord candidate : manifestRetractions.active()) {
            // Pause and resume then act on the retraction id, so the suspension tag, locks and
            // quarantine all belong to the retraction.
            if (candidate.deploymentOperationId().equals(id)) {
                id = candidate.retractionId();
                break;
            }
        }
    }
    // A task that is already paused reuses its stored intent, so the bounds and linked operation
    // it locked at pause time stay the same.
    CompoundTag tag = suspensionIntents.containsKey(id)
            ? suspensionIntents.get(id).m_6426_() : suspensionFor(id);
    requireStopAccess(requester, administrator, tag.m_128342_("Actor"));
    // This check runs for both directions, so a task that is being abandoned can be neither paused
    // nor resumed.
    if (isAbandoning(id)) {
        throw new IOException(
                "Permanent abandonment is finishing; this task cannot resume");
    }
    if (paused) {
        if (pausedOperations.contains(id)) {
            return;
        }
        DeploymentOperationRecord op = operations.getById(id);
        ManifestRetractionRecord r = manifestRetractions.getById(id);
        PrefabJobRecord job = coordinator.get(id);
        if (op != null && op.phase().terminal()
                || r != null && r.phase().terminal()
                || job != null && legacyTerminal(job)) {
            throw new IOException("Task is already terminal");
        }
        // The intent is persisted before in-memory suspension, so the stored pause survives even
        // if restoreSuspension throws partway.
        new DeploymentPauseStore(worldRoot).save(tag);
        restoreSuspension(tag);
    } else {
        if (!pausedOperations.contains(id)) {
            return;
        }
        if (pendingStops.containsKey(id)) {
            throw new IOException("Stopped task cannot be resumed; settlement review required");
        }
        if (hasActiveJob(tag.m_128342_("Actor"))) {
            throw new IOException("Another ordinary task is using your construction slot");
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                dimension));
        ServerPlayer actor = server.m_6846_().m_11259_(tag.m_128342_("Actor"));
        // The actor must be online and standing in the task's dimension, which also ensures that
        // level is loaded before validation reads its blueprint registry.
        if (level == null || actor == null || actor.m_284548_() != level) {
            throw new IOException("Return to this task's dimension before resuming");
        }
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(
                tag.m_128342_("Blueprint"));
        PrefabJobRecord legacy = coordinator.get(id);
        // Only a capture-remove job may resume without its blueprint, since it works from its
        // capture graph instead.
        if (blueprint == null && (legacy == null
                || legacy.type() != JobType.CAPTURE_REMOVE)) {
            throw new IOException("Blueprint is missing; task remains isolated");
        }
        if (legacy != null) {
            if (legacy.type() == JobType.CAPTURE_REMOVE && legacy.result() == null
                    && captureTasks.loadOperation(id).isEmpty()) {
                throw new IOException("Capture graph is missing; task remains isolated");
            }
            if (legacy.source() instanceof StructureRef.Blob ref && blobs.get(ref) == null) {
                throw new IOException("Legacy source is missing; task remains isolated");
            }
            if (legacy.result() instanceof StructureRef.Blob resultRef
                    && blobs.get(resultRef) == null) {
                throw new IOException("Legacy snapshot is missing; task remains isolated");
            }
        }
        DeploymentOperationRecord op = operations.getById(id);
        if (op != null) {
            manifestPreparer().validateAccepted(op);
        }
        ManifestRetractionRecord r = manifestRetractions.getById(id);
        if (r != null) {
            if (r.currentDeployment() != null) {
                WholeBoxRetractionScopes.validate(r.retractionId(), r.currentDeployment().bounds(),
                        r.taskCount(), captureTasks.loadOperation(r.retractionId()));
                if (retractionResults.load(r.retractionId()) == null) {
                    throw new IOException("Retraction result intent is missing");
                }
            } else {
                DeploymentOperationRecord linked = operations.getById(r.deploymentOperationId());
                if (linked == null) {
                    throw new IOException("Retraction source is missing");
                }
                manifestPreparer().validateAccepted(linked);
            }
        }
        int[] b = tag.m_128465_("Bounds");
        // The task's own id and its linked operation are skipped, since their locks and records
        // would otherwise always overlap the region being resumed.
        requireRegionAvailable(dimension, new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
                id, tag.m_128403_("LinkedOperation") ? tag.m_128342_("LinkedOperation") : null);
        tag.m_128379_("Paused", false);
        // The resumed state is saved before the in-memory flags clear, so a failure here leaves
        // the task still paused in memory.
        new DeploymentPauseStore(worldRoot).save(tag);
        suspensionIntents.remove(id);
        pausedOperations.remove(id);
        excludeFromWork(id, false);
        if (tag.m_128403_("LinkedOperation")) {
            UUID linked = tag.m_128342_("LinkedOperation");
            pausedOperations.remove(linked);
            excludeFromWork(linked, false);
        }
        // A legacy job keeps its region lock while it runs; only suspension-only locks are dropped
        // here.
        if (coordinator.get(id) == null) {
            coordinator.locks().release(id);
        }
        // Only deployments give up their quarantine on resume; retractions and capture jobs keep
        // it.
        if (op != null || legacy != null && legacy.type() == JobType.DEPLOY) {
            quarantines.release(id);
        }
    }
}

public void requireRegionAvailable(ResourceLocation dimension, BoundingBox bounds,
        @Nullable UUID excluded) throws IOException {
    requireRegionAvailable(dimension, bounds, excluded, null);
}

private void requireRegionAvailable(ResourceLocation dimension, BoundingBox bounds,
        @Nullable UUID excluded, @Nullable UUID related) throws IOException {
    for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
        // A null excluded or related id matches no lock, because equals(null) is false, so every
        // overlapping task then blocks the region.
        if (!lock.jobId().equals(excluded) && !lock.jobId().equals(related)
                && lock.dimension().equals(dimension) && intersects(lock.bounds(), bounds)) {
            throw new IOException("Region protected by prefab task " + lock.jobId());
        }
    }
    for (DeploymentOperationRecord operation : operations.active()) {
        if (!operation.operationId().equals(excluded)
                && !operation.operationId().equals(related)
                && operation.dimension().equals(dimension)
                && intersects(StructureBounds.transformed(operation.transform()), bounds)) {
            throw new IOException(
                    "Region overlaps prefab deployment " + operation.operationId());
        }
    }
    for (ManifestRetractionRecord r : manifestRetractions.active()) {
        if (!r.retractionId().equals(excluded) && !r.retractionId().equals(related)) {
            // A retraction whose source region cannot be determined is skipped here; suspensionFor
            // refuses to pause such a retraction instead.
            BoundingBox protectedBounds = retractionBounds(r);
            if (protectedBounds != null && r.dimension().equals(dimension)
                    && intersects(protectedBounds, bounds)) {
                throw new IOException(
                        "Region overlaps prefab retraction " + r.retractionId());
            }
        }
    }
}

public synchronized StopResult stopJob(@Nullable UUID requester, boolean administrator, UUID id)
        throws IOException {
    if (!server.m_18695_() || advancing) {
        throw new IOException("Prefab controls require a boundary between server steps");
    }
    // A paused task must be resumed or reviewed first, so a stop never races its stored suspension
    // intent.
    if (pausedOperations.contains(id)) {
        throw new IOException("Task is isolated; resume or review before ending it");
    }
    DeploymentOperationRecord deployment = operations.getById(id);
    if (deployment != null) {
        // Version-1 deployments and retractions can only be stopped before they start; once
        // running they must be paused or permanently abandoned.
        if (deployment.lifecycleContractVersion() == 1
                && !isUnstartedDeployment(deployment)) {
            throw new IOException("Use Pause or explicit Permanent abandonment for this operation");
        }
        return stopDeployment(requester, administrator, deployment);
    }
    ManifestRetractionRecord retraction = manifestRetractions.getById(id);
    if (retraction != null) {
        if (retraction.lifecycleContractVersion() == 1
                && !isUnstartedRetraction(retraction)) {
            throw new IOException("Use Pause or explicit Permanent abandonment for this operation");
        }
        return stopManifestRetraction(requester, administrator, retraction);
    }
    PrefabJobRecord legacy = coordinator.get(id);
    if (legacy != null) {
        return stopLegacyJob(requester, administrator, legacy);
    }
    throw new IOException("Unknown prefab job or operation: " + id);
}

private StopResult stopDeployment(@Nullable UUID requester, boolean administrator,
        DeploymentOperationRecord operation) throws IOException {
    requireStopAccess(requester, administrator, operation.actorId());
    if (isSystemPlatformOperation(operation)) {
        throw new IOException("Use the personal-court recovery command");
    }
    DeploymentStopStore store = new DeploymentStopStore(worldRoot);
    UUID id = operation.operationId();
    CompoundTag intent = store.get(id);
    // A saved intent is reused as it stands, so repeating a stop after a crash or a failed finish
    // keeps the original NoWorldWrites verdict instead of recomputing it from records that may
    // have advanced.
    if (intent == null) {
        // A version-1 operation that FAILED before starting is the one terminal case still allowed
        // through, so its stop can be recorded as write-free.
        if (operation.phase().terminal()
                && (operation.lifecycleContractVersion() != 1
                || operation.phase() != DeploymentOperationPhase.FAILED
                || !isUnstartedDeployment(operation))) {
            throw new IOException("Operation is already terminal");
        }
        // Stopping is refused while a commit or rollback is in progress, so the world is never
        // left between the two.
        if (operation.phase() == DeploymentOperationPhase.COMMITTING
                || operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
            throw new IOException("Commit/rollback must finish before stopping");
        }
        intent = new CompoundTag();
        intent.m_128362_("Operation", id);
        intent.m_128362_("Actor", operation.actorId());
        intent.m_128359_("TargetKind", StopKind.DEPLOYMENT.name());
        intent.m_128379_("NoWorldWrites",
                operation.lifecycleContractVersion() == 1
                        ? isUnstartedDeployment(operation)
                        : deploymentHasNoWorldWrites(operation));
        store.save(intent);
    }
    if (intent.m_128471_("Complete")) {
        return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
    }
    // Only stops proven to have no world writes are marked refundable.
    if (intent.m_128471_("NoWorldWrites")) {
        refundableStops.add(id);
    }
    pendingStops.put(id, intent);
    excludeFromWork(id, true);
    manifestRuntime.suspend(id);
    finishStopIntent(intent);
    // If finishStopIntent throws, the id stays in pendingStops and excluded from work, so
    // requireRunnable keeps rejecting it and setJobPaused refuses to resume it until settlement.
    pendingStops.remove(id);
    excludeFromWork(id, false);
    return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
}

private boolean deploymentHasNoWorldWrites(DeploymentOperationRecord operation) {
    if (!operation.blockPlacementPolicy().requiresFullBoxProtection()) {
        // Without full-box protection there are no chunk task facts to inspect, so only the
        // PREPARED and BASELINING phases count as write-free.
        return operation.phase() == DeploymentOperationPhase.PREPARED
                || operation.phase() == DeploymentOperationPhase.BASELINING;
    }
    try {
        manifestPreparer().validateAccepted(operation);
        if (operation.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD
                && new PermanentClearStore(worldRoot).load(operation).mayHaveWritten()) {
            return false;
        }
        // allMatch on an empty task list returns true, so a full-box operation with no chunk tasks
        // counts as having written nothing.
        return manifestTasks.loadOperation(operation.operationId()).stream().allMatch(task ->
                task.snapshot() == null && task.cursor() == 0 && task.finalizeCursor() == 0
                        && task.phase() == ChunkTaskPhase.PENDING);
    } catch (IOException | RuntimeException unknown) {
        LOGGER.error("Operation {} write facts unavailable; stop remains non-refundable and isolated",
                operation.operationId(), unknown);
        return false;
    }
}

}
