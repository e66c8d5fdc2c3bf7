package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerService;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerEncounter;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionAdmissionRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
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

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private record DeployExecutionContext(
        PlacementPlan plan,
        List<BlockState> expectedSources
    ) {
        private DeployExecutionContext {
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list are
            // not seen here. A null element fails construction with a NullPointerException.
            expectedSources = List.copyOf(expectedSources);
        }
    }

    private record ManifestRetractionProgressWatch(
        long fingerprint,
        long lastProgressNanos,
        long lastWarningNanos,
        long lastProgressTick,
        String waitReason
    ) {
        /**
         * Shorter constructor for watches that have no wait reason yet. It fills waitReason with
         * an empty string, not null.
         */
        ManifestRetractionProgressWatch(
            long fingerprint,
            long lastProgressNanos,
            long lastWarningNanos,
            long lastProgressTick
        ) {
            this(
                fingerprint,
                lastProgressNanos,
                lastWarningNanos,
                lastProgressTick,
                ""
            );
        }
    }
    private record CaptureProgressWatch(
        long fingerprint,
        long lastProgressNanos,
        long lastWarningNanos,
        String waitReason
    ) {
        /**
         * Same as the retraction watch: a capture watch starts with an empty, non-null waitReason.
         */
        CaptureProgressWatch(
            long fingerprint,
            long lastProgressNanos,
            long lastWarningNanos
        ) {
            this(
                fingerprint,
                lastProgressNanos,
                lastWarningNanos,
                ""
            );
        }
    }
    public record Started(
        PrefabJobRuntime runtime,
        PrefabJobCoordinator.RecoveryReport report
    ) {
    }
    private static final Logger LOGGER =
        LoggerFactory.getLogger(PrefabJobRuntime.class);
    /**
     * Written only inside the synchronized start and stop. It is volatile so that active() can
     * read it without taking the lock and still see the latest runtime or null.
     */
    private static volatile PrefabJobRuntime active;
    private final EncounterPrefabService encounters;
    private final SageArcaneTowerService arcaneTowers;
    private static final String MANIFEST_CONSUMPTION_RECEIPTS =
        "GoeticLegacyManifestBlueprintConsumptions";
    private static final String MANIFEST_CONSUMED_ITEMS =
        "GoeticLegacyManifestConsumedItems";
    private static final String MANIFEST_CONSUMPTION_REFUNDS =
        "GoeticLegacyManifestConsumptionRefunds";
    private static final String MANIFEST_RETRACTION_REFUND_RECEIPTS =
        "GoeticLegacyManifestRetractionRefunds";
    private final MinecraftServer server;
    private final Path worldRoot;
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
    private final Map<UUID, ManifestRetractionProgressWatch>
        manifestRetractionProgress = new HashMap<>();
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();
    private final Set<UUID> refundableStops = new HashSet<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();
    private record DeploymentProgress(
        String fingerprint,
        long lastProgress,
        long lastWarning,
        long scanned,
        long scanTotal,
        long processed,
        int sealed,
        int tasks
    ) {
    }

    /**
     * Returns an empty tag when observeDeployments has not recorded this operation, or has dropped
     * it on reaching a terminal phase. IdleSeconds rounds down and never goes below zero. For
     * example, progress 3.9 s ago reports 3.
     */
    public CompoundTag deploymentProgress(UUID operationId) {
        CompoundTag result = new CompoundTag();
        DeploymentProgress progress = deploymentProgress.get(operationId);
        if (progress == null) {
            return result;
        }
        result.m_128356_("Scanned", progress.scanned());
        result.m_128356_("ScanTotal", progress.scanTotal());
        result.m_128356_("Processed", progress.processed());
        result.m_128405_("Sealed", progress.sealed());
        result.m_128405_("Tasks", progress.tasks());
        result.m_128356_(
            "IdleSeconds",
            Math.max(
                0L,
                (System.nanoTime() - progress.lastProgress()) / 1_000_000_000L
            )
        );
        return result;
    }

    /**
     * Builds a progress fingerprint for each operation and logs a stall warning after it has
     * stayed unchanged for the configured number of seconds. For example, with a 60 s setting and
     * no change since t=0, warnings come at t=60, t=120 and so on. A setting of zero makes every
     * call warn while the operation is unchanged.
     */
    private void observeDeployments() {
        long now = System.nanoTime();
        long warning = Config.read(Config.PREFAB_CONFIG.deploymentStallWarningSeconds) * 1_000_000_000L;
        for (DeploymentOperationRecord operation : operations.all()) {
            // Terminal operations lose their entry, so they are never reported as stalled and
            // their progress tag comes back empty.
            if (operation.phase().terminal()) {
                deploymentProgress.remove(operation.operationId());
                continue;
            }
            try {
                List<ChunkTaskRecord> tasks = manifestTasks.loadOperation(
                    operation.operationId()
                );
                // Baselines are read only in BASELINING. In every other phase the scanned and
                // scan-total counts report 0.
                List<ScopeBaselineRecord> baselines = operation.phase()
                    == DeploymentOperationPhase.BASELINING
                    ? scopeBaselines.loadOperation(operation.operationId())
                    : List.of();
                long scanned = baselines.stream()
                    .mapToLong(ScopeBaselineRecord::cursor)
                    .sum();
                long size = baselines.stream()
                    .mapToLong(ScopeBaselineRecord::totalPositions)
                    .sum();
                long processed = tasks.stream()
                    .mapToLong(ChunkTaskRecord::cursor)
                    .sum();
                long finalized = tasks.stream()
                    .mapToLong(ChunkTaskRecord::finalizeCursor)
                    .sum();
                int sealed = (int) tasks.stream()
                    .filter(task -> task.phase() == ChunkTaskPhase.SEALED)
                    .count();
                // The phase is part of the fingerprint, so a phase change alone counts as
                // progress. Scan total and task count are left out, so a change in those does not
                // reset the idle clock.
                String fingerprint = operation.phase() + "/"
                    + scanned + "/" + processed + "/"
                    + finalized + "/" + sealed;
                DeploymentProgress old = deploymentProgress.get(operation.operationId());
                // The idle clock restarts whenever the fingerprint differs from the last one seen,
                // and also on the first observation.
                long lastProgress = old != null
                    && old.fingerprint().equals(fingerprint)
                    ? old.lastProgress()
                    : now;
                // On first sight lastWarning is set to now, so the first warning comes no sooner
                // than one full interval later. The value is kept across progress, so warnings
                // stay at least one interval apart.
                long lastWarning = old == null ? now : old.lastWarning();
                if (now - lastProgress >= warning && now - lastWarning >= warning) {
                    LOGGER.warn(
                        "[PrefabManifest] No durable progress: operation={} phase={}"
                            + " baseline={}/{} processed={} sealed={}/{} idleSeconds={};"
                            + " inspect /echo_blueprint operations, stop only through"
                            + " settlement",
                        operation.operationId(), operation.phase(),
                        scanned, size, processed, sealed, tasks.size(),
                        (now - lastProgress) / 1_000_000_000L
                    );
                    lastWarning = now;
                }
                deploymentProgress.put(operation.operationId(), new DeploymentProgress(
                    fingerprint, lastProgress, lastWarning, scanned, size, processed,
                    sealed, tasks.size()
                ));
            } catch (IOException ex) {
                // A read failure leaves the previous entry untouched, so its idle time keeps
                // growing from the last successful read.
                LOGGER.warn(
                    "[PrefabManifest] Cannot read progress for {}: {}",
                    operation.operationId(),
                    ex.toString()
                );
            }
        }
    }
    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    private int manifestRoundRobinCursor;
    private int retractionRoundRobinCursor;
    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
    private final PrefabJobVisualController visuals =
        new PrefabJobVisualController();

    private PrefabJobRuntime(
        MinecraftServer server
    ) {
        this.server = server;
        // All stores below resolve against this absolute, normalized world path.
        worldRoot = server.m_129843_(LevelResource.f_78182_)
            .toAbsolutePath()
            .normalize();
        // Both services receive this runtime while it is still being constructed, so they must not
        // call back into fields assigned further down during their own construction.
        encounters = new EncounterPrefabService(server, this);
        arcaneTowers = new SageArcaneTowerService(server, encounters);
        blobs = StructureBlobStore.inWorld(worldRoot);
        constructionAdmission =
            new ConstructionAdmissionRuntime(server, this);
        coordinator = new PrefabJobCoordinator(
            PrefabJobStore.inWorld(worldRoot),
            new PrefabRegionLockManager()
        );
        operations = DeploymentOperationStore.inWorld(worldRoot);
        manifestTasks = ChunkTaskStore.inWorld(worldRoot);
        scopeBaselines = ScopeBaselineStore.inWorld(worldRoot);
        captureTasks = CaptureChunkTaskStore.inWorld(worldRoot);
        retractionResults = RetractionResultStore.inWorld(worldRoot);
        captureEngine = new CurrentWorldRetractionEngine(
            captureTasks,
            scopeBaselines,
            blobs,
            new PieceNbtCache(2),
            manifestTasks
        );
        manifestRuntime = new ManifestDeploymentRuntime(
            operations,
            manifestTasks,
            blobs,
            1,
            1,
            6,
            4,
            manifestVisuals,
            scopeBaselines,
            new PermanentClearStore(worldRoot),
            this::manifestDeploymentPaid
        );
        manifestRetractions = ManifestRetractionStore.inWorld(worldRoot);
        manifestRetractionRuntime = new ManifestRetractionRuntime(
            manifestRetractions,
            operations,
            manifestTasks,
            blobs,
            new PieceNbtCache(2),
            (level, operation, retraction, result) -> {
                // Retraction visuals are emitted only when the retraction's execution profile
                // enables effects. Retraction work runs either way.
                if (retraction.executionProfile().effectsEnabled()) {
                    manifestVisuals.retracted(
                        level,
                        operation,
                        retraction,
                        result
                    );
                }
            },
            scopeBaselines,
            captureTasks,
            retractionResults,
            new ManifestRetractionRuntime.OwnedRetraction() {
                // Owned-layer retraction steps are all handed to the encounter service. This
                // runtime keeps no state of its own for them.
                @Override
                public ManifestRetractionRuntime.OwnedRetractionStep tick(
                    ServerLevel level,
                    DeploymentOperationRecord operation,
                    ManifestRetractionRecord retraction,
                    int budget
                ) throws IOException {
                    return encounters.retractOwnedLayer(
                        level,
                        operation,
                        retraction,
                        budget
                    );
                }

                @Override
                public ManifestRetractionRuntime.OwnedRetractionStep advance(
                    ServerLevel level,
                    DeploymentOperationRecord operation,
                    ManifestRetractionRecord retraction,
                    int budget,
                    boolean resourceReady
                ) throws IOException {
                    return encounters.advanceOwnedLayer(
                        level,
                        operation,
                        retraction,
                        budget,
                        resourceReady
                    );
                }

                @Override
                public void published(
                    ManifestRetractionRecord retraction
                ) throws IOException {
                    encounters.publishedOwnedLayer(retraction);
                }

                @Override
                public void suspend(
                    ManifestRetractionRecord retraction
                ) {
                    encounters.suspendOwnedLayer(retraction);
                }
            }
        );
        settlementLedger = new SoulSettlementLedger(SoulSettlementStore.inWorld(worldRoot));
        retractionSoulCosts = new RetractionSoulCosts(worldRoot, blobs);
        projectionSettlements = BlueprintProjectionSettlementStore.inWorld(worldRoot);
        quarantines = new RetractQuarantineManager();
    }

    /**
     * Recovers every store before publishing the runtime. active is set only at the very end, so
     * active() returns null until recovery finishes. If any step throws, nothing is published and
     * a later start can run again.
     */
    public static synchronized Started start(
        MinecraftServer server
    ) throws IOException {
        Objects.requireNonNull(server, "server");
        // Only one runtime may exist at a time. A second start without stop fails here.
        if (active != null) {
            throw new IllegalStateException("PrefabJobRuntime is already active");
        }
        PrefabJobRuntime runtime = new PrefabJobRuntime(server);
        PrefabJobCoordinator.RecoveryReport report =
            runtime.coordinator.recover();
        runtime.operations.recover();
        ConstructionCarrierService.recoverKnown(runtime, server.m_129783_());
        for (CompoundTag stop : new DeploymentStopStore(
            runtime.worldRoot
        ).all()) {
            // A stop counts as pending until it is marked Complete. A repeated Operation id keeps
            // only the last record read.
            if (!stop.m_128471_("Complete")) {
                runtime.pendingStops.put(stop.m_128342_("Operation"), stop);
            }
            // Refund eligibility does not depend on Complete. It needs NoWorldWrites, plus either
            // no TargetKind or a TargetKind of DEPLOYMENT.
            if (stop.m_128471_("NoWorldWrites")
                && (!stop.m_128441_("TargetKind")
                || "DEPLOYMENT".equals(stop.m_128461_("TargetKind")))) {
                runtime.refundableStops.add(stop.m_128342_("Operation"));
            }
        }
        for (CompoundTag pause : new DeploymentPauseStore(
            runtime.worldRoot
        ).all()) {
            // Only records with Paused set to true are restored. Other pause records are ignored.
            if (pause.m_128471_("Paused")) {
                runtime.pausedOperations.add(pause.m_128342_("Operation"));
            }
        }
        List<ManifestRetractionRecord> recoveredRetractions =
            runtime.manifestRetractions.all();
        long activeRetractions = recoveredRetractions.stream()
            .filter(record -> !record.phase().terminal())
            .count();
        long conflictedRetractions = recoveredRetractions.stream()
            .filter(record -> record.phase()
                == ManifestRetractionPhase.CONFLICTED)
            .count();
        LOGGER.info(
            "Manifest prefab recovery: operations={}, retractions={}, activeRetractions={}, conflictedRetractions={}",
            runtime.operations.all().size(),
            recoveredRetractions.size(),
            activeRetractions,
            conflictedRetractions
        );
        // These counts feed only the log line below. Nothing else reads them.
        long legacyActive = runtime.coordinator.all().stream()
            .filter(job -> !job.phase().equals(JobPhase.COMPLETED)
                && !job.phase().equals(JobPhase.FAILED)
                && !job.phase().equals(JobPhase.CONFLICTED))
            .count();
        long captureActive = runtime.coordinator.all().stream()
            .filter(job -> job.type() == JobType.CAPTURE_REMOVE
                && job.phase() != JobPhase.COMPLETED
                && job.phase() != JobPhase.FAILED
                && job.phase() != JobPhase.CONFLICTED)
            .count();
        long legacyFailed = runtime.coordinator.all().stream()
            .filter(job -> job.phase() == JobPhase.FAILED)
            .count();
        long legacyConflicted = runtime.coordinator.all().stream()
            .filter(job -> job.phase() == JobPhase.CONFLICTED)
            .count();
        LOGGER.info(
            "Prefab job recovery detail: legacyActive={}, captureRemoveActive={}, conflicted={}, failed={}",
            legacyActive,
            captureActive,
            legacyConflicted,
            legacyFailed
        );
        for (PrefabJobRecord job : runtime.coordinator.all()) {
            // Runnable jobs other than COMPLETED are remembered as recovered. Visuals are stopped
            // for every job whose dimension is loaded, including finished ones.
            if (isRunnable(job.phase())
                && job.phase() != JobPhase.COMPLETED) {
                runtime.recoveredJobs.add(job.jobId());
            }
            ServerLevel level = server.m_129880_(
                ResourceKey.m_135785_(
                    Registries.f_256858_,
                    job.dimension()
                )
            );
            // Jobs in a dimension with no loaded level are skipped, and their visuals are left as
            // they are.
            if (level != null) {
                runtime.visuals.stop(level, job);
            }
        }
        runtime.encounters.recover();
        // Must run after encounters.recover(). Any encounter-owned top-down retraction that is not
        // terminal gets its lock taken again.
        for (ManifestRetractionRecord record : recoveredRetractions) {
            if (!record.phase().terminal()
                && record.mode()
                    == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                runtime.ensureEncounterRetractionLock(record);
            }
        }
        // Installed only after recovery, just before the runtime is published.
        SageTowerEncounter.install(server, runtime);
        PersonalCourtPlatforms.preload(runtime, server);
        active = runtime;
        return new Started(runtime, report);
    }

    public static synchronized void stop(
        MinecraftServer server
    ) {
        // Acts only when this exact server instance started the runtime. Owned cleanup is drained
        // before the encounter and tower services are closed.
        if (active != null && active.server == server) {
            active.encounters.drainOwnedCleanup();
            active.arcaneTowers.close();
            active.encounters.close();
            active.manifestRetractionRuntime.clearAssemblies();
            PersonalCourtPlatforms.stopPreloads(server);
            active.captureProgress.clear();
            active.quarantines.clear();
            active.deployContexts.clear();
            active.manifestRuntime.close();
            active.constructionAdmission.close();
            active.manifestRetractionRuntime.close();
            active.manifestRetractions.clear();
            active = null;
        }
    }

    /**
     * Runs only the owned-cleanup drain, and keeps any failure from escaping shutdown. The runtime
     * stays active so that stop can still close it.
     */
    public static synchronized void stopping(MinecraftServer server) {
        if (active != null && active.server == server) {
            try {
                active.encounters.drainOwnedCleanup();
            } catch (RuntimeException | Error failure) {
                LOGGER.error(
                    "Encounter cleanup shutdown failed; owner retained before world save",
                    failure
                );
            }
        }
    }

    @Nullable
    public ManifestRetractionRecord currentManifestRetraction(
        UUID operationId
    ) throws IOException {
        return manifestRetractions.currentOwnedRecord(operationId);
    }

    @Nullable
    public static PrefabJobRuntime active() {
        return active;
    }

    public Path worldRoot() {
        return worldRoot;
    }
    public EncounterPrefabService encounters() {
        return encounters;
    }

    public SageArcaneTowerService arcaneTowers() {
        return arcaneTowers;
    }

    public void stopEncounterDeployment(
        DeploymentOperationRecord expected
    ) throws IOException {
        // Rejected unless server.m_18695_() holds and the record is an encounter operation.
        if (!server.m_18695_()
            || !EncounterPrefabService.isEncounterOperation(expected)) {
            throw new IllegalArgumentException("Not an encounter deployment");
        }
        DeploymentOperationRecord operation =
            operations.getByKey(expected.operationKey());
        // The stored record must equal the caller's copy exactly. Any change since the caller read
        // it aborts the stop without touching anything.
        if (operation == null || !operation.equals(expected)) {
            throw new IOException("Encounter operation changed");
        }
        // A terminal phase is left as it is, but the deployment is suspended in either case.
        if (!operation.phase().terminal()) {
            operations.updatePhase(
                operation.operationId(),
                DeploymentOperationPhase.ABORTED
            );
        }
        manifestRuntime.suspend(operation.operationId());
        ServerLevel level = server.m_129880_(
            ResourceKey.m_135785_(
                Registries.f_256858_,
                operation.dimension()
            )
        );
        // If the dimension is not loaded, the blueprint is not marked broken.
        if (level == null) {
            return;
        }
        BlueprintRegistrySavedData registry =
            BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        // Only a system blueprint owned by the actor and still bound to this operation is marked broken.
        if (blueprint == null
            || !operation.actorId().equals(blueprint.ownerId())
            || blueprint.traits().origin() != BlueprintOrigin.SYSTEM
            || !(operation.operationId()
                    .equals(blueprint.activeOperationId())
                || blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED
                    && blueprint.deployment() != null
                    && blueprint.deployment().transform()
                        .equals(operation.transform()))) {
            return;
        }
        // The compare-and-set is keyed on the revision read above. A concurrent change makes it
        // fail, and the stop is reported as an error.
        if (!registry.compareAndSet(
            blueprint.revision(),
            blueprint.markBroken()
        )) {
            throw new IOException("Encounter stop CAS rejected");
        }
    }
    public StructureBlobStore blobs() {
        return blobs;
    }

    public ConstructionAdmissionRuntime constructionAdmission() {
        return constructionAdmission;
    }
    public PrefabJobCoordinator coordinator() {
        return coordinator;
    }

    public SoulSettlementLedger settlementLedger() {
        return settlementLedger;
    }
    public RetractionSoulCosts retractionSoulCosts() {
        return retractionSoulCosts;
    }

    /**
     * Reuses a price already stored on the job or on a pending manifest retraction, with the job
     * taking precedence. Only when neither holds a price is a fresh quote made, after the start
     * policy check.
     */
    public SoulSettlement quoteRetraction(
        ServerPlayer actor,
        BlueprintRecord blueprint,
        UUID jobId
    ) throws IOException {
        PrefabJobRecord existing = coordinator.get(jobId);
        ManifestRetractionRecord pendingManifest =
            manifestRetractions.load(jobId);
        SoulSettlement priced = existing != null
            ? existing.soulSettlement()
            : pendingManifest == null ? null : pendingManifest.settlement();
        if (priced != null) {
            UUID retractionActor = existing != null
                ? existing.actorId()
                : pendingManifest.actorId();
            UUID retractionBlueprint = existing != null
                ? existing.blueprintId()
                : pendingManifest.blueprintId();
            // A stored price is returned only to the same actor and blueprint. A mismatch means
            // the jobId is already used by another retraction.
            if (!actor.m_20148_().equals(retractionActor)
                || !blueprint.blueprintId().equals(retractionBlueprint)) {
                throw new IOException("retraction quote identity collision");
            }
            // Prices that the cost rules do not cover are returned without validation.
            if (!RetractionSoulCosts.applies(jobId, priced)) {
                return priced;
            }
            retractionSoulCosts.validate(
                jobId,
                retractionActor,
                retractionBlueprint,
                priced
            );
            return priced;
        }
        PrefabServerPolicy.requireRetractionStart(
            actor,
            blueprint.deployment()
        );
        // The last argument is true only when no settlement intent has been recorded yet for this
        // job's settlement id.
        return retractionSoulCosts.quote(
            actor,
            blueprint,
            jobId,
            !settlementLedger.hasIntent(
                RetractionSoulCosts.settlementId(jobId)
            )
        );
    }
    public DeploymentOperationStore operations() {
        return operations;
    }

    public List<ChunkTaskRecord> durableDeploymentTasks(
        UUID operationId
    ) throws IOException {
        return manifestTasks.loadOperation(operationId);
    }
}
