package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerService;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerEncounter;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionAdmissionRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.BlueprintProjectionSettlementStore;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentPauseStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabJobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.SoulSettlementStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    /**
     * Volatile so that callers of active() outside the synchronized lifecycle methods see the
     * current runtime or null.
     */
    private static volatile PrefabJobRuntime active;
    private static final String MANIFEST_CONSUMPTION_RECEIPTS = "GoeticLegacyManifestBlueprintConsumptions";
    private static final String MANIFEST_CONSUMED_ITEMS = "GoeticLegacyManifestConsumedItems";
    private static final String MANIFEST_CONSUMPTION_REFUNDS = "GoeticLegacyManifestConsumptionRefunds";
    private static final String MANIFEST_RETRACTION_REFUND_RECEIPTS = "GoeticLegacyManifestRetractionRefunds";

    private final MinecraftServer server;
    private final Path worldRoot;
    private final EncounterPrefabService encounters;
    private final SageArcaneTowerService arcaneTowers;
    private final StructureBlobStore blobs;
    private final ConstructionAdmissionRuntime constructionAdmission;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final ChunkTaskStore manifestTasks;
    private final ScopeBaselineStore scopeBaselines;
    private final CaptureChunkTaskStore captureTasks;
    private final RetractionResultStore retractionResults;
    private final CurrentWorldRetractionEngine captureEngine;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestRetractionRuntime manifestRetractionRuntime;
    private final AdaptiveDeploymentBudget manifestBudget = new AdaptiveDeploymentBudget();
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final BlueprintProjectionSettlementStore projectionSettlements;
    private final RetractQuarantineManager quarantines;
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    private final Set<UUID> recoveredJobs = new HashSet<>();
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress
            = new HashMap<>();
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    /**
     * Insertion order follows the order in which stop records are loaded.
     */
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    private final Set<UUID> refundableStops = new HashSet<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    /**
     * Insertion order follows the order in which suspensions are restored.
     */
    private final Map<UUID, CompoundTag> suspensionIntents = new LinkedHashMap<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();
    private boolean advancing;

    public record WorkCounters(long deploymentCalls, long retractionCalls, long legacyCalls,
                               long progressGraphReads, long leaseAcquisitions,
                               int activeLeases) {}

    /**
     * Lease figures are summed across the deployment and retraction runtimes.
     */
    public WorkCounters workCounters() {
        return new WorkCounters(this.deploymentCalls, this.retractionCalls, this.legacyCalls,
                this.progressGraphReads,
                this.manifestRuntime.leaseAcquisitions()
                        + this.manifestRetractionRuntime.leaseAcquisitions(),
                this.manifestRuntime.activeLeases()
                        + this.manifestRetractionRuntime.activeLeases());
    }

    private long deploymentCalls;
    private long retractionCalls;
    private long progressGraphReads;
    private long legacyCalls;
    private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();

    /**
     * Fingerprint and timestamps track stalls. The remaining fields are the latest cursor sums
     * reported by deploymentProgress.
     */
    private record DeploymentProgress(String fingerprint, long lastProgress,
                                      long lastWarning, long scanned,
                                      long scanTotal, long processed,
                                      int sealed, int tasks) {}

    @FunctionalInterface
    public interface SynchronousPreparation<T> {
        T prepare() throws IOException;
    }

    /**
     * Returns an empty tag for an operation that has not been observed yet.
     */
    public CompoundTag deploymentProgress(UUID operationId) {
        CompoundTag result = new CompoundTag();
        DeploymentProgress progress = this.deploymentProgress.get(operationId);
        if (progress == null) return result;
        result.m_128356_("Scanned", progress.scanned());
        result.m_128356_("ScanTotal", progress.scanTotal());
        result.m_128356_("Processed", progress.processed());
        result.m_128405_("Sealed", progress.sealed());
        result.m_128405_("Tasks", progress.tasks());
        // Idle time is truncated to whole seconds and clamped at zero. For example, 3_500_000_000
        // ns idle reports 3.
        result.m_128356_("IdleSeconds", Math.max(0L,
                (System.nanoTime() - progress.lastProgress()) / 1_000_000_000L));
        return result;
    }

    private void observeDeployments() {
        long now = System.nanoTime();
        // The configured seconds are converted to nanoseconds to match System.nanoTime, so 30
        // becomes 30_000_000_000.
        long limit = Config.read(com.renvivel.goeticlegacy.Config.PREFAB_CONFIG
                .deploymentStallWarningSeconds) * 1_000_000_000L;
        for (DeploymentOperationRecord operation : this.operations.runnable()) {
            try {
                // Counted before the read, so failed reads are included in the counter.
                this.progressGraphReads++;
                java.util.List<ChunkTaskRecord> tasks
                        = this.manifestTasks.loadOperation(operation.operationId());
                java.util.List<ScopeBaselineRecord> baselines
                        = operation.phase() == DeploymentOperationPhase.BASELINING
                ? this.scopeBaselines.loadOperation(operation.operationId())
                : java.util.List.of();
                long scanned = baselines.stream().mapToLong(ScopeBaselineRecord::cursor).sum();
                long total = baselines.stream().mapToLong(ScopeBaselineRecord::totalPositions).sum();
                long processed = tasks.stream().mapToLong(ChunkTaskRecord::cursor).sum();
                long finalized = tasks.stream().mapToLong(ChunkTaskRecord::finalizeCursor).sum();
                int sealed = (int) tasks.stream()
                        .filter(task -> task.phase() == ChunkTaskPhase.SEALED).count();
                // The fingerprint holds only the phase and the durable cursors. The baseline total
                // is left out, so a changed total alone does not count as progress.
                String fingerprint = operation.phase() + "/" + scanned + "/" + processed
                        + "/" + finalized + "/" + sealed;
                DeploymentProgress old = this.deploymentProgress.get(operation.operationId());
                // The idle clock keeps its old start only while the fingerprint is identical; any
                // change in phase or cursors restarts it at now.
                long changed = old != null && old.fingerprint().equals(fingerprint)
                        ? old.lastProgress() : now;
                // A first sighting counts as just warned, so no warning can fire on the pass that
                // first records an operation.
                long warned = old == null ? now : old.lastWarning();
                // Warns only when the operation has been idle for at least the limit and the last
                // warning is at least the limit old, so a stalled operation is logged at most once
                // per limit interval, not every pass.
                if (now - changed >= limit && now - warned >= limit) {
                    LOGGER.warn("[PrefabManifest] No durable progress: operation={} phase={} "
                                    + "baseline={}/{} processed={} sealed={}/{} idleSeconds={}; "
                                    + "inspect /echo_blueprint operations, stop only through settlement",
                            operation.operationId(), operation.phase(), scanned, total, processed,
                            sealed, tasks.size(), (now - changed) / 1_000_000_000L);
                    warned = now;
                }
                this.deploymentProgress.put(operation.operationId(), new DeploymentProgress(
                        fingerprint, changed, warned, scanned, total, processed, sealed, tasks.size()));
            } catch (IOException exception) {
                LOGGER.warn("[PrefabManifest] Cannot read progress for {}: {}",
                        operation.operationId(), exception.toString());
            }
        }
    }

    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    private int manifestRoundRobinCursor;
    private int retractionRoundRobinCursor;
    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
    private final PrefabJobVisualController visuals = new PrefabJobVisualController();

    private PrefabJobRuntime(MinecraftServer server) {
        this.server = server;
        // Stored as an absolute, normalized path. Every store below is rooted at it.
        this.worldRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        this.encounters = new EncounterPrefabService(server, this);
        this.arcaneTowers = new SageArcaneTowerService(server, this.encounters);
        this.blobs = StructureBlobStore.inWorld(this.worldRoot);
        this.constructionAdmission = new ConstructionAdmissionRuntime(server, this);
        this.coordinator = new PrefabJobCoordinator(PrefabJobStore.inWorld(this.worldRoot),
                new PrefabRegionLockManager());
        this.operations = DeploymentOperationStore.inWorld(this.worldRoot);
        this.manifestTasks = ChunkTaskStore.inWorld(this.worldRoot);
        this.scopeBaselines = ScopeBaselineStore.inWorld(this.worldRoot);
        this.captureTasks = CaptureChunkTaskStore.inWorld(this.worldRoot);
        this.retractionResults = RetractionResultStore.inWorld(this.worldRoot);
        this.captureEngine = new CurrentWorldRetractionEngine(this.captureTasks,
                this.scopeBaselines, this.blobs, new PieceNbtCache(2), this.manifestTasks);
        this.manifestRuntime = new ManifestDeploymentRuntime(this.operations, this.manifestTasks,
                this.blobs, 1, 1, 6, 4, this.manifestVisuals, this.scopeBaselines,
                new PermanentClearStore(this.worldRoot), this::manifestDeploymentPaid);
        this.manifestRetractions = ManifestRetractionStore.inWorld(this.worldRoot);
        this.manifestRetractionRuntime = new ManifestRetractionRuntime(this.manifestRetractions,
                this.operations, this.manifestTasks, this.blobs,
                new PieceNbtCache(2), (level, operation, retraction, blocks) -> {
                    // Retraction visuals are emitted only when the retraction's execution profile
                    // enables effects.
                    if (retraction.executionProfile().effectsEnabled()) {
                        this.manifestVisuals.retracted(level, operation, retraction, blocks);
                    }
                }, this.scopeBaselines, this.captureTasks, this.retractionResults,
                new ManifestRetractionRuntime.OwnedRetraction() {
                    // Each callback forwards to the encounter service, so encounter-owned layers
                    // are retracted, published and suspended there.
                    @Override
                    public ManifestRetractionRuntime.OwnedRetractionStep tick(ServerLevel level,
                                                                              DeploymentOperationRecord source,
                                                                              ManifestRetractionRecord retraction,
                                                                              int budget)
                            throws IOException {
                        return PrefabJobRuntime.this.encounters.retractOwnedLayer(
                                level, source, retraction, budget);
                    }

                    @Override
                    public ManifestRetractionRuntime.OwnedRetractionStep advance(ServerLevel level,
                                                                                 DeploymentOperationRecord source,
                                                                                 ManifestRetractionRecord retraction,
                                                                                 int budget,
                                                                                 boolean worldPermit)
                            throws IOException {
                        return PrefabJobRuntime.this.encounters.advanceOwnedLayer(
                                level, source, retraction, budget, worldPermit);
                    }

                    @Override
                    public void published(ManifestRetractionRecord retraction) throws IOException {
                        PrefabJobRuntime.this.encounters.publishedOwnedLayer(retraction);
                    }

                    @Override
                    public void suspend(ManifestRetractionRecord retraction) {
                        PrefabJobRuntime.this.encounters.suspendOwnedLayer(retraction);
                    }
                });
        this.settlementLedger = new SoulSettlementLedger(SoulSettlementStore.inWorld(this.worldRoot));
        this.retractionSoulCosts = new RetractionSoulCosts(this.worldRoot, this.blobs);
        this.projectionSettlements = BlueprintProjectionSettlementStore.inWorld(this.worldRoot);
        this.quarantines = new RetractQuarantineManager();
    }

    /**
     * Synchronized with stop and stopping. A second start while a runtime is active fails instead
     * of replacing it.
     */
    public static synchronized Started start(MinecraftServer server) throws IOException {
        Objects.requireNonNull(server, "server");
        if (active != null) throw new IllegalStateException("PrefabJobRuntime is already active");
        PrefabJobRuntime runtime = new PrefabJobRuntime(server);
        // Coordinator recovery runs before operation recovery, and both run before any stop, pause
        // or retraction state is rebuilt from disk.
        PrefabJobCoordinator.RecoveryReport report = runtime.coordinator.recover();
        runtime.operations.recover();
        ConstructionCarrierService.recoverKnown(runtime, server.m_129783_());
        for (CompoundTag stop : new DeploymentStopStore(runtime.worldRoot).all()) {
            // Only incomplete stops are kept pending, keyed by their Operation id. Abandonments
            // among them also keep their retained state.
            if (!stop.m_128471_("Complete")) {
                runtime.pendingStops.put(stop.m_128342_("Operation"), stop);
                if (isAbandonment(stop)) runtime.retainAbandonment(stop);
            }
            // Refund eligibility is checked whether or not the stop is complete. It needs
            // NoWorldWrites, and a target kind that is either absent or DEPLOYMENT.
            if (stop.m_128471_("NoWorldWrites") && (!stop.m_128441_("TargetKind")
                    || "DEPLOYMENT".equals(stop.m_128461_("TargetKind"))))
                runtime.refundableStops.add(stop.m_128342_("Operation"));
        }
        // Only entries still marked Paused restore a suspension.
        for (CompoundTag pause : new DeploymentPauseStore(runtime.worldRoot).all())
            if (pause.m_128471_("Paused")) runtime.restoreSuspension(pause);
        // Retractions are loaded once and reused by the lock, logging and encounter passes below.
        java.util.List<ManifestRetractionRecord> recoveredRetractions = runtime.manifestRetractions.all();
        for (DeploymentOperationRecord operation : runtime.operations.all()) {
            // Only contract-version 1 operations in FAILED keep their region lock and quarantine,
            // covering the bounds of their transformed placement.
            if (operation.lifecycleContractVersion() != 1
                    || operation.phase() != DeploymentOperationPhase.FAILED) continue;
            BoundingBox bounds = StructureBounds.transformed(operation.transform());
            runtime.coordinator.locks().retain(operation.operationId(), operation.blueprintId(),
                    operation.dimension(), bounds);
            runtime.quarantines.retain(operation.operationId(), operation.dimension(), bounds);
        }
        // FAILED or CONFLICTED version 1 retractions keep their lock and quarantine over the
        // bounds of their current deployment.
        for (ManifestRetractionRecord retraction : recoveredRetractions) {
            if (retraction.lifecycleContractVersion() == 1
                    && (retraction.phase() == ManifestRetractionPhase.FAILED
                    || retraction.phase() == ManifestRetractionPhase.CONFLICTED)) {
                runtime.coordinator.locks().retain(retraction.retractionId(), retraction.blueprintId(),
                        retraction.dimension(), retraction.currentDeployment().bounds());
                runtime.quarantines.retain(retraction.retractionId(), retraction.dimension(),
                        retraction.currentDeployment().bounds());
            }
        }
        // These counts feed only the recovery log.
        long activeRetractions = recoveredRetractions.stream()
                .filter(retraction -> !retraction.phase().terminal()).count();
        long conflictedRetractions = recoveredRetractions.stream()
                .filter(retraction -> retraction.phase() == ManifestRetractionPhase.CONFLICTED).count();
        LOGGER.info("Manifest prefab recovery: operations={}, retractions={}, "
                        + "activeRetractions={}, conflictedRetractions={}",
                runtime.operations.all().size(), recoveredRetractions.size(),
                activeRetractions, conflictedRetractions);
        long legacyActive = runtime.coordinator.all().stream()
                .filter(job -> !job.phase().equals(JobPhase.COMPLETED)
                        && !job.phase().equals(JobPhase.FAILED)
                        && !job.phase().equals(JobPhase.CONFLICTED)).count();
        long captureActive = runtime.coordinator.all().stream()
                .filter(job -> job.type()==JobType.CAPTURE_REMOVE
                        && job.phase() != JobPhase.COMPLETED && job.phase() != JobPhase.FAILED
                        && job.phase() != JobPhase.CONFLICTED)
                .count();
        long legacyFailed = runtime.coordinator.all().stream().filter(job -> job.phase()==JobPhase.FAILED).count();
        long legacyConflicted = runtime.coordinator.all().stream().filter(job -> job.phase()==JobPhase.CONFLICTED).count();
        LOGGER.info("Prefab job recovery detail: legacyActive={}, captureRemoveActive={}, conflicted={}, failed={}",
                legacyActive, captureActive, legacyConflicted, legacyFailed);
        // Jobs in a runnable, non-completed phase are marked as recovered. Visuals are stopped for
        // every job whose dimension has a loaded level, and jobs in other dimensions are skipped.
        for (PrefabJobRecord job : runtime.coordinator.all()) {
            if (isRunnable(job.phase()) && job.phase() != JobPhase.COMPLETED)
                runtime.recoveredJobs.add(job.jobId());
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, job.dimension()));
            if (level != null) runtime.visuals.stop(level, job);
        }
        // This must run after the stop store loop has filled pendingStops. Each pending operation
        // is then excluded from further work.
        for (UUID stopped : runtime.pendingStops.keySet()) runtime.excludeFromWork(stopped, true);
        runtime.encounters.recover();
        // Encounter recovery runs first. Locks are then ensured only for non-terminal top-down
        // retractions owned by an encounter.
        for (ManifestRetractionRecord retraction : recoveredRetractions) {
            if (!retraction.phase().terminal()
                    && retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
                runtime.ensureEncounterRetractionLock(retraction);
        }
        SageTowerEncounter.install(server, runtime);
        com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms
                .preload(runtime, server);
        // The runtime is published only after all recovery succeeds. If any earlier step throws,
        // no runtime is active.
        active = runtime;
        return new Started(runtime, report);
    }

    /**
     * Acts only when the active runtime belongs to this server. Owned cleanup is drained before
     * the encounter service is closed.
     */
    public static synchronized void stop(MinecraftServer server) {
        if (active != null && active.server == server) {
            active.encounters.drainOwnedCleanup();
            active.arcaneTowers.close();
            active.encounters.close();
            active.manifestRetractionRuntime.clearAssemblies();
            com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms.stopPreloads(server);
            active.captureProgress.clear();
            active.quarantines.clear();
            active.deployContexts.clear();
            active.manifestRuntime.close();
            active.constructionAdmission.close();
            active.manifestRetractionRuntime.close();
            active.captureEngine.clearReadCache();
            active.manifestRetractions.clear();
            active = null;
        }
    }

    /**
     * Runs before the world save. Unlike stop, it leaves the runtime active and closes nothing.
     */
    public static synchronized void stopping(MinecraftServer server) {
        if (active == null || active.server != server) return;
        com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms.stopPreloads(server);
        try {
            active.encounters.drainOwnedCleanup();
        } catch (RuntimeException | Error exception) {
            LOGGER.error("Encounter cleanup shutdown failed; owner retained before world save", exception);
        }
    }

    @Nullable public ManifestRetractionRecord currentManifestRetraction(UUID operationId) throws IOException {
        return this.manifestRetractions.currentOwnedRecord(operationId);
    }

    @Nullable
    public static PrefabJobRuntime active() {
        return active;
    }

    public Path worldRoot() {
        return this.worldRoot;
    }

    public EncounterPrefabService encounters() {
        return this.encounters;
    }

    public SageArcaneTowerService arcaneTowers() {
        return this.arcaneTowers;
    }

    private record ManifestRetractionProgressWatch(long fingerprint,
                                                   long lastProgressNanos,
                                                   long lastWarningNanos,
                                                   long lastProgressTick,
                                                   String waitReason) {
        /**
         * Shortcut constructor that records an empty wait reason.
         */
        ManifestRetractionProgressWatch(long fingerprint,
                                        long lastProgressNanos,
                                        long lastWarningNanos,
                                        long lastProgressTick) {
            this(fingerprint, lastProgressNanos, lastWarningNanos, lastProgressTick, "");
        }
    }

    private record CaptureProgressWatch(long fingerprint, long lastProgressNanos,
                                        long lastWarningNanos, String waitReason) {
        /**
         * Shortcut constructor that records an empty wait reason.
         */
        CaptureProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos) {
            this(fingerprint, lastProgressNanos, lastWarningNanos, "");
        }
    }

    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        /**
         * List.copyOf makes an unmodifiable copy and throws NullPointerException on null elements.
         */
        private DeployExecutionContext {
            expectedSources = List.copyOf(expectedSources);
        }
    }

    public record Started(PrefabJobRuntime runtime, PrefabJobCoordinator.RecoveryReport report) {}

}
