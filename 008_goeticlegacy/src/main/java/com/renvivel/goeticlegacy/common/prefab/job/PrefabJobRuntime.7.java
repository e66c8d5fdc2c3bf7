package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentPauseStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime state for prefab jobs and manifest deployments, kept in maps keyed by job or operation
 * UUID. Every stop saves a DeploymentStopStore intent first, then finishes it, and marks it
 * Complete only after the server save succeeds.
 */
public final class PrefabJobRuntime {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private final EncounterPrefabService encounters;

    private final MinecraftServer server;

    private final Path worldRoot;

    private final PrefabJobCoordinator coordinator;

    private final DeploymentOperationStore operations;

    private final CaptureChunkTaskStore captureTasks;

    private final ManifestDeploymentRuntime manifestRuntime;

    private final ManifestRetractionStore manifestRetractions;

    private final ManifestRetractionRuntime manifestRetractionRuntime;

    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();

    private final RetractQuarantineManager quarantines;

    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();

    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();

    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();

    private final Set<UUID> pausedOperations = new HashSet<>();

    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();

    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();

    private final PrefabJobVisualController visuals = new PrefabJobVisualController();

    private StopResult stopLegacyJob(@Nullable UUID requester, boolean administrator,
                                     PrefabJobRecord job) throws IOException {
        requireStopAccess(requester, administrator, job.actorId());
        if (job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED
                || job.phase() == JobPhase.CONFLICTED) {
            throw new IOException("Job is already terminal: " + job.phase());
        }
        // True only for non-RETRACT jobs still PREPARING, or PREPARED with both cursors at 0. Any
        // RETRACT job counts as having written. This flag decides whether the blueprint is marked
        // broken.
        boolean noWorldWrites = (job.phase() == JobPhase.PREPARING
                && job.type() != JobType.RETRACT)
                || (job.phase() == JobPhase.PREPARED && job.type() != JobType.RETRACT
                && job.quarantineCursor() == 0 && job.cursor() == 0);
        CompoundTag intent = new CompoundTag();
        intent.m_128362_("Operation", job.jobId());
        intent.m_128362_("Actor", job.actorId());
        intent.m_128359_("TargetKind", StopKind.LEGACY.name());
        intent.m_128379_("NoWorldWrites", noWorldWrites);
        // The intent is saved before any work. If finishing throws, it stays on disk without
        // Complete.
        new DeploymentStopStore(worldRoot).save(intent);
        // pendingStops holds the intent only while it is being finished. If finishStopIntent
        // throws, the removal below is skipped and the entry stays.
        pendingStops.put(job.jobId(), intent);
        finishStopIntent(intent);
        pendingStops.remove(job.jobId());
        return new StopResult(StopKind.LEGACY, job.jobId(), noWorldWrites);
    }

    private void finishStopIntent(CompoundTag intent) throws IOException {
        // An intent without TargetKind is treated as DEPLOYMENT. An unknown name makes valueOf
        // throw IllegalArgumentException.
        String kind = intent.m_128441_("TargetKind")
                ? intent.m_128461_("TargetKind") : StopKind.DEPLOYMENT.name();
        switch (StopKind.valueOf(kind)) {
            case DEPLOYMENT -> finishDeploymentStop(intent);
            case RETRACTION -> finishManifestRetractionStop(intent);
            case LEGACY -> finishLegacyStop(intent);
        }
    }

    private void finishManifestRetractionStop(CompoundTag intent) throws IOException {
        // An intent already marked Complete is a no-op, so finishing the same intent twice is
        // harmless.
        if (intent.m_128471_("Complete")) {
            return;
        }
        UUID id = intent.m_128342_("Operation");
        ManifestRetractionRecord stopped = manifestRetractions.load(id);
        if (stopped == null) {
            throw new IOException("Stopped retraction journal missing: " + id);
        }
        UUID sourceId = stopped.deploymentOperationId();
        DeploymentOperationRecord source = operations.all().stream()
                .filter(operation -> operation.operationId().equals(sourceId)).findFirst().orElse(null);
        // Encounter-owned retractions are handed to the encounter service, and their lock is
        // released here. They return before the dimension lookup and never mark the blueprint
        // broken.
        if (stopped.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
            if (source == null) {
                throw new IOException("Stopped encounter source missing");
            }
            stopped = encounters.abandonRetraction(source, stopped,
                    "Stopped by administrator; residual tower content retained");
            manifestRetractions.save(stopped);
            coordinator.locks().release(id);
            manifestRetractionRuntime.suspend(stopped);
            manifestRetractionProgress.remove(id);
            completeStopIntent(intent);
            return;
        }
        // A player-mode retraction whose source is an encounter operation is saved as failed. The
        // blueprint is left untouched.
        if (source != null && com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService
                .isEncounterOperation(source)) {
            manifestRetractions.save(stopped.failed(
                    "Invalid player capture mode for encounter source; no blueprint mutation"));
            manifestRetractionRuntime.suspend(stopped);
            completeStopIntent(intent);
            return;
        }
        // A journal already FAILED is accepted, so a stop interrupted after this save can be
        // finished again. Any other terminal phase is rejected.
        if (!stopped.phase().terminal()) {
            stopped = stopped.failed("Stopped by player or administrator; partial world content retained");
            manifestRetractions.save(stopped);
        } else if (stopped.phase() != ManifestRetractionPhase.FAILED) {
            throw new IOException("Retraction is already terminal: " + stopped.phase());
        }
        manifestRetractionRuntime.suspend(stopped);
        manifestRetractionProgress.remove(id);
        // This lookup runs after the journal is saved and the runtime suspended. A missing
        // dimension leaves the journal failed but the intent not Complete.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
        if (level == null) {
            throw new IOException("Stopped retraction dimension missing");
        }
        if (!intent.m_128471_("NoWorldWrites")) {
            markBlueprintBroken(level, stopped.blueprintId());
        }
        completeStopIntent(intent);
        LOGGER.warn("[PrefabManifest] Stopped retraction {} noWorldWrites={} partial content retained",
                id, intent.m_128471_("NoWorldWrites"));
    }

    private void finishLegacyStop(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) {
            return;
        }
        UUID id = intent.m_128342_("Operation");
        PrefabJobRecord stopped = coordinator.get(id);
        if (stopped == null) {
            throw new IOException("Stopped legacy job journal missing: " + id);
        }
        // Skipping forceStop for FAILED jobs keeps a repeated finish from stopping the job a
        // second time.
        if (stopped.phase() != JobPhase.FAILED) {
            stopped = coordinator.forceStop(id, intent.m_128471_("NoWorldWrites"),
                    "Stopped by player or administrator; partial world content retained");
        }
        quarantines.release(stopped.jobId());
        captureTasks.releaseOperation(stopped.jobId());
        captureProgress.remove(stopped.jobId());
        deployContexts.remove(stopped.jobId());
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
        if (level == null) {
            throw new IOException("Stopped legacy job dimension missing");
        }
        visuals.stop(level, stopped);
        if (!intent.m_128471_("NoWorldWrites")) {
            markBlueprintBroken(level, stopped.blueprintId());
        }
        completeStopIntent(intent);
        LOGGER.warn("[PrefabJob] Stopped legacy job {} type={} noWorldWrites={} partial content retained",
                stopped.jobId(), stopped.type(), intent.m_128471_("NoWorldWrites"));
    }

    private void completeStopIntent(CompoundTag intent) throws IOException {
        // If the save call returns false, this throws before Complete is written, so the intent
        // can be finished again later.
        if (!server.m_195514_(false, true, true)) {
            throw new IOException("Stop save incomplete");
        }
        // Complete is set on the tag returned from m_6426_, and that tag is the one saved.
        CompoundTag completed = intent.m_6426_();
        completed.m_128379_("Complete", true);
        new DeploymentStopStore(worldRoot).save(completed);
    }

    private static void requireStopAccess(@Nullable UUID requester, boolean administrator,
                                          UUID owner) throws IOException {
        // Administrators bypass the owner check. Otherwise a null requester or a different UUID is
        // rejected.
        if (!administrator && (requester == null || !owner.equals(requester))) {
            throw new IOException("Not your prefab job");
        }
    }

    private static void markBlueprintBroken(ServerLevel level, UUID blueprintId) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(blueprintId);
        // A missing or already BROKEN blueprint is left alone. A revision that moved since the
        // read throws instead of overwriting.
        if (blueprint != null && blueprint.lifecycle() != BlueprintLifecycle.BROKEN
                && !registry.compareAndSet(blueprint.revision(), blueprint.markBroken())) {
            throw new IOException("Stopped blueprint changed while marking it broken");
        }
    }

    public enum StopKind { DEPLOYMENT, RETRACTION, LEGACY }

    public record StopResult(StopKind kind, UUID id, boolean noWorldWrites) { }

    /**
     * Shaped like ManifestDeploymentRuntime.tick, so that method can be passed as a reference.
     */
    @FunctionalInterface
    private interface ManifestAdvance {
        ManifestDeploymentRuntime.TickResult tick(ServerLevel level, DeploymentOperationRecord operation,
                                                    ChunkPos chunk, int maxBlocks,
                                                    long budgetNanos,
                                                    ManifestDeploymentRuntime.OperationCommitter committer) throws IOException;
    }

    public synchronized boolean isDeploymentPaused(UUID id) {
        return pausedOperations.contains(id);
    }

    public synchronized void setDeploymentPaused(ServerPlayer player, UUID id, boolean paused)
            throws IOException {
        DeploymentOperationRecord operation = operations.all().stream()
                .filter(value -> value.operationId().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Unknown deployment operation"));
        // Only the acting player may pause or resume. There is no administrator bypass here.
        if (!operation.actorId().equals(player.m_20148_())) {
            throw new IOException("Not your operation");
        }
        if (!operation.operationKey().startsWith("construction/")) {
            throw new IOException("Only construction jobs can be paused here");
        }
        // Terminal, COMMITTING and ROLLING_BACK operations cannot be paused.
        if (operation.phase().terminal()
                || operation.phase() == DeploymentOperationPhase.COMMITTING
                || operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
            throw new IOException("This construction phase cannot be paused");
        }
        // Pause state is persisted before the in-memory set changes, so a failed save leaves
        // memory unchanged. Resuming only clears the set; manifestRuntime is not called.
        new DeploymentPauseStore(worldRoot).save(id, operation.actorId(), paused);
        if (paused) {
            pausedOperations.add(id);
            manifestRuntime.suspend(id);
        } else {
            pausedOperations.remove(id);
        }
    }

    private void finishDeploymentStop(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) {
            return;
        }
        UUID id = intent.m_128342_("Operation");
        DeploymentOperationRecord operation = operations.all().stream()
                .filter(value -> value.operationId().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Stopped operation journal missing: " + id));
        // Terminal operations keep their phase. Only live ones become ABORTED.
        if (!operation.phase().terminal()) {
            operations.updatePhase(id, DeploymentOperationPhase.ABORTED);
        }
        manifestRuntime.suspend(id);
        manifestWorkloads.remove(id);
        ServerLevel level = server.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
        if (level == null) {
            throw new IOException("Stopped operation dimension missing");
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        // The blueprint is changed only while this operation is its active one. It is recovered to
        // ready when nothing was written, otherwise marked broken.
        if (blueprint != null && id.equals(blueprint.activeOperationId())) {
            BlueprintRecord updated = intent.m_128471_("NoWorldWrites")
                    ? blueprint.recoverReady(id) : blueprint.markBroken();
            if (!registry.compareAndSet(blueprint.revision(), updated)) {
                throw new IOException("Stopped blueprint changed");
            }
        }
        if (operation.operationKey().startsWith("construction/")) {
            // The key is "construction/" followed by a UUID string. A malformed suffix makes
            // fromString throw IllegalArgumentException.
            UUID txId = UUID.fromString(
                    operation.operationKey().substring("construction/".length()));
            ConstructionTransactionStore transactions = new ConstructionTransactionStore(worldRoot);
            CompoundTag tx = transactions.load(txId);
            // Only a non-terminal transaction is moved. It goes to REFUND_PENDING when no world
            // writes happened, otherwise to STOPPED_REVIEW.
            if (tx != null && !ConstructionManufacturingService.terminal(tx.m_128461_("Phase"))) {
                tx.m_128359_("Phase", intent.m_128471_("NoWorldWrites")
                        ? "REFUND_PENDING" : "STOPPED_REVIEW");
                tx.m_128359_("Error", "Stopped; partial world content retained. "
                        + "Never refund unverified used materials.");
                transactions.save(tx);
            }
        }
        // Every deployment stop ends its visual with the CONFLICTED result.
        manifestVisuals.end(level, id, visualCenter(operation),
                PacketPrefabVisualEnd.Result.CONFLICTED);
        if (!intent.m_128471_("Complete")) {
            if (!server.m_195514_(false, true, true)) {
                throw new IOException("Stop save incomplete");
            }
            CompoundTag completed = intent.m_6426_();
            completed.m_128379_("Complete", true);
            new DeploymentStopStore(worldRoot).save(completed);
            LOGGER.warn("[PrefabManifest] Stopped operation {} noWorldWrites={} "
                            + "partial content retained; material review may be required",
                    id, intent.m_128471_("NoWorldWrites"));
        }
    }

    private void tickManifestOperations(int maxBlocks) {
        // manifestRuntime::tick serves as the ManifestAdvance step.
        tickManifestOperations(maxBlocks, manifestRuntime::tick);
    }

}
