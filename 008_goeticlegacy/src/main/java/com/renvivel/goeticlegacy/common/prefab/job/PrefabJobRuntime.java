/*
 * Runs all prefab work on the server from one active instance. start(server) builds every store
 * under the world save folder, replays their journals, stop intents and pause records, and only
 * then publishes the instance. Each call to tick(maxBlocksPerJob) drives construction admission,
 * visuals, retries of unfinished stops, encounter cleanup, manifest deployments, manifest
 * retractions and the coordinator's DEPLOY, RETRACT and CAPTURE_REMOVE jobs, in that order.
 * In-memory sets and maps keyed by job or operation UUID cache progress and suppression state; the
 * durable stores and the blueprint registry, updated by compare-and-set, decide outcomes. Soul
 * settlements are applied before world work, and positive ones before a completion is published;
 * finished work is then mirrored onto blueprint items the player carries.
 */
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
import com.renvivel.goeticlegacy.common.personal.PersonalCourtDeploymentIds;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import java.util.ArrayList;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import java.util.Collections;
import net.minecraft.resources.ResourceLocation;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import net.minecraft.nbt.StringTag;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import java.util.Comparator;
import net.minecraft.world.level.Level;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.storage.PredeploymentSnapshot;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.event.personalcourt.PersonalCourtSyncEvents;
import net.minecraft.network.chat.Component;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import com.renvivel.goeticlegacy.registries.ModParticles;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import com.renvivel.goeticlegacy.network.ModNetwork;
import net.minecraftforge.network.PacketDistributor;

/**
 * At most one instance is live at a time: start refuses while one is active, and stop clears the
 * static reference. Most mutating entry points are synchronized on the instance, while tick itself
 * is not.
 */
public final class PrefabJobRuntime {
    /**
     * Per-job cache for a DEPLOY job: the compiled placement plan and the block states the
     * predeployment snapshot expects at each planned position. It is rebuilt on the first tick
     * after a restart and dropped when the job ends or is stopped.
     */
    private record DeployExecutionContext(
        PlacementPlan plan,
        List<BlockState> expectedSources
    ) {
        private DeployExecutionContext {
            // List.copyOf gives an unmodifiable list and throws NullPointerException if any
            // expected state is null, so a context never holds a partial snapshot.
            expectedSources = List.copyOf(expectedSources);
        }
    }

    /**
     * Stall tracker for one manifest retraction: a fingerprint of its durable position, when that
     * position last changed (in nanoseconds and in server ticks), when a warning was last logged,
     * and the last wait reason logged.
     */
    private record ManifestRetractionProgressWatch(
        long fingerprint,
        long lastProgressNanos,
        long lastWarningNanos,
        long lastProgressTick,
        String waitReason
    ) {
        /**
         * Used when progress is first seen or changes; the empty wait reason makes the next
         * distinct wait reason log once.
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
    /**
     * Stall tracker shared by chunked capture jobs and by coordinator RETRACT or CAPTURE_REMOVE
     * jobs that wait, keyed by job id in captureProgress.
     */
    private record CaptureProgressWatch(
        long fingerprint,
        long lastProgressNanos,
        long lastWarningNanos,
        String waitReason
    ) {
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
    /**
     * Returned by start: the new runtime together with the coordinator's recovery report for the
     * caller to log or act on.
     */
    public record Started(
        PrefabJobRuntime runtime,
        PrefabJobCoordinator.RecoveryReport report
    ) {
    }
    private static final Logger LOGGER =
        LoggerFactory.getLogger(PrefabJobRuntime.class);
    /**
     * Written only inside the synchronized static start and stop; volatile lets active() read it
     * from any thread without locking.
     */
    private static volatile PrefabJobRuntime active;
    private final EncounterPrefabService encounters;
    private final SageArcaneTowerService arcaneTowers;
    /**
     * Player persistent-data list of operation ids whose one-use blueprint has already been
     * consumed; manifestDeploymentPaid and consumeManifestOneUse read it by this same text.
     */
    private static final String MANIFEST_CONSUMPTION_RECEIPTS =
        "GoeticLegacyManifestBlueprintConsumptions";
    /**
     * Player persistent-data list of compound entries pairing an operation id with the stack that
     * was taken, used to hand the item back on refund.
     */
    private static final String MANIFEST_CONSUMED_ITEMS =
        "GoeticLegacyManifestConsumedItems";
    /**
     * Player persistent-data list of operation ids whose consumed one-use item was already
     * returned by refundConsumedOneUseOnce.
     */
    private static final String MANIFEST_CONSUMPTION_REFUNDS =
        "GoeticLegacyManifestConsumptionRefunds";
    /**
     * Player persistent-data list of retraction ids whose soul refund was already paid by
     * reconcileManifestRetractionRefund.
     */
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
    /**
     * Drives chunk-by-chunk capture for CAPTURE_REMOVE jobs started through
     * beginChunkCaptureRemove, and reports entity payloads that must wait.
     */
    private final CurrentWorldRetractionEngine captureEngine;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestRetractionRuntime manifestRetractionRuntime;
    /**
     * Holds the adaptive per-tick block and time budget; tickManifestOperations refreshes it every
     * tick before any deployment runs.
     */
    private final AdaptiveDeploymentBudget manifestBudget = new AdaptiveDeploymentBudget();
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    /**
     * Records soul charges and refunds; the tick paths ask it whether a charge is applied before
     * doing world work or publishing completion.
     */
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final BlueprintProjectionSettlementStore projectionSettlements;
    /**
     * In-memory quarantine state for retraction jobs, installed from their removal plan and
     * released on completion or stop.
     */
    private final RetractQuarantineManager quarantines;
    /**
     * Completed jobs whose follow-up work (settlement, item sync, one-use consumption) has
     * finished in this server session. It is never persisted, so after a restart every COMPLETED
     * job passes through reconcileCompletedJournal once more.
     */
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    /**
     * Jobs that were in a runnable phase when the server started. Their visuals stay off, and a
     * recovered retraction runs its whole removal plan in one batch.
     */
    private final Set<UUID> recoveredJobs = new HashSet<>();
    /**
     * Jobs whose visuals have already been stopped or were never started because effects are off;
     * add returning true marks the first time a job is seen.
     */
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    /**
     * Keyed by retraction id; entries are removed when the retraction ends, fails or is stopped.
     */
    private final Map<UUID, ManifestRetractionProgressWatch>
        manifestRetractionProgress = new HashMap<>();
    /**
     * Cached total block count per personal-court expansion operation, loaded once from its
     * manifest and removed when the operation ends, stops or is cancelled.
     */
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    /**
     * Stop intents not yet marked Complete, keyed by the stopped target's id. While an id is here
     * its deployment or retraction is skipped, and tick retries the intent every 20 ticks until it
     * completes.
     */
    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();
    /**
     * Stopped deployments recorded as having no world writes; once such an operation is ABORTED
     * the deployment loop refunds its soul charge and any consumed one-use item.
     */
    private final Set<UUID> refundableStops = new HashSet<>();
    /**
     * In-memory copy of the Paused flags in DeploymentPauseStore; setDeploymentPaused writes the
     * store before changing this set.
     */
    private final Set<UUID> pausedOperations = new HashSet<>();
    /**
     * Latest observation per non-terminal deployment, filled by observeDeployments and read by
     * deploymentProgress.
     */
    private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();
    /**
     * Counters from the durable task and baseline journals, plus the fingerprint and timestamps
     * used to detect a stall.
     */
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
     * Returns an empty tag for an operation not yet observed or already terminal. The counters are
     * those of the last 20-tick observation, while IdleSeconds is computed now: a last change 90.4
     * s ago gives 90 after integer division, clamped at 0.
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
     * Runs every 20 ticks from tick. It sums cursors across the durable journals of each live
     * deployment; any change in phase or counters counts as progress, and a warning is logged when
     * there has been none for the configured stall period.
     */
    private void observeDeployments() {
        long now = System.nanoTime();
        // The configured seconds become nanoseconds so they compare directly with System.nanoTime
        // differences; the long literal keeps the product in long arithmetic.
        long warning = Config.read(Config.PREFAB_CONFIG.deploymentStallWarningSeconds) * 1_000_000_000L;
        for (DeploymentOperationRecord operation : operations.all()) {
            // Terminal operations drop their entry here, so the map holds only live deployments.
            if (operation.phase().terminal()) {
                deploymentProgress.remove(operation.operationId());
                continue;
            }
            try {
                List<ChunkTaskRecord> tasks = manifestTasks.loadOperation(
                    operation.operationId()
                );
                // Baselines are read only while BASELINING; in other phases scanned and size are 0
                // and the log shows 0/0.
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
                // For example "APPLYING/0/1200/0/3"; a single block applied, finalized or sealed
                // changes the string and resets the idle clock.
                String fingerprint = operation.phase() + "/"
                    + scanned + "/" + processed + "/"
                    + finalized + "/" + sealed;
                DeploymentProgress old = deploymentProgress.get(operation.operationId());
                // An unchanged fingerprint keeps the old lastProgress; a new or changed one
                // restarts it at now.
                long lastProgress = old != null
                    && old.fingerprint().equals(fingerprint)
                    ? old.lastProgress()
                    : now;
                // On first sight lastWarning is set to now, so the first warning comes no sooner
                // than one full period after observation begins.
                long lastWarning = old == null ? now : old.lastWarning();
                // Both gaps must reach the period. With a 120 s period, an operation stuck for 300
                // s warns at about 120 s and 240 s, not on every observation.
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
                LOGGER.warn(
                    "[PrefabManifest] Cannot read progress for {}: {}",
                    operation.operationId(),
                    ex.toString()
                );
            }
        }
    }
    /**
     * Consecutive failed advances of personal-court operations. A successful advance removes the
     * entry, and the 20th failure abandons the operation.
     */
    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    /**
     * Rotates which APPLYING-band deployment goes first each tick, so one deployment cannot take
     * the whole block budget every tick.
     */
    private int manifestRoundRobinCursor;
    /**
     * Rotates which manifest retraction goes first, because tickManifestRetractions usually stops
     * after the first one that does work.
     */
    private int retractionRoundRobinCursor;
    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
    /**
     * Visual state for coordinator jobs; every job's visuals are stopped once at startup and on
     * stop.
     */
    private final PrefabJobVisualController visuals =
        new PrefabJobVisualController();

    /**
     * Called only from start. The encounter, tower and admission services receive this instance
     * before the remaining fields are assigned.
     */
    private PrefabJobRuntime(
        MinecraftServer server
    ) {
        this.server = server;
        // Every store below is rooted at this absolute, normalized path, so all journals for one
        // world share a directory tree.
        worldRoot = server.m_129843_(LevelResource.f_78182_)
            .toAbsolutePath()
            .normalize();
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
        // The capture engine reads and writes the same capture-task, baseline, blob and chunk-task
        // stores that the retraction runtime uses.
        captureEngine = new CurrentWorldRetractionEngine(
            captureTasks,
            scopeBaselines,
            blobs,
            new PieceNbtCache(2),
            manifestTasks
        );
        // The last argument is called back by the deployment runtime to ask whether an operation's
        // soul payment and one-use consumption are settled.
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
        // Deployment and retraction runtimes share the operation, chunk-task, baseline and blob
        // stores, so a retraction sees the tasks its source deployment sealed.
        manifestRetractionRuntime = new ManifestRetractionRuntime(
            manifestRetractions,
            operations,
            manifestTasks,
            blobs,
            new PieceNbtCache(2),
            (level, operation, retraction, result) -> {
                // Removal visuals go out only when the retraction's execution profile enables
                // effects; the durable step has already happened by this point.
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
                // Adapter that hands ENCOUNTER_OWNED_TOP_DOWN layers to the encounter service, so
                // the retraction runtime removes encounter structures without the player capture
                // path.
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

                // resourceReady is passed through unchanged; the retraction runtime decides it
                // before calling.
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

                // Called after an owned layer result is published, letting the encounter service
                // record it.
                @Override
                public void published(
                    ManifestRetractionRecord retraction
                ) throws IOException {
                    encounters.publishedOwnedLayer(retraction);
                }

                // Releases any encounter-side hold on the retraction; failManifestRetraction and
                // the stop paths suspend through the retraction runtime, which reaches this.
                @Override
                public void suspend(
                    ManifestRetractionRecord retraction
                ) {
                    encounters.suspendOwnedLayer(retraction);
                }
            }
        );
        // Soul ledger, retraction cost table and projection settlements all persist under the same
        // world root.
        settlementLedger = new SoulSettlementLedger(SoulSettlementStore.inWorld(worldRoot));
        retractionSoulCosts = new RetractionSoulCosts(worldRoot, blobs);
        projectionSettlements = BlueprintProjectionSettlementStore.inWorld(worldRoot);
        quarantines = new RetractQuarantineManager();
    }

    /**
     * Startup order matters: journals are recovered before stop and pause intents are loaded,
     * visuals are cleared before encounters recover, and active is set last, so an exception
     * anywhere leaves no active runtime. A second call while one is active throws
     * IllegalStateException.
     */
    public static synchronized Started start(
        MinecraftServer server
    ) throws IOException {
        Objects.requireNonNull(server, "server");
        if (active != null) {
            throw new IllegalStateException("PrefabJobRuntime is already active");
        }
        PrefabJobRuntime runtime = new PrefabJobRuntime(server);
        PrefabJobCoordinator.RecoveryReport report =
            runtime.coordinator.recover();
        runtime.operations.recover();
        // Construction carriers recover against the new runtime before any stop intent is
        // replayed.
        ConstructionCarrierService.recoverKnown(runtime, server.m_129783_());
        // Every stored stop intent is read: unfinished ones go to pendingStops for tick to finish.
        for (CompoundTag stop : new DeploymentStopStore(
            runtime.worldRoot
        ).all()) {
            if (!stop.m_128471_("Complete")) {
                runtime.pendingStops.put(stop.m_128342_("Operation"), stop);
            }
            // Deployment stops recorded with NoWorldWrites become refundable even when already
            // Complete, so the refund can still happen after a restart. An intent without
            // TargetKind is treated as a deployment stop, as finishStopIntent does.
            if (stop.m_128471_("NoWorldWrites")
                && (!stop.m_128441_("TargetKind")
                || "DEPLOYMENT".equals(stop.m_128461_("TargetKind")))) {
                runtime.refundableStops.add(stop.m_128342_("Operation"));
            }
        }
        // Only entries with Paused true are loaded; a saved resume leaves the operation out of the
        // set.
        for (CompoundTag pause : new DeploymentPauseStore(
            runtime.worldRoot
        ).all()) {
            if (pause.m_128471_("Paused")) {
                runtime.pausedOperations.add(pause.m_128342_("Operation"));
            }
        }
        // Counts for the startup log only; the same list is used below to restore encounter locks.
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
        // Four counts over the coordinator journal, logged as a recovery summary; none affects
        // control flow.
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
        // Each job found in a runnable phase is marked recovered, which suppresses its visuals for
        // the rest of the session. Visual state is stopped for every job in a loaded dimension
        // whatever its phase, clearing anything left from before the restart.
        for (PrefabJobRecord job : runtime.coordinator.all()) {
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
            if (level != null) {
                runtime.visuals.stop(level, job);
            }
        }
        // Encounters recover before their retraction locks are rebuilt, because
        // ensureEncounterRetractionLock asks the encounter service to permit each retraction.
        runtime.encounters.recover();
        // Region locks for unfinished encounter-owned retractions are taken again here. A lock
        // that cannot be acquired yet only returns false, and tickManifestRetractions tries again.
        for (ManifestRetractionRecord record : recoveredRetractions) {
            if (!record.phase().terminal()
                && record.mode()
                    == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                runtime.ensureEncounterRetractionLock(record);
            }
        }
        // Tower encounters and platform preloads receive the runtime before it is published as
        // active.
        SageTowerEncounter.install(server, runtime);
        PersonalCourtPlatforms.preload(runtime, server);
        active = runtime;
        return new Started(runtime, report);
    }

    /**
     * Does nothing unless the active runtime belongs to this server. The encounter drain catches
     * RuntimeException and Error so that the services below still close and clear their caches
     * before active becomes null.
     */
    public static synchronized void stop(
        MinecraftServer server
    ) {
        if (active != null && active.server == server) {
            try {
                active.encounters.drainOwnedCleanup();
            } catch (RuntimeException | Error failure) {
                LOGGER.error(
                    "Encounter cleanup drain failed during stop; closing prefab services",
                    failure
                );
            }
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
     * Runs the same drain as stop but closes nothing and keeps active set, so a later stop call
     * still finds and shuts this runtime down.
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

    /**
     * Null before start and after stop; callers must check.
     */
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

    /**
     * Aborts an encounter deployment and marks its blueprint broken. The caller's record is
     * checked against the stored one by operation key; any difference throws IOException, so a
     * stale view cannot abort a newer operation. A check on server.m_18695_() and the encounter
     * type both throw IllegalArgumentException when they fail.
     */
    public void stopEncounterDeployment(
        DeploymentOperationRecord expected
    ) throws IOException {
        if (!server.m_18695_()
            || !EncounterPrefabService.isEncounterOperation(expected)) {
            throw new IllegalArgumentException("Not an encounter deployment");
        }
        DeploymentOperationRecord operation =
            operations.getByKey(expected.operationKey());
        if (operation == null || !operation.equals(expected)) {
            throw new IOException("Encounter operation changed");
        }
        // An already terminal operation keeps its phase; the suspend and blueprint steps still
        // run.
        if (!operation.phase().terminal()) {
            operations.updatePhase(
                operation.operationId(),
                DeploymentOperationPhase.ABORTED
            );
        }
        // The runtime is suspended even if the dimension is missing below, so no further chunk
        // work is taken for this operation.
        manifestRuntime.suspend(operation.operationId());
        ServerLevel level = server.m_129880_(
            ResourceKey.m_135785_(
                Registries.f_256858_,
                operation.dimension()
            )
        );
        // With the dimension unloaded, the abort and suspend are kept and the blueprint is left
        // unchanged.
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
        // The broken mark is written by compare-and-set on the revision just read; a concurrent
        // registry change throws instead of overwriting it.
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
     * Returns the soul settlement for retracting a blueprint under jobId. An existing coordinator
     * job, or failing that a pending manifest retraction, supplies its stored price, so repeating
     * a request is quoted the same. A different player or blueprint under the same id throws
     * IOException; prices the cost table covers are validated against it first.
     */
    public SoulSettlement quoteRetraction(
        ServerPlayer actor,
        BlueprintRecord blueprint,
        UUID jobId
    ) throws IOException {
        PrefabJobRecord existing = coordinator.get(jobId);
        ManifestRetractionRecord pendingManifest =
            manifestRetractions.load(jobId);
        // The coordinator job takes precedence over a manifest retraction with the same id.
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
            if (!actor.m_20148_().equals(retractionActor)
                || !blueprint.blueprintId().equals(retractionBlueprint)) {
                throw new IOException("retraction quote identity collision");
            }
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
        // A new quote requires the policy check on the deployment to pass first.
        PrefabServerPolicy.requireRetractionStart(
            actor,
            blueprint.deployment()
        );
        // The final argument is true only when the ledger has no intent yet for this job's
        // settlement id.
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
    /**
     * Counts for one blueprint id over a player's carriers: blueprint items seen, those carrying
     * the id, and those carrying no id at all.
     */
    private record ProjectionScan(
        int totalBlueprints,
        int matching,
        int withoutId) {}

    /**
     * Restores the registry record of a personal-court platform level from its latest completed
     * operation journal when the record is missing or still READY. Returns false when the record
     * is already DEPLOYED, when no completed operation exists, or when the READY record does not
     * match that operation; returns true once it has restored the record.
     */
    public boolean reconcileCompletedPersonalCourtPlatform(ServerLevel level, UUID owner, int platformLevel)
        throws java.io.IOException {
        UUID blueprintId = PersonalCourtDeploymentIds.platformBlueprint(owner, platformLevel);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(blueprintId);
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            return false;
        }
        // Only keys of the form personal_court/<owner>/platform_l<level>/revision_<rev> whose
        // revision equals the operation's expected revision are considered; for owner U, level 2
        // and revision 5 the key must be personal_court/U/platform_l2/revision_5. Among matches
        // the highest expected revision wins.
        String keyPrefix = "personal_court/" + owner + "/platform_l" + platformLevel + "/revision_";
        DeploymentOperationRecord latest = operations.all().stream()
            .filter(operation -> isSystemPlatformOperation(operation)
                && operation.actorId().equals(owner)
                && operation.blueprintId().equals(blueprintId)
                && operation.dimension().equals(level.m_46472_().m_135782_())
                && operation.operationKey().equals(keyPrefix + operation.expectedBlueprintRevision()))
            .max(java.util.Comparator.comparingLong(
                DeploymentOperationRecord::expectedBlueprintRevision))
            .orElse(null);
        // Returns false unless that latest operation finished COMPLETED or
        // COMPLETED_WITH_EXCEPTIONS.
        if (latest == null || latest.phase() != DeploymentOperationPhase.COMPLETED
            && latest.phase() != DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS) {
            return false;
        }
        // An existing record must be READY at exactly the revision the operation expected, owned
        // by the same player, with the same manifest; anything else is left alone.
        if (blueprint != null && (
            blueprint.lifecycle() != BlueprintLifecycle.READY
                || blueprint.revision() != latest.expectedBlueprintRevision()
                || !owner.equals(blueprint.ownerId())
                || !blueprint.structure().equals(latest.manifest()))) {
            return false;
        }
        // A completed journal whose tasks are not all sealed throws rather than returning false,
        // so it is reported instead of silently skipped.
        List<ChunkTaskRecord> tasks = manifestTasks.loadOperation(latest.operationId());
        if (!completedPlatformTasksSealed(latest, tasks)) {
            throw new java.io.IOException("Completed platform journal has incomplete chunk tasks: "
                + latest.operationId());
        }
        // The bundle is loaded before any registry write; its return value is not used here.
        new StructureBundleImporter(blobs).load(latest.manifest());
        DeploymentRecord deployment = new DeploymentRecord(
            latest.dimension(), latest.transform(),
            StructureBounds.transformed(latest.transform()));
        if (blueprint == null) {
            // A missing record is recreated as DEPLOYED with system traits at revision expected+2,
            // so an operation that expected revision 5 yields a record at 7.
            BlueprintRecord restored = new BlueprintRecord(blueprintId,
                BlueprintLifecycle.DEPLOYED, latest.manifest(),
                "Personal Court Platform L" + platformLevel, owner, deployment,
                latest.expectedBlueprintRevision() + 2L, null,
                BlueprintTraits.system());
            if (!registry.create(restored)) {
                throw new java.io.IOException(
                    "Platform blueprint changed during recovery");
            }
        } else if (!registry.compareAndSet(blueprint.revision(),
            blueprint.withDeployment(deployment))) {
            throw new java.io.IOException("Platform blueprint changed during recovery");
        }
        // The legacy saved data, carried items and client state are then brought in line with the
        // restored deployment.
        reconcileManifestDeployment(level, latest);
        LOGGER.warn("[PersonalCourt] restored platform L{} blueprint {} from completed operation {}",
            platformLevel, blueprintId, latest.operationId());
        return true;
    }

    /**
     * True only when the journal holds exactly taskCount tasks, taskCount is positive, task i sits
     * at index i, every task belongs to the operation and every task is SEALED. With taskCount 3,
     * tasks indexed 0, 2, 1 give false, as does an empty list.
     */
    static boolean completedPlatformTasksSealed(
        DeploymentOperationRecord operation, List<ChunkTaskRecord> tasks) {
        if (operation.taskCount() <= 0 || tasks.size() != operation.taskCount()) return false;
        for (int i = 0; i < tasks.size(); i++) {
            ChunkTaskRecord task = tasks.get(i);
            if (task.taskIndex() != i
                || !task.operationId().equals(operation.operationId())
                || task.phase() != ChunkTaskPhase.SEALED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call builds a new preparer over the shared stores and a new PermanentClearStore for
     * this world.
     */
    public ManifestDeploymentPreparer manifestPreparer() {
        return new ManifestDeploymentPreparer(operations, manifestTasks, blobs, scopeBaselines,
            new PermanentClearStore(worldRoot));
    }

    /**
     * True only when the ledger reports the settlement APPLIED and, for one-use operations, the
     * online actor's consumption receipts list this operation. An offline actor reads as unpaid
     * for one-use operations.
     */
    private boolean manifestDeploymentPaid(DeploymentOperationRecord operation) throws java.io.IOException {
        if (settlementLedger.state(operation) != SoulSettlementState.APPLIED) return false;
        if (!operation.consumeOneUse()) return true;
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player == null) return false;
        // The player's receipts list the operations whose one-use blueprint was consumed (8: string tags).
        ListTag consumed = player.getPersistentData()
            .m_128437_("GoeticLegacyManifestBlueprintConsumptions", 8);
        String operationId = operation.operationId().toString();
        for (int i = 0; i < consumed.size(); i++) {
            if (operationId.equals(consumed.m_128778_(i))) return true;
        }
        return false;
    }

    /**
     * Only full-box-protection operations that are awaiting site admission or LOCKING can need a
     * new placement permission; all others return false.
     */
    public boolean requiresNewPlacementPermission(DeploymentOperationRecord operation)
        throws java.io.IOException {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection()
            || !operation.awaitingSiteAdmission()
            && operation.phase() != DeploymentOperationPhase.LOCKING) {
            return false;
        }
        // An operation whose soul payment is already applied needs no new permission.
        if (operation.soulSettlement().delta() != 0) {
            ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
            if (settlementLedger.state(operation) == SoulSettlementState.APPLIED
                || (player != null && settlementLedger.isApplied(operation, player))) {
                return false;
            }
        }
        // Without an applied settlement, a reusable operation always needs permission, and a
        // one-use operation needs it until manifestDeploymentPaid reports it paid.
        return !operation.consumeOneUse() || !manifestDeploymentPaid(operation);
    }

    /**
     * Only CLEAR_AREA_THEN_BUILD operations are checked; other policies return at once. The
     * clearing state is read fresh from the world store on each call.
     */
    public void requireSafeClearRollback(DeploymentOperationRecord operation) throws java.io.IOException {
        if (operation.blockPlacementPolicy() != BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD) return;
        PermanentClearStore.State state = new PermanentClearStore(worldRoot).load(operation);
        // A task with a pending end marker is in an uncertain state and blocks rollback.
        if (state.tasks().stream().anyMatch(task -> task.pendingEnd() != -1)) {
            throw new java.io.IOException("Uncertain permanent clearing requires reconciliation before rollback");
        }
    }

    public int activeManifestLeases() {
        return manifestRuntime.activeLeases();
    }

    public int decodedManifestPieces() {
        return manifestRuntime.decodedPieces();
    }

    public List<ManifestRetractionRecord> manifestRetractions() throws java.io.IOException {
        return manifestRetractions.all();
    }

    public void installRetractQuarantine(PrefabJobRecord job, PlacementPlan plan) {
        quarantines.install(job, plan);
    }

    /**
     * A job counts if it has this blueprint or this actor. COMPLETED jobs also drop their capture
     * tracker here. Failed and conflicted jobs never count, completed ones only while a nonzero
     * charge is not durably applied, and an error reading the ledger counts as active.
     */
    public boolean hasActiveJob(UUID blueprintId, UUID actorId) {
        for (PrefabJobRecord job : coordinator.all()) {
            if (!job.blueprintId().equals(blueprintId) && !job.actorId().equals(actorId)) continue;
            if (job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED
                || job.phase() == JobPhase.CONFLICTED) {
                if (job.phase() == JobPhase.COMPLETED) captureProgress.remove(job.jobId());
                // A completed job with a soul charge stays active until its settlement is durable.
                if (!requiresDurableSettlement(job)) continue;
                try {
                    if (settlementLedger.isDurablyApplied(job)) continue;
                } catch (java.io.IOException ex) {
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    public boolean hasActiveDeployment(UUID blueprintId, UUID actorId) {
        return hasActiveDeployment(blueprintId, actorId, false);
    }

    /**
     * With systemPlatformRequest false, any coordinator job of this blueprint or actor blocks the
     * request. With it true, only unfinished jobs of the same blueprint do, and operations match
     * on blueprint alone. Failed or conflicted operations holding a nonzero settlement block until
     * the ledger shows them REFUNDED, and any unfinished retraction of this blueprint or actor
     * blocks too. Store read errors count as active.
     */
    public boolean hasActiveDeployment(UUID blueprintId, UUID actorId,
        boolean systemPlatformRequest) {
        // System expansion does not queue behind the same owner's unrelated job.
        if (!systemPlatformRequest && hasActiveJob(blueprintId, actorId)) return true;
        if (systemPlatformRequest) {
            for (PrefabJobRecord job : coordinator.all()) {
                if (job.blueprintId().equals(blueprintId)
                    && job.phase() != JobPhase.COMPLETED
                    && job.phase() != JobPhase.FAILED
                    && job.phase() != JobPhase.CONFLICTED) return true;
            }
        }
        for (DeploymentOperationRecord operation : operations.all()) {
            boolean samePlot = operation.blueprintId().equals(blueprintId);
            // Actor matches are ignored for personal-court platform requests and platform
            // operations, so platform expansion and the owner's own deployments do not hold each
            // other up.
            boolean sameActor = operation.actorId().equals(actorId)
                && !systemPlatformRequest && !isSystemPlatformOperation(operation);
            if (!samePlot && !sameActor) continue;
            if (!operation.phase().terminal()) return true;
            // A failed or conflicted paid operation stays active until it is refunded.
            if ((operation.phase() == DeploymentOperationPhase.FAILED
                || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS)
                && operation.soulSettlement().delta() != 0) {
                try {
                    if (settlementLedger.state(operation) == SoulSettlementState.REFUNDED) continue;
                    return true;
                } catch (java.io.IOException ex) {
                    return true;
                }
            }
        }
        try {
            for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
                if (!retraction.phase().terminal() && (retraction.blueprintId().equals(blueprintId)
                    || retraction.actorId().equals(actorId))) return true;
            }
        } catch (java.io.IOException ex) {
            return true;
        }
        return false;
    }

    /**
     * Both the visual theme and the key prefix must match; a personal_court/ key with another
     * theme does not count.
     */
    public static boolean isSystemPlatformOperation(DeploymentOperationRecord operation) {
        return "personal_court_expansion".equals(operation.visualTheme())
            && operation.operationKey().startsWith("personal_court/");
    }

    /**
     * Considers only this actor's jobs. Unfinished jobs count, FAILED and CONFLICTED never do, and
     * COMPLETED ones only while their nonzero charge is not durably applied; a ledger read error
     * counts as active.
     */
    public boolean hasActiveJob(UUID actorId) {
        for (PrefabJobRecord job : coordinator.all()) {
            if (!job.actorId().equals(actorId)) continue;
            if (job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED
                || job.phase() == JobPhase.CONFLICTED) {
                // A completed job with a soul charge stays active until its settlement is durable.
                if (job.phase() == JobPhase.COMPLETED && requiresDurableSettlement(job)) {
                    try {
                        if (settlementLedger.isDurablyApplied(job)) continue;
                    } catch (java.io.IOException ex) {
                        return true;
                    }
                } else continue;
            }
            return true;
        }
        return false;
    }

    /**
     * True only for COMPLETED jobs with a nonzero settlement delta.
     */
    static boolean requiresDurableSettlement(PrefabJobRecord job) {
        return job.phase() == JobPhase.COMPLETED && job.soulSettlement().delta() != 0;
    }

    /**
     * Repairs and immediately synchronizes pending projections.
     */
    public void syncPlayerBlueprints(ServerPlayer player) {
        // Uses the registry of the player's current level for every carrier.
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        // Pending projections with no carried item holding their blueprint id are logged only;
        // they stay pending for a later sync.
        List<BlueprintProjectionSettlement> pendingBefore = pendingProjections(player.m_20148_());
        for (BlueprintProjectionSettlement pending : pendingBefore) {
            ProjectionScan scan = scanPlayerBlueprints(player, pending.blueprintId());
            if (scan.matching() == 0) {
                LOGGER.warn("[PrefabBlueprintSync] Pending projection cannot be applied on player sync: player={} (uuid={}), blueprintId={}, jobId={}, blueprintCarriers={}, carriersWithoutId={}. The authoritative record may exist, but no carried blueprint has the UUID needed to correlate it.",
                    player.m_7755_().getString(), player.m_20148_(), pending.blueprintId(),
                    pending.jobId(), scan.totalBlueprints(), scan.withoutId());
            }
        }
        // Every stack in player.m_150109_().f_35974_ and the single stack from player.m_21206_()
        // are repaired; the set collects the blueprint ids actually projected.
        Set<UUID> repaired = new HashSet<>();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            repaired.addAll(repairCarrier(player.m_284548_(), stack, registry));
        }
        repaired.addAll(repairCarrier(player.m_284548_(), player.m_21206_(), registry));
        player.f_36095_.m_38946_();
        // Only pending projections whose blueprint id was repaired in this pass are marked
        // applied.
        settleRepairedProjections(player.m_20148_(), repaired);
        // Runs after repair, so the one-use check reads freshly projected items against DEPLOYED
        // records.
        consumeCommittedOneUseBlueprints(player, registry);
        LOGGER.debug("[PrefabBlueprintSync] Player projection sync finished: player={} (uuid={}), pendingBefore={}, repaired={}",
            player.m_7755_().getString(), player.m_20148_(), pendingBefore.size(), repaired);
    }

    /**
     * Repairs only the carried blueprints that hold a pending projection.
     */
    public void settlePendingBlueprintProjections(ServerPlayer player) {
        // Returns at once when nothing is pending. A carrier holding several pending ids is
        // repaired once per id; the set removes duplicates.
        List<BlueprintProjectionSettlement> pending = pendingProjections(player.m_20148_());
        if (pending.isEmpty()) return;
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        Set<UUID> repaired = new HashSet<>();
        for (BlueprintProjectionSettlement settlement : pending) {
            UUID id = settlement.blueprintId();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (carrierContainsBlueprint(stack, id)) {
                    repaired.addAll(repairCarrier(player.m_284548_(), stack, registry));
                }
            }
            ItemStack offhand = player.m_21206_();
            if (carrierContainsBlueprint(offhand, id)) {
                repaired.addAll(repairCarrier(player.m_284548_(), offhand, registry));
            }
        }
        // The player.f_36095_ call runs only when some carrier was repaired.
        if (!repaired.isEmpty()) player.f_36095_.m_38946_();
        settleRepairedProjections(player.m_20148_(), repaired);
    }

    /**
     * Repairs one blueprint carrier and settles the projections it repaired.
     */
    public Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier) {
        // Settlement without an actor loads each repaired id and marks it applied only if still
        // PENDING.
        Set<UUID> repaired = repairCarrier(
            level, carrier, BlueprintRegistrySavedData.get(level));
        if (!repaired.isEmpty()) settleRepairedProjections(null, repaired);
        return repaired;
    }
    /**
     * maxBlocksPerJob must be positive or IllegalArgumentException is thrown. Encounter cleanup
     * spends part of the budget and deployments get the rest, while retractions and coordinator
     * jobs each use the full value. Each coordinator job is handled alone, so one failure
     * conflicts that job without stopping the others.
     */
    public void tick(final int maxBlocksPerJob) {
        if (maxBlocksPerJob <= 0) {
            throw new IllegalArgumentException("maxBlocksPerJob must be positive");
        }
        // Construction admission gets at most 4096 blocks and a 2 ms deadline (2,000,000 ns)
        // measured from now.
        constructionAdmission.tick(Math.min(maxBlocksPerJob, 4096), System.nanoTime() + 2_000_000L);
        visuals.tick(server);
        // Every 20th value of server.m_129921_(), deployment progress is observed and unfinished
        // stops are retried. The copy is needed because each success removes its intent from
        // pendingStops during the loop.
        if (server.m_129921_() % 20 == 0) {
            observeDeployments();
            List<CompoundTag> orderedStops = List.copyOf(pendingStops.values());
            for (CompoundTag intent : orderedStops) try {
                finishStopIntent(intent);
                pendingStops.remove(intent.m_128342_("Operation"));
            } catch (IOException failure) {
                // A stop that keeps failing is logged only when the counter is a multiple of 1200,
                // once in 60 retries, so logs are not flooded.
                if (server.m_129921_() % 1_200 == 0) {
                    LOGGER.error("Stopped operation {} is paused pending settlement", intent.m_128342_("Operation"), failure);
                }
            }
        }
        // Deployments get what cleanup left: with 500 allowed and 120 used by cleanup, 380 remain;
        // a cleanup figure above the limit gives 0.
        final int encounterCleanup = encounters.tick(maxBlocksPerJob);
        arcaneTowers.tick();
        tickManifestOperations(Math.max(0, maxBlocksPerJob - encounterCleanup));
        tickManifestRetractions(maxBlocksPerJob);
        // A snapshot is iterated because the runners and conflict() change coordinator records
        // during the loop.
        for (final PrefabJobRecord input : List.copyOf(coordinator.all())) {
            // COMPLETED jobs lose their caches and get one follow-up pass per session through
            // reconcileCompletedJournal.
            if (input.phase() == JobPhase.COMPLETED) {
                captureProgress.remove(input.jobId()); deployContexts.remove(input.jobId()); reconcileCompletedJournal(input); continue;
            }
            // FAILED and CONFLICTED jobs drop their caches; capture removals also end their visual
            // and release capture tasks. A nonzero settlement is refunded on each tick that
            // reaches this while the actor is online.
            if (input.phase() == JobPhase.FAILED || input.phase() == JobPhase.CONFLICTED) {
                captureProgress.remove(input.jobId()); deployContexts.remove(input.jobId());
                if (input.type() == JobType.CAPTURE_REMOVE) {
                    final ServerLevel terminalLevel = server.m_129880_(ResourceKey.m_135785_(
                            net.minecraft.core.registries.Registries.f_256858_, input.dimension()));
                    if (terminalLevel != null) manifestVisuals.end(terminalLevel, input.jobId(), input.bounds().m_162394_(),
                            input.phase() == JobPhase.FAILED ? PacketPrefabVisualEnd.Result.FAILED : PacketPrefabVisualEnd.Result.CONFLICTED);
                    captureTasks.releaseOperation(input.jobId());
                }
                if (input.soulSettlement().delta() != 0) {
                    final net.minecraft.server.level.ServerPlayer actor = server.m_6846_().m_11259_(input.actorId());
                    if (actor != null) try { settlementLedger.refund(input, actor); }
                    catch (IOException failure) { LOGGER.error("Could not refund terminal prefab Job {}", input.jobId(), failure); }
                }
                continue;
            }
            // A RETRACT job found in PREPARING is conflicted; no other type is treated this way
            // here.
            if (input.type() == JobType.RETRACT && input.phase() == JobPhase.PREPARING) {
                // An interrupted container freeze is never continued automatically.
                conflict(input, "Interrupted synchronous container freeze; retain snapshot and reconcile world"); continue;
            }
            // Only DEPLOY, RETRACT and CAPTURE_REMOVE jobs in a phase listed by isRunnable go
            // further.
            if ((input.type() != JobType.DEPLOY && input.type() != JobType.RETRACT && input.type() != JobType.CAPTURE_REMOVE)
                    || !isRunnable(input.phase())) {
                continue;
            }
            // Quarantined or applying removals run every tick; all other work runs only when the
            // counter is a multiple of the profile's interval, so interval 5 runs on every fifth
            // tick.
            final boolean fastRetractCleanup = (input.type() == JobType.RETRACT || input.type() == JobType.CAPTURE_REMOVE)
                    && (input.phase() == JobPhase.QUARANTINED || input.phase() == JobPhase.APPLYING);
            if (!fastRetractCleanup && server.m_129921_() % input.executionProfile().processInterval() != 0) continue;
            final ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, input.dimension()
            ));
            // An unloaded dimension conflicts the job rather than waiting.
            if (level == null) {
                conflict(input, "deployment dimension is unavailable");
                continue;
            }
            try {
                final net.minecraft.server.level.ServerPlayer actor = server.m_6846_().m_11259_(input.actorId());
                // The retraction's stored settlement is checked against the cost table on every
                // tick before any work.
                if (input.type() == JobType.RETRACT) {
                    retractionSoulCosts.validate(input.jobId(), input.actorId(), input.blueprintId(), input.soulSettlement());
                }
                final boolean effectsEnabled = input.executionProfile().effectsEnabled();
                // add() is true only the first time, so the visuals of a recovered job are stopped
                // once.
                if (recoveredJobs.contains(input.jobId()) && suppressedVisualJobs.add(input.jobId())) {
                    visuals.stop(level, input);
                }
                // Negative deltas must be applied before any world work; positive deltas are
                // handled only after a retraction completes, further down.
                if ((input.type() == JobType.DEPLOY || input.type() == JobType.CAPTURE_REMOVE || input.type() == JobType.RETRACT)
                        && input.soulSettlement().delta() < 0) {
                    if (actor == null) {
                        // Without an online actor the job only proceeds once its charge is durably recorded.
                        if (!settlementLedger.isDurablyApplied(input)) continue;
                    } else if (settlementLedger.apply(input, actor)
                            != SoulSettlementLedger.ApplyResult.APPLIED) continue;
                }
                final HolderLookup.RegistryLookup<Block> blockLookup =
                        level.m_9598_().m_255025_(net.minecraft.core.registries.Registries.f_256747_);
                // A CAPTURE_REMOVE without a result blob came from beginChunkCaptureRemove and
                // runs on the chunk engine instead of the removal runners below.
                if (input.type() == JobType.CAPTURE_REMOVE && input.result() == null) {
                    tickChunkCaptureRemove(level, input, maxBlocksPerJob);
                    continue;
                }
                // The compiled plan is cached; if it cannot be built the job is conflicted and its
                // blueprint marked broken rather than retried every tick.
                if (input.type() == JobType.DEPLOY) {
                    DeployExecutionContext context;
                    try {
                        context = deployContexts.get(input.jobId());
                        if (context == null) {
                            context = createDeployContext(level, input);
                            deployContexts.put(input.jobId(), context);
                        }
                    } catch (IOException | RuntimeException corruptSource) {
                        breakBlueprint(level, input, "deployment source is unavailable: " + corruptSource.getMessage());
                        continue;
                    }
                    final PlacementPlan plan = context.plan();
                    // A fresh runner each tick over the cached plan; all durable state lives in
                    // the coordinator and registry.
                    final DeployJobRunner runner = new DeployJobRunner(
                            coordinator, BlueprintRegistrySavedData.get(level), plan,
                            context.expectedSources());
                    final boolean recovered = recoveredJobs.contains(input.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId())) {
                        if (effectsEnabled) {
                            visuals.ensureStarted(level, input, plan, true);
                        } else {
                            suppressedVisualJobs.add(input.jobId());
                            if (visuals.hasActive(input.jobId())) visuals.stop(level, input);
                        }
                    }
                    // The cursor before this tick, so only blocks placed in this step are
                    // animated.
                    final int visualStart = input.cursor();
                    final DeployJobRunner.TickResult result = runner.tick(
                            level, input, deployBatch(plan.blocks().size(), maxBlocksPerJob, input));
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId()) && effectsEnabled) {
                        sendDeployVisuals(level, plan, visualStart, result.job().cursor());
                        visuals.onProgress(level, result.job(), plan, visualStart, result.job().cursor(), true);
                    }
                    // Completion ends or stops visuals, updates the legacy data and items, and
                    // marks the job reconciled so reconcileCompletedJournal skips it.
                    if (result.status() == DeployJobRunner.Status.COMPLETED) {
                        if (effectsEnabled) {
                            visuals.onCompleted(level, result.job(), true);
                        } else if (visuals.hasActive(input.jobId())) {
                            visuals.stop(level, result.job());
                        }
                        syncCompletedDeploy(level, result.job());
                        reconciledTerminalJobs.add(input.jobId());
                        recoveredJobs.remove(input.jobId());
                        suppressedVisualJobs.remove(input.jobId());
                        deployContexts.remove(input.jobId());
                    }
                } else {
                    // RETRACT and CAPTURE_REMOVE here require a captured blob reference in the
                    // job's result; anything else is conflicted.
                    if (!(input.result() instanceof StructureRef.Blob capturedRef)) {
                        conflict(input, "retraction has no captured result blob");
                        continue;
                    }
                    final CompoundTag captured = blobs.get(capturedRef);
                    if (captured == null) {
                        conflict(input, "captured retraction blob is missing");
                        continue;
                    }
                    // The RETRACT blob must hold an int tag (NBT type 3)
                    // GoeticLegacyRemovalProtocol equal to 1; an older blob without it is
                    // conflicted and kept.
                    if (input.type() == JobType.RETRACT
                            && (!captured.m_128425_("GoeticLegacyRemovalProtocol", 3)
                            || captured.m_128451_("GoeticLegacyRemovalProtocol") != 1)) {
                        conflict(input, "Legacy in-flight retraction has no synchronous freeze proof; retain snapshot for reconciliation");
                        continue;
                    }
                    if (input.type() == JobType.CAPTURE_REMOVE && captured.m_128441_("entities")
                            && (!(captured.m_128423_("entities") instanceof ListTag entityList)
                            || !entityList.isEmpty())) {
                        // A capture with a non-empty or malformed entity payload waits for reconciliation.
                        observeLegacyWait(input,
                                "Legacy capture entity payload requires reconciliation before publication");
                        continue;
                    }
                    // The removal plan is compiled from the captured blob at the job's minimum
                    // corner with no rotation, so block positions match the captured area.
                    final Vec3i size = StructurePlanCompiler.readSize(captured);
                    final BlockPos min = new BlockPos(
                            input.bounds().m_162395_(), input.bounds().m_162396_(), input.bounds().m_162398_()
                    );
                    final StructureTransform captureTransform = StructureTransform.centered(
                            min, net.minecraft.world.level.block.Rotation.NONE, net.minecraft.world.level.block.Rotation.NONE, size
                    );
                    final PlacementPlan compiledRemoval = StructurePlanCompiler.compile(captured, blockLookup, captureTransform);
                    // Removal walks the compiled blocks in top-down order.
                    final PlacementPlan removalPlan = new PlacementPlan(
                            compiledRemoval.blocksTopDown(), compiledRemoval.entities(), compiledRemoval.bounds());
                    // The quarantine is installed from the removal plan on every pass of this
                    // branch.
                    quarantines.install(input, removalPlan);
                    final boolean recovered = recoveredJobs.contains(input.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId())) {
                        if (effectsEnabled) visuals.ensureStarted(level, input, removalPlan, false);
                        else {
                            suppressedVisualJobs.add(input.jobId());
                            if (visuals.hasActive(input.jobId())) visuals.stop(level, input);
                        }
                    }
                    final int visualStart = input.quarantineCursor();
                    // Recovered jobs restore the whole plan in one pass; prepared or quarantining jobs use
                    // the profile batch, later phases at least 4096 blocks.
                    final int retractBatch = recovered
                            ? Math.max(1, removalPlan.blocks().size())
                            : (input.phase() == JobPhase.PREPARED || input.phase() == JobPhase.QUARANTINING)
                            ? batchSize(removalPlan.blocks().size(), maxBlocksPerJob, input.executionProfile())
                            : Math.max(4096, Math.min(
                            maxBlocksPerJob, Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick)));
                    final PrefabJobRecord resultJob;
                    final boolean resultQuarantining;
                    final boolean resultCompleted;
                    // Both runner kinds expose the same job, status and wait reason, copied into
                    // the three finals so the rest of the branch is shared.
                    if (input.type() == JobType.CAPTURE_REMOVE) {
                        final String displayName = captured.m_128461_("GoeticLegacyDisplayName");
                        final CaptureRemoveJobRunner runner = new CaptureRemoveJobRunner(
                                coordinator, BlueprintRegistrySavedData.get(level),
                                removalPlan, capturedRef, displayName,
                                RetractJobRunner.readCapturedEntityIds(captured));
                        final CaptureRemoveJobRunner.TickResult result = runner.tick(level, input, retractBatch);
                        resultJob = result.job();
                        resultQuarantining = result.status() == CaptureRemoveJobRunner.Status.QUARANTINING;
                        resultCompleted = result.status() == CaptureRemoveJobRunner.Status.COMPLETED;
                        // A wait reason ends this job's turn without clearing its tracker, so
                        // repeated waits are throttled by observeLegacyWait.
                        if (!result.waitReason().isEmpty()) {
                            observeLegacyWait(result.job(), result.waitReason());
                            continue;
                        }
                    } else {
                        final RetractJobRunner runner = new RetractJobRunner(
                                coordinator, BlueprintRegistrySavedData.get(level),
                                removalPlan, capturedRef, RetractJobRunner.readCapturedEntityIds(captured));
                        final RetractJobRunner.TickResult result = runner.tick(level, input, retractBatch);
                        resultJob = result.job();
                        resultQuarantining = result.status() == RetractJobRunner.Status.QUARANTINING;
                        resultCompleted = result.status() == RetractJobRunner.Status.COMPLETED;
                        if (!result.waitReason().isEmpty()) {
                            observeLegacyWait(result.job(), result.waitReason());
                            continue;
                        }
                    }
                    // A step that did not wait clears the stall tracker.
                    captureProgress.remove(input.jobId());
                    // Animation is sent only while quarantining and only for blocks between the
                    // old and new quarantine cursors.
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId())
                            && resultQuarantining && effectsEnabled) {
                        sendRetractVisuals(level, removalPlan, visualStart, resultJob.quarantineCursor());
                        visuals.onProgress(level, resultJob, removalPlan, visualStart, resultJob.quarantineCursor(), false);
                    }
                    // On completion the quarantine is released first; a RETRACT must then have its
                    // cost finished, or the rest is retried next tick.
                    if (resultCompleted) {
                        quarantines.release(input.jobId());
                        if (input.type() == JobType.RETRACT) {
                            try {
                                if (!retractionSoulCosts.finish(input.jobId(), input.actorId(), input.blueprintId(),
                                        input.soulSettlement(), input.result(), actor)) {
                                    continue;
                                }
                            } catch (IOException | RuntimeException pendingCost) {
                                LOGGER.error("Retraction {} completed; cost reconciliation pending", input.jobId(),
                                        pendingCost);
                                continue;
                            }
                        }
                        // A positive delta must be settled before the completion is published.
                        if (resultJob.soulSettlement().delta() > 0
                                && (actor == null || settlementLedger.apply(resultJob, actor)
                                != SoulSettlementLedger.ApplyResult.APPLIED)) {
                            continue;
                        }
                        // Visuals, the legacy saved data and items are updated only after
                        // settlement, so a finished job with an unpaid positive delta keeps
                        // retrying.
                        if (effectsEnabled) {
                            visuals.onCompleted(level, resultJob, false);
                        } else if (visuals.hasActive(resultJob.jobId())) {
                            visuals.stop(level, resultJob);
                        }
                        if (input.type() == JobType.CAPTURE_REMOVE) {
                            syncCompletedCaptureRemove(level, resultJob, captured);
                        } else {
                            syncCompletedRetract(level, resultJob);
                        }
                        reconciledTerminalJobs.add(input.jobId());
                        recoveredJobs.remove(input.jobId());
                        suppressedVisualJobs.remove(input.jobId());
                    }
                }
            } catch (final IOException | RuntimeException exception) {
                final PrefabJobRecord current = coordinator.get(input.jobId());
                if (current != null && current.phase() == JobPhase.COMPLETED) {
                    LOGGER.error("Prefab Job {} completed; post-commit reconciliation pending", input.jobId(), exception);
                } else {
                    conflict(input, "recovery failed: " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Defaults: only decorative entities are captured, not all entities.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            final ServerLevel level, final UUID jobId, final UUID blueprintId, final UUID actorId,
            final String captureId, final String displayName, final BlockPos min, final BlockPos max,
            final SoulSettlement settlement, final JobExecutionProfile profile) throws IOException {
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName, min, max, settlement, profile, false);
    }

    /**
     * Defaults captureDecorativeEntities to true.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            final ServerLevel level, final UUID jobId, final UUID blueprintId, final UUID actorId,
            final String captureId, final String displayName, final BlockPos min, final BlockPos max,
            final SoulSettlement settlement, final JobExecutionProfile profile,
            final boolean captureAllEntities) throws IOException {
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName, min, max, settlement, profile, captureAllEntities, true);
    }


    /**
     * Starts a chunked capture of the inclusive box min..max for a blueprint. A repeated jobId
     * must match type, blueprint, actor and dimension; its chunk scopes and result intent are
     * prepared again and the stored job is returned, finishing a call that was cut short after the
     * journal write.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(ServerLevel level, UUID jobId, UUID blueprintId,
            UUID actorId, String captureId, String displayName, BlockPos min, BlockPos max,
            SoulSettlement settlement, JobExecutionProfile profile, boolean captureAllEntities,
            boolean captureDecorativeEntities)
            throws IOException {
        PrefabJobRecord duplicate = coordinator.get(jobId);
        if (duplicate != null) {
            if (duplicate.type() != JobType.CAPTURE_REMOVE || !duplicate.blueprintId().equals(blueprintId)
                    || !duplicate.actorId().equals(actorId)
                    || !duplicate.dimension().equals(level.m_46472_().m_135782_())) {
                throw new IOException("request id collides with a different prefab Job");
            }
            List<ScopeBaselineRecord> repairScopes = new ArrayList<>();
            int repairIndex = 0;
            // Block x and z are shifted right by 4 to get chunk coordinates, and one scope is made
            // per chunk column, clipped to the request. Min x 10 and max x 40 give chunk x 0, 1
            // and 2, so three scopes along x.
            for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
                for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
                            Math.max(min.m_123343_(), chunk.m_45605_()), Math.min(max.m_123341_(), chunk.m_45608_()),
                            max.m_123342_(), Math.min(max.m_123343_(), chunk.m_45609_()));
                    // The scope volume is computed as a long; toIntExact throws
                    // ArithmeticException if it exceeds int.
                    int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
                    repairScopes.add(new ScopeBaselineRecord(jobId, repairIndex++, chunk, bounds, total, total,
                            List.of()));
                }
            }
            captureTasks.prepare(jobId, repairScopes);
            retractionResults.beginOrGet(jobId, 0L);
            return duplicate;
        }
        // Capturing all entities requires entity capture to be enabled; the other three
        // combinations are accepted.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        BoundingBox requestedBounds = new BoundingBox(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                max.m_123341_(), max.m_123342_(), max.m_123343_());
        // A region overlapping an unfinished manifest retraction in the same dimension is refused
        // before anything is written.
        if (overlapsManifestRetraction(level.m_46472_().m_135782_(), requestedBounds)) {
            throw new IOException("capture region overlaps an active manifest retraction");
        }
        // Sizes are inclusive: min x 10 and max x 40 give sx 31.
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        // Intent blob used as the job's source: capture size, capture id and display name.
        CompoundTag intent = new CompoundTag();
        ListTag sizeTag = new ListTag();
        sizeTag.add(IntTag.m_128679_(sx));
        sizeTag.add(IntTag.m_128679_(sy));
        sizeTag.add(IntTag.m_128679_(sz));
        intent.m_128365_("size", sizeTag);
        intent.m_128359_("GoeticLegacyCaptureId", captureId);
        intent.m_128359_("GoeticLegacyDisplayName", displayName);
        // The intent blob is stored first; the job record refers to it as its source.
        StructureRef.Blob intentRef = blobs.put(intent);
        StructureTransform transform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE,
                new Vec3i(sx, sy, sz));
        // The job starts PREPARED with a null result, which sends it down the chunk engine path in
        // tick; FORCE_OVERWRITE and an empty conflict list are fixed here.
        PrefabJobRecord record = new PrefabJobRecord(jobId, blueprintId, actorId, JobType.CAPTURE_REMOVE,
                JobPhase.PREPARED, level.m_46472_().m_135782_(), requestedBounds, intentRef, null, transform, 0L,
                0, 0, profile, BlockPlacementPolicy.FORCE_OVERWRITE, settlement, List.of(),
                captureAllEntities, captureDecorativeEntities);
        // The coordinator may refuse the job, and the reason is carried in the IOException; the
        // intent blob stays stored.
        PrefabJobCoordinator.BeginResult begun = coordinator.begin(record);
        if (!begun.started()) throw new IOException("capture removal rejected: " + begun.reason());
        List<ScopeBaselineRecord> scopes = new ArrayList<>();
        int index = 0;
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
                        Math.max(min.m_123343_(), chunk.m_45605_()), Math.min(max.m_123341_(), chunk.m_45608_()),
                        max.m_123342_(), Math.min(max.m_123343_(), chunk.m_45609_()));
                int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
                scopes.add(new ScopeBaselineRecord(jobId, index++, chunk, bounds, total, total, List.of()));
            }
        }
        // Scopes are prepared and the result intent opened at revision 0 only after the
        // coordinator has accepted the job.
        captureTasks.prepare(jobId, scopes);
        retractionResults.beginOrGet(jobId, 0L);
        return record;
    }

    /**
     * One step of a chunked capture. It reloads the job, moves PREPARED to APPLYING, and finishes
     * COMMITTING at once. Any capture task reporting an entity wait stops the whole job for this
     * tick. Otherwise the first task not DONE gets one budgeted step; when none is left the
     * capture manifest is published once and the job moves to COMMITTING.
     */
    private void tickChunkCaptureRemove(ServerLevel level, PrefabJobRecord input, int callerBudget)
            throws IOException {
        PrefabJobRecord job = coordinator.get(input.jobId());
        if (job == null) return;
        // Visuals are sent only for jobs with effects that were not recovered or suppressed.
        boolean visualsEnabled = job.executionProfile().effectsEnabled()
                && !recoveredJobs.contains(job.jobId()) && !suppressedVisualJobs.contains(job.jobId());
        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        if (job.phase() == JobPhase.COMMITTING) {
            finishChunkCaptureRemove(level, job);
            return;
        }
        // Any phase other than APPLYING does nothing here.
        if (job.phase() != JobPhase.APPLYING) return;
        List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(job.jobId());
        // Entity waits are checked across all tasks before any work; a wait releases the
        // operation's task leases and read cache so nothing is held while waiting.
        for (CaptureChunkTaskRecord task : all) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.clearReadCache();
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        if (visualsEnabled) manifestVisuals.beginCreate(level, job, all.size());
        CaptureChunkTaskRecord pending = all.stream()
                .filter(t -> t.phase() != CaptureChunkPhase.DONE).findFirst().orElse(null);
        // With every task DONE, the manifest is built and published only if the intent has no
        // result yet, so a rerun after a crash keeps the first result.
        if (pending == null) {
            RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
            if (intent == null) throw new IOException("capture intent missing");
            if (intent.result() == null) {
                retractionResults.publish(job.jobId(), captureEngine.buildCreateManifest(job.transform(), all));
            }
            job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
            finishChunkCaptureRemove(level, job);
            return;
        }
        // If level.m_7232_ reports false for the task's chunk, the tick ends with no work and no
        // wait is logged.
        if (!level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_)) return;
        // The caller's budget, at least 1, is capped by manifestBlockBudget for this profile.
        CurrentWorldRetractionEngine.StepResult stepped = captureEngine.stepCreate(level, pending,
                manifestBlockBudget(Math.max(1, callerBudget), job.executionProfile()),
                job.captureAllEntities(), job.captureDecorativeEntities(), job.actorId());
        if (!stepped.waitReason().isEmpty()) {
            captureTasks.releaseOperation(job.jobId());
            captureEngine.clearReadCache();
            observeCaptureWait(job, stepped.task(), stepped.waitReason());
            return;
        }
        if (visualsEnabled) manifestVisuals.created(level, job, pending, stepped.removedBlocks(), all.size());
        // Progress is recorded after each step; a new fingerprint resets the stall clock.
        observeCaptureProgress(job, stepped.task());
    }

    /**
     * Publishes a finished capture into the blueprint registry and completes the job. It can run
     * again after a crash: an existing READY record holding the same structure counts as
     * committed, while any other record throws.
     */
    private void finishChunkCaptureRemove(ServerLevel level, PrefabJobRecord job) throws IOException {
        // Entity waits are checked again, since a payload can need reconciliation after all tasks
        // are DONE.
        for (CaptureChunkTaskRecord task : captureTasks.loadOperation(job.jobId())) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.clearReadCache();
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
        if (intent == null || intent.result() == null) {
            throw new IOException("capture result missing");
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(job.blueprintId());
        // Display name and capture id come from the intent blob in the job's source, not from the
        // published result.
        CompoundTag metadata = job.source() instanceof StructureRef.Blob ref ? blobs.get(ref) : null;
        if (metadata == null) throw new IOException("capture metadata missing");
        boolean committed;
        if (current == null) {
            committed = registry.create(new BlueprintRecord(job.blueprintId(), BlueprintLifecycle.READY,
                    intent.result(), metadata.m_128461_("GoeticLegacyDisplayName"), job.actorId(), null, 0L));
        } else {
            committed = current.lifecycle() == BlueprintLifecycle.READY
                    && current.structure().equals(intent.result());
        }
        if (!committed) throw new IOException("capture blueprint commit changed");
        LOGGER.info("[PrefabBlueprintSync] CREATE authority committed: playerUuid={}, jobId={}, blueprintId={}, structureType={}, displayName={}, jobPhase={}",
                job.actorId(), job.jobId(), job.blueprintId(), intent.result().getClass().getSimpleName(),
                metadata.m_128461_("GoeticLegacyDisplayName"), job.phase());
        // Only a COMMITTING job moves to COMPLETED; the syncs below run either way.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        if (job.executionProfile().effectsEnabled() && !recoveredJobs.contains(job.jobId())) {
            manifestVisuals.end(level, job.jobId(), job.bounds().m_162394_(),
                    PacketPrefabVisualEnd.Result.COMPLETED);
        }
        captureTasks.releaseOperation(job.jobId());
        syncCompletedCaptureRemove(level, job, metadata);
        reconciledTerminalJobs.add(job.jobId());
    }

    /**
     * Logs a waiting coordinator job when its position or reason changes, or once a minute while
     * unchanged. The signature packs phase ordinal shifted 48 bits, quarantine cursor shifted 24
     * and cursor: phase ordinal 3, quarantine cursor 10 and cursor 0 give 3<<48 ^ 10<<24.
     */
    private void observeLegacyWait(PrefabJobRecord job, String reason) {
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        long signature = ((long) job.phase().ordinal() << 48) ^ ((long) job.quarantineCursor() << 24)
                ^ job.cursor();
        if (previous == null || previous.fingerprint() != signature
                || !previous.waitReason().equals(reason)
                || now - previous.lastWarningNanos() >= 60_000_000_000L) {
            LOGGER.info("Legacy prefab {} waiting at {}/{}: {}", job.jobId(),
                    job.quarantineCursor(), job.cursor(), reason);
            // Both timestamps are set to now on every log, so the 60-second repeat counts from the
            // last message.
            captureProgress.put(job.jobId(), new CaptureProgressWatch(signature, now, now, reason));
        }
    }

    /**
     * Records progress first, which always leaves an entry, then logs the reason once per change
     * while keeping the stall timestamps.
     */
    private void observeCaptureWait(PrefabJobRecord job, CaptureChunkTaskRecord task, String reason) {
        observeCaptureProgress(job, task);
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        if (previous != null && !previous.waitReason().equals(reason)) {
            LOGGER.info("Capture/remove {} waiting: {}", job.jobId(), reason);
            captureProgress.put(job.jobId(), new CaptureProgressWatch(previous.fingerprint(),
                    previous.lastProgressNanos(), previous.lastWarningNanos(), reason));
        }
    }

    /**
     * Packs task phase, index, scan cursor and the candidate and cleanup entry indexes into one
     * long; any change restarts the clock and clears the stored reason. An unchanged fingerprint
     * logs a stall warning at most once every 60 s, with seconds counted from the last change.
     */
    private void observeCaptureProgress(PrefabJobRecord job, CaptureChunkTaskRecord task) {
        long fingerprint = ((long) task.phase().ordinal() << 56) ^ ((long) task.taskIndex() << 40)
                ^ ((long) task.scanCursor() << 16) ^ task.candidateEntryIndex()
                ^ ((long) task.cleanupEntryIndex() << 24);
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        if (previous == null || previous.fingerprint() != fingerprint) {
            captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint, now, now));
            return;
        }
        if (now - previous.lastWarningNanos() < 60_000_000_000L) return;
        LOGGER.warn("Capture/remove {} stalled for {}s; jobPhase={}, task={}, chunk={}, taskPhase={}, scan={}/{}, candidate={}:{}, cleanup={}:{}, skippedSafe={}, lastError={}",
                job.jobId(), (now - previous.lastProgressNanos()) / 1_000_000_000L, job.phase(),
                task.taskIndex(), task.chunk(), task.phase(), task.scanCursor(), task.totalPositions(),
                task.candidatePartIndex(), task.candidateEntryIndex(), task.cleanupPartIndex(),
                task.cleanupEntryIndex(), task.skippedSafe(), task.lastError());
        captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint,
                previous.lastProgressNanos(), now, previous.waitReason()));
    }

    /**
     * Defaults: not all entities, decorative entities captured, not whole-box.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement,
            JobExecutionProfile executionProfile) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, settlement, executionProfile, false);
    }

    /**
     * Defaults captureDecorativeEntities to true and whole-box to false.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement, JobExecutionProfile executionProfile,
            boolean captureAllEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, settlement, executionProfile,
                captureAllEntities, true);
    }

    /**
     * Defaults captureWholeBox to false, so the scope follows the deployment's own tasks.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement, JobExecutionProfile executionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, settlement, executionProfile,
                captureAllEntities, captureDecorativeEntities, false);
    }

    /**
     * Starts a current-world retraction of a manifest deployment, or returns one already running.
     * Encounter deployments are refused. Reusing a retraction id with another deployment or actor
     * throws, and an unfinished retraction of the same deployment is returned instead of creating
     * a second. A FAILED or CONFLICTED whole-box retraction of the deployment blocks new ones
     * until reconciled.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement, JobExecutionProfile executionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities, boolean captureWholeBox) throws IOException {
        if (EncounterPrefabService.isEncounterOperation(deployment)) {
            throw new IOException("Encounter source requires owned retraction adapter");
        }
        // Rolling-back sources must pass the permanent-clear check first.
        if (deployment.phase() == DeploymentOperationPhase.ROLLING_BACK
                || deployment.phase() == DeploymentOperationPhase.ROLLED_BACK) {
            requireSafeClearRollback(deployment);
        }
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (existing.retractionId().equals(retractionId)) {
                if (!existing.deploymentOperationId().equals(deployment.operationId())
                        || !existing.actorId().equals(actorId)) {
                    throw new IOException("request id collides with a different retraction");
                }
                ensureRetractionIntent(existing);
                return existing;
            }
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && existing.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                    && (existing.phase() == ManifestRetractionPhase.FAILED
                    || existing.phase() == ManifestRetractionPhase.CONFLICTED)) {
                throw new IOException("Previous whole-box retraction requires reconciliation: "
                        + existing.retractionId());
            }
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && !existing.phase().terminal()) {
                ensureRetractionIntent(existing);
                return existing;
            }
        }
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException(
                    "all-entity capture requires entity capture enabled");
        }
        // Whole-box mode scopes the full transformed box; otherwise the deployment's own task
        // count is used.
        BoundingBox requestedBounds = StructureBounds.transformed(deployment.transform());
        int scopeTasks = captureWholeBox ? WholeBoxRetractionScopes.taskCount(requestedBounds)
                : deployment.taskCount();
        // Any live region lock in the same dimension that overlaps the box refuses the retraction.
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension())
                    && intersects(lock.bounds(), requestedBounds)) {
                throw new IOException("retraction region overlaps active prefab Job "
                        + lock.jobId());
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), requestedBounds)) {
            throw new IOException("retraction region overlaps another active retraction");
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, deployment.dimension()));
        if (level == null) throw new IOException("retraction dimension is unavailable");
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(deployment.blueprintId());
        if (blueprint == null) throw new IOException("retraction blueprint is missing");
        // The visual tier is chosen from the blueprint origin, the deployment's tier, the box
        // volume and the task count; phase starts PREPARED with cursors at 0.
        ManifestRetractionRecord created = new ManifestRetractionRecord(retractionId,
                deployment.operationId(), deployment.blueprintId(), actorId,
                deployment.dimension(), 0, 0, scopeTasks, settlement,
                ManifestRetractionPhase.PREPARED, "", executionProfile,
                PrefabVisualTier.forRetraction(blueprint.traits().origin(), deployment.visualTier(),
                        (long) requestedBounds.m_71056_() * requestedBounds.m_71057_()
                                * requestedBounds.m_71058_(), scopeTasks),
                captureAllEntities,
                captureWholeBox ? ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                        : ManifestRetractionMode.CURRENT_WORLD,
                captureDecorativeEntities);
        // A whole-box result with no journal throws, and the capture tasks already stored under
        // this id are checked before planning.
        if (captureWholeBox) {
            RetractionResultStore.Intent priorResult =
                    retractionResults.load(retractionId);
            if (priorResult != null && priorResult.result() != null) {
                throw new IOException("Whole-box result exists without its retraction journal");
            }
            WholeBoxRetractionScopes.validateInitialization(retractionId,
                    requestedBounds, captureTasks.loadOperation(retractionId));
        }
        // The result intent is reserved before the retraction record is saved.
        retractionResults.beginOrGet(created.retractionId(), blueprint.revision());
        // Whole-box tasks are planned, stored and validated against the expected count before the
        // journal exists.
        if (captureWholeBox) {
            captureTasks.prepare(retractionId, WholeBoxRetractionScopes.plan(
                    retractionId, requestedBounds));
            WholeBoxRetractionScopes.validate(retractionId, requestedBounds, scopeTasks,
                    captureTasks.loadOperation(retractionId));
        }
        // The journal is saved last, so an interrupted call leaves only the intent and tasks,
        // which the checks above inspect on retry.
        manifestRetractions.save(created);
        LOGGER.info("Manifest retraction created: retraction={}, deployment={}, blueprint={}, actor={}, dimension={}, bounds=[{},{},{} -> {},{},{}], tasks={}, profile={}, visualTier={}",
                created.retractionId(), created.deploymentOperationId(), created.blueprintId(),
                created.actorId(), created.dimension(), requestedBounds.m_162395_(),
                requestedBounds.m_162396_(), requestedBounds.m_162398_(), requestedBounds.m_162399_(),
                requestedBounds.m_162400_(), requestedBounds.m_162401_(), created.taskCount(),
                created.executionProfile(), created.visualTier());
        return created;
    }


    /**
     * Starts an encounter-owned top-down retraction or returns the matching one. The request is
     * refused unless server.m_18695_() holds, the encounter service permits it and the deployment
     * equals the stored record. The settlement is zero and the visual tier LIGHT.
     */
    public synchronized ManifestRetractionRecord beginEncounterRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, JobExecutionProfile profile) throws IOException {
        if (!server.m_18695_() || deployment == null
                || !encounters.permitsRetraction(deployment, retractionId)
                || !deployment.equals(operations.getByKey(deployment.operationKey()))) {
            throw new IOException("Untrusted encounter retraction request");
        }
        // A stored record sharing either the retraction id or the deployment must match both and
        // every identity field, in ENCOUNTER_OWNED_TOP_DOWN mode, or IOException is thrown.
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (!existing.retractionId().equals(retractionId)
                    && !existing.deploymentOperationId().equals(deployment.operationId())) {
                continue;
            }
            if (!existing.retractionId().equals(retractionId)
                    || !existing.deploymentOperationId().equals(deployment.operationId())
                    || !existing.actorId().equals(deployment.actorId())
                    || !existing.blueprintId().equals(deployment.blueprintId())
                    || !existing.dimension().equals(deployment.dimension())
                    || existing.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                throw new IOException("Encounter retraction identity collision");
            }
            // A terminal record whose encounter is not yet settled is abandoned again and its lock
            // released, so the caller gets an up-to-date terminal record.
            if (existing.phase().terminal()
                    && !encounters.retractionSettled(deployment)) {
                existing = encounters.abandonRetraction(
                        deployment, existing, existing.lastError());
                manifestRetractions.save(existing);
                coordinator.locks().release(retractionId);
            }
            if (!existing.phase().terminal()) {
                ensureEncounterRetractionLock(existing);
            }
            return existing;
        }
        // A new cleanup must not overlap live region locks, other retractions or other unfinished
        // deployments in the same dimension.
        BoundingBox bounds = StructureBounds.transformed(deployment.transform());
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension()) && intersects(lock.bounds(), bounds)) {
                throw new IOException("Encounter cleanup overlaps active prefab job");
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), bounds)) {
            throw new IOException("Encounter cleanup overlaps retraction");
        }
        for (DeploymentOperationRecord other : operations.all()) {
            if (!other.operationId().equals(deployment.operationId()) && !other.phase().terminal()
                    && other.dimension().equals(deployment.dimension())
                    && intersects(StructureBounds.transformed(other.transform()), bounds)) {
                throw new IOException("Encounter cleanup overlaps active manifest deployment");
            }
        }
        ManifestRetractionRecord created = new ManifestRetractionRecord(retractionId,
                deployment.operationId(), deployment.blueprintId(), deployment.actorId(),
                deployment.dimension(), 0, 0, deployment.taskCount(),
                new SoulSettlement(retractionId, 0), ManifestRetractionPhase.PREPARED,
                "", profile, PrefabVisualTier.LIGHT, false, ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN);
        // The journal is saved before the lock is taken; a lock not yet available is retried by
        // tickManifestRetractions.
        manifestRetractions.save(created);
        ensureEncounterRetractionLock(created);
        return created;
    }

    /**
     * Takes the region lock over the source deployment's box under the retraction id. Returns
     * false when the lock cannot be had yet; throws when the source is missing, its identity
     * differs or the encounter service refuses, or when the granted lock covers another blueprint,
     * dimension or box.
     */
    private boolean ensureEncounterRetractionLock(ManifestRetractionRecord retraction)
            throws IOException {
        DeploymentOperationRecord source = operations.all().stream()
                .filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
                .findFirst().orElseThrow(() -> new IOException("Encounter cleanup source missing"));
        if (!encounters.permitsRetraction(source, retraction.retractionId())
                || !source.actorId().equals(retraction.actorId())
                || !source.blueprintId().equals(retraction.blueprintId())
                || !source.dimension().equals(retraction.dimension())) {
            throw new IOException("Encounter cleanup lock identity rejected");
        }
        BoundingBox bounds = StructureBounds.transformed(source.transform());
        PrefabRegionLockManager.AcquireResult result = coordinator.locks().tryAcquire(
                retraction.retractionId(), source.blueprintId(), source.dimension(), bounds);
        if (!result.acquired()) {
            return false;
        }
        PrefabRegionLockManager.RegionLock lock = result.lock();
        if (!lock.blueprintId().equals(source.blueprintId())
                || !lock.dimension().equals(source.dimension()) || !lock.bounds().equals(bounds)) {
            throw new IOException("Encounter cleanup region lock changed");
        }
        return true;
    }

    /**
     * Makes sure a player-mode retraction has a result intent, created at the blueprint's current
     * revision. Encounter-owned retractions need none. An encounter source with a non-owned
     * retraction throws, and an intent that already exists is left as is.
     */
    private void ensureRetractionIntent(ManifestRetractionRecord retraction) throws IOException {
        if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
            return;
        }
        DeploymentOperationRecord source = operations.all().stream()
                .filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
                .findFirst().orElse(null);
        if (source != null && EncounterPrefabService.isEncounterOperation(source)) {
            throw new IOException("Encounter source cannot create player capture intent");
        }
        if (retractionResults.load(retraction.retractionId()) != null) {
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                retraction.dimension()));
        if (level == null) {
            throw new IOException("retraction dimension is unavailable");
        }
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(retraction.blueprintId());
        if (blueprint == null) {
            throw new IOException("retraction blueprint is missing");
        }
        retractionResults.beginOrGet(retraction.retractionId(), blueprint.revision());
    }

    /**
     * Compares against the box of each unfinished retraction's source deployment in the same
     * dimension; a retraction whose source is missing never overlaps.
     */
    private boolean overlapsManifestRetraction(ResourceLocation dimension, BoundingBox bounds)
            throws IOException {
        for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
            if (retraction.phase().terminal() || !retraction.dimension().equals(dimension)) {
                continue;
            }
            DeploymentOperationRecord source = operations.all().stream()
                    .filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
                    .findFirst().orElse(null);
            if (source != null && intersects(StructureBounds.transformed(source.transform()), bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on every axis, so boxes sharing one face block intersect: x 0..10 and x 10..20 do,
     * x 0..9 and x 10..20 do not.
     */
    private static boolean intersects(BoundingBox first, BoundingBox second) {
        return first.m_162399_() >= second.m_162395_()
                && first.m_162395_() <= second.m_162399_()
                && first.m_162400_() >= second.m_162396_()
                && first.m_162396_() <= second.m_162400_()
                && first.m_162401_() >= second.m_162398_()
                && first.m_162398_() <= second.m_162401_();
    }

    /**
     * Advances manifest retractions in rotated order. Once one does assembly or world work, or its
     * record changes other than by an owned data-only step, the method returns, so usually one
     * retraction works per tick. Terminal records are handled on every tick for cleanup and asset
     * reconciliation. A failure in one retraction isolates only that one.
     */
    private void tickManifestRetractions(int maxBlocks) {
        try {
            List<ManifestRetractionRecord> retractionOrder = new ArrayList<>(
                    manifestRetractions.all());
            // Rotate the order so each tick starts with a different retraction.
            if (retractionOrder.size() > 1) {
                // With three retractions A, B, C and cursor 1 the order becomes B, C, A, and the
                // cursor moves to 2.
                Collections.rotate(retractionOrder, -Math.floorMod(
                        retractionRoundRobinCursor, retractionOrder.size()));
                retractionRoundRobinCursor = Math.floorMod(
                        retractionRoundRobinCursor + 1, retractionOrder.size());
            }
            for (ManifestRetractionRecord retraction : retractionOrder) {
                boolean assemblyWorkPerformed = false;
                boolean worldWorkPerformed = false;
                try {
                    // A retraction with a pending stop is only suspended until finishStopIntent
                    // settles it.
                    if (pendingStops.containsKey(retraction.retractionId())) {
                        manifestRetractionRuntime.suspend(retraction);
                        continue;
                    }
                    // Terminal retractions release encounter locks, drop their tracker and re-end
                    // their visual on every tick that sees them.
                    if (retraction.phase().terminal()) {
                        if (retraction.mode()
                                == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            coordinator.locks().release(retraction.retractionId());
                        }
                        manifestRetractionRuntime.suspend(retraction);
                        manifestRetractionProgress.remove(retraction.retractionId());
                        ServerLevel terminalLevel = server.m_129880_(
                                ResourceKey.m_135785_(Registries.f_256858_, retraction.dimension()));
                        DeploymentOperationRecord terminalSource = operations.all()
                                .stream()
                                .filter(operation -> operation.operationId().equals(
                                        retraction.deploymentOperationId()))
                                .findFirst()
                                .orElse(null);
                        if (retraction.executionProfile().effectsEnabled()
                                && !isRollbackRetraction(retraction)
                                && terminalLevel != null && terminalSource != null) {
                            manifestVisuals.end(terminalLevel, retraction.retractionId(),
                                    visualCenter(terminalSource),
                                    retraction.phase() == ManifestRetractionPhase.COMPLETED
                                            ? PacketPrefabVisualEnd.Result.COMPLETED
                                            : retraction.phase() == ManifestRetractionPhase.FAILED
                                                    ? PacketPrefabVisualEnd.Result.FAILED
                                                    : PacketPrefabVisualEnd.Result.CONFLICTED);
                        }
                        // Completed player-mode retractions reconcile refunds on every tick they
                        // are seen, so the refund steps keep receipts against repeats; a missing
                        // source throws into the per-retraction handler below.
                        if (retraction.phase() == ManifestRetractionPhase.COMPLETED
                                && retraction.mode()
                                        != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            if (terminalSource == null) {
                                throw new IOException("Retraction asset source is missing");
                            }
                            if (!EncounterPrefabService.isEncounterOperation(terminalSource)) {
                                reconcileManifestRetractionAssets(retraction);
                            }
                        }
                        continue;
                    }
                    // Updates the stall tracker, which also guarantees an entry for the encounter
                    // timeout check.
                    observeManifestRetraction(retraction);
                    if (retraction.mode()
                            == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        // An encounter cleanup whose durable position has not changed for 1200
                        // server ticks throws, which fails and isolates it.
                        ManifestRetractionProgressWatch progress = manifestRetractionProgress
                                .get(retraction.retractionId());
                        if (server.m_129921_() - progress.lastProgressTick() >= 1200L) {
                            throw new IOException(
                                    "Encounter cleanup timed out without durable progress for 1200 server ticks");
                        }
                    }
                    ServerLevel level = server.m_129880_(
                            ResourceKey.m_135785_(Registries.f_256858_, retraction.dimension()));
                    // With the dimension unloaded, only the in-memory assembly is discarded; the
                    // journal waits.
                    if (level == null) {
                        manifestRetractionRuntime.discardAssembly(retraction.retractionId());
                        continue;
                    }
                    DeploymentOperationRecord sourceOperation = operations.all().stream()
                            .filter(operation -> operation.operationId().equals(
                                    retraction.deploymentOperationId()))
                            .findFirst()
                            .orElse(null);
                    // An encounter source in player capture mode is failed outright.
                    if (sourceOperation != null && EncounterPrefabService
                            .isEncounterOperation(sourceOperation)
                            && retraction.mode()
                                    != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        manifestRetractionRuntime.discardAssembly(retraction.retractionId());
                        manifestRetractions.save(retraction.failed(
                                "Encounter source cannot use player capture mode"));
                        continue;
                    }
                    if (sourceOperation != null
                            && (sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK
                            || sourceOperation.phase() == DeploymentOperationPhase.ROLLED_BACK)) {
                        requireSafeClearRollback(sourceOperation);
                    }
                    if (retraction.mode()
                            == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && !ensureEncounterRetractionLock(retraction)) {
                        continue;
                    }
                    // The stored price is checked against the cost table before any payment or
                    // work.
                    retractionSoulCosts.validate(retraction.retractionId(), retraction.actorId(),
                            retraction.blueprintId(), retraction.settlement());
                    // A negative settlement is applied before work: an offline payer needs it
                    // already durably applied, an online payer needs apply to return APPLIED.
                    if (retraction.settlement().delta() < 0) {
                        ServerPlayer payer = server.m_6846_().m_11259_(retraction.actorId());
                        if (payer == null
                                ? !settlementLedger.isDurablyApplied(retraction.settlement(),
                                        retraction.retractionId(), retraction.actorId())
                                : settlementLedger.apply(retraction.settlement(),
                                        retraction.retractionId(), retraction.actorId(), payer)
                                        != SoulSettlementLedger.ApplyResult.APPLIED) {
                            continue;
                        }
                    }
                    ensureRetractionIntent(retraction);
                    JobExecutionProfile profile = retraction.executionProfile();
                    // Outside PREPARED and APPLYING world work is always permitted; in those two
                    // phases only on interval ticks. Encounter-owned retractions still advance
                    // without permission, limited to data-only steps.
                    boolean worldPermit = (retraction.phase() != ManifestRetractionPhase.PREPARED
                            && retraction.phase() != ManifestRetractionPhase.APPLYING)
                            || server.m_129921_() % profile.processInterval() == 0;
                    if (!worldPermit && retraction.mode()
                            != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        continue;
                    }
                    if (worldPermit && profile.effectsEnabled() && sourceOperation != null
                            && !isRollbackRetraction(retraction)) {
                        manifestVisuals.beginRetraction(level, sourceOperation, retraction);
                    }
                    ManifestRetractionRecord next;
                    try {
                        // Set before advance so that, if an owned advance with permission throws,
                        // the step still counts as world work and the tick ends after the failure.
                        worldWorkPerformed = worldPermit
                                && retraction.mode()
                                        == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN;
                        ManifestRetractionRuntime.AdvanceResult advance = manifestRetractionRuntime.advance(
                                level, retraction, manifestBlockBudget(Math.max(8, Math.min(64,
                                        maxBlocks)), profile), worldPermit);
                        next = advance.record();
                        assemblyWorkPerformed = advance.assemblyWorkPerformed();
                        worldWorkPerformed = advance.worldWorkPerformed();
                        // A wait ends the tick only if work was done; otherwise the next
                        // retraction gets its turn.
                        if (!advance.waitReason().isEmpty()) {
                            observeManifestRetractionWait(next, advance.waitReason());
                            if (assemblyWorkPerformed || worldWorkPerformed) {
                                return;
                            }
                            continue;
                        }
                    } catch (IOException | RuntimeException failure) {
                        manifestRetractionRuntime.suspendAfterFailure(retraction, failure);
                        ManifestRetractionRecord current = manifestRetractions.load(
                                retraction.retractionId());
                        if (current == null || current.phase().terminal()) {
                            throw failure;
                        }
                        next = current.failed("retraction recovery failed: "
                                + (failure.getMessage() == null
                                        ? failure.getClass().getSimpleName()
                                        : failure.getMessage()));
                        if (next.mode()
                                == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                                && sourceOperation != null) {
                            next = encounters.abandonRetraction(
                                    sourceOperation, next, next.lastError());
                        }
                        manifestRetractions.save(next);
                        if (next.mode()
                                == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            coordinator.locks().release(next.retractionId());
                        }
                        LOGGER.error("Manifest retraction {} failed to advance",
                                retraction.retractionId(), failure);
                    }
                    observeManifestRetraction(next);
                    // Failed or conflicted player retractions end their visual here; rollbacks
                    // show none.
                    if (profile.effectsEnabled() && sourceOperation != null
                            && !isRollbackRetraction(retraction)
                            && (next.phase() == ManifestRetractionPhase.CONFLICTED
                            || next.phase() == ManifestRetractionPhase.FAILED)) {
                        manifestVisuals.end(level, next.retractionId(),
                                visualCenter(sourceOperation),
                                next.phase() == ManifestRetractionPhase.FAILED
                                        ? PacketPrefabVisualEnd.Result.FAILED
                                        : PacketPrefabVisualEnd.Result.CONFLICTED);
                    }
                    // COMMITTING: encounter-owned cleanups are finished by the encounter service,
                    // saved, unlocked and the tick ends; player retractions commit to the registry
                    // below.
                    if (next.phase() == ManifestRetractionPhase.COMMITTING) {
                        if (next.mode()
                                == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            if (sourceOperation == null) {
                                throw new IOException("Encounter source missing at cleanup commit");
                            }
                            ManifestRetractionRecord finished = encounters.finishRetraction(
                                    sourceOperation, next);
                            manifestRetractions.save(finished);
                            coordinator.locks().release(finished.retractionId());
                            if (profile.effectsEnabled()) {
                                manifestVisuals.end(level, finished.retractionId(),
                                        visualCenter(sourceOperation),
                                        finished.phase() == ManifestRetractionPhase.COMPLETED
                                                ? PacketPrefabVisualEnd.Result.COMPLETED
                                                : PacketPrefabVisualEnd.Result.CONFLICTED);
                            }
                            return;
                        }
                        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                        BlueprintRecord record = registry.get(next.blueprintId());
                        boolean rollback = sourceOperation != null
                                && (sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK
                                        || sourceOperation.phase() == DeploymentOperationPhase.ROLLED_BACK);
                        RetractionResultStore.Intent resultIntent = retractionResults.load(
                                next.retractionId());
                        // The committed structure is the published result; a rollback keeps the
                        // record's existing structure instead.
                        StructureRef.Manifest committedStructure = !rollback
                                && resultIntent != null ? resultIntent.result() : null;
                        // A rerun after a successful commit finds READY at expected revision + 1
                        // with the same structure; with expected revision 4 the commit wrote
                        // revision 5.
                        boolean alreadyReady = record != null
                                && record.lifecycle() == BlueprintLifecycle.READY
                                && (rollback || committedStructure != null
                                && record.structure().equals(committedStructure)
                                && record.revision() == resultIntent.expectedRevision() + 1L);
                        // A real commit needs a DEPLOYED or ROLLING_BACK record still at the
                        // expected revision, then a compare-and-set to READY with no deployment at
                        // revision+1.
                        boolean committed = record != null
                                && (record.lifecycle() == BlueprintLifecycle.DEPLOYED
                                        || record.lifecycle() == BlueprintLifecycle.ROLLING_BACK)
                                && (rollback || committedStructure != null
                                        && record.revision() == resultIntent.expectedRevision())
                                && registry.compareAndSet(record.revision(),
                                        new BlueprintRecord(record.blueprintId(),
                                                BlueprintLifecycle.READY,
                                                rollback ? record.structure() : committedStructure,
                                                record.displayName(), record.ownerId(),
                                                null, record.revision() + 1L));
                        // Anything else marks the retraction conflicted; the registry is not
                        // changed.
                        if (!alreadyReady && !committed) {
                            manifestRetractions.save(next.conflict(
                                    "blueprint registry changed during retraction commit"));
                            if (assemblyWorkPerformed) {
                                return;
                            }
                            continue;
                        }
                        next = next.phase(ManifestRetractionPhase.COMPLETED);
                        manifestRetractions.save(next);
                        LOGGER.info("Manifest retraction completed: retraction={}, deployment={}, blueprint={}, dimension={}, rollback={}, tasks={}",
                                next.retractionId(), next.deploymentOperationId(), next.blueprintId(),
                                next.dimension(), rollback, next.taskCount());
                        // A rollback source moves from ROLLING_BACK to ROLLED_BACK only after the
                        // retraction is saved COMPLETED.
                        if (sourceOperation != null
                                && sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                            operations.updatePhase(sourceOperation.operationId(),
                                    DeploymentOperationPhase.ROLLING_BACK,
                                    DeploymentOperationPhase.ROLLED_BACK);
                        }
                        ServerPlayer player = server.m_6846_().m_11259_(next.actorId());
                        BlueprintSavedData legacy = BlueprintSavedData.get(level);
                        if (legacy.get(next.blueprintId()) != null) {
                            legacy.retract(next.blueprintId());
                        }
                        // An asset failure is only logged; the terminal branch above retries on
                        // later ticks.
                        try {
                            reconcileManifestRetractionAssets(next);
                        } catch (IOException | RuntimeException assetFailure) {
                            LOGGER.error("Retraction {} asset reconciliation deferred; terminal retry retained",
                                    next.retractionId(), assetFailure);
                        }
                        // The online actor's items are resynced, and every client is told the
                        // blueprint is READY.
                        if (player != null) {
                            syncPlayerBlueprints(player);
                        }
                        PacketSyncBlueprintStates.sendToAll(next.blueprintId(),
                                PrefabBlueprintItem.BlueprintState.READY, null, null);
                        if (profile.effectsEnabled() && sourceOperation != null && !rollback) {
                            manifestVisuals.end(level, next.retractionId(),
                                    visualCenter(sourceOperation), PacketPrefabVisualEnd.Result.COMPLETED);
                        }
                    }
                    // True for an encounter-owned step that moved from PREPARED or APPLYING to
                    // APPLYING without assembly or world work; such data-only steps do not end the
                    // tick.
                    boolean ownedDataProgress = !assemblyWorkPerformed && !worldWorkPerformed
                            && retraction.mode()
                                    == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && next.mode()
                                    == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && (retraction.phase() == ManifestRetractionPhase.PREPARED
                                    || retraction.phase() == ManifestRetractionPhase.APPLYING)
                            && next.phase() == ManifestRetractionPhase.APPLYING;
                    // Any work or record change ends the tick here, giving the next retraction the
                    // first turn next time.
                    if (assemblyWorkPerformed || worldWorkPerformed
                            || !next.equals(retraction) && !ownedDataProgress) {
                        return;
                    }
                } catch (IOException | RuntimeException failure) {
                    // The failure is isolated to this retraction; the loop goes on unless work was
                    // already done this tick.
                    failManifestRetraction(retraction, failure);
                    if (assemblyWorkPerformed || worldWorkPerformed) {
                        return;
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Reached only when the retraction list itself cannot be read or the failure handler
            // throws.
            LOGGER.error("Manifest retraction failed to advance", failure);
        }
    }

    /**
     * Target of a stop request; its name is stored as TargetKind in the stop intent.
     */
    public enum StopKind {
        DEPLOYMENT, RETRACTION, LEGACY
    }

    /**
     * noWorldWrites tells the caller whether the target was stopped before touching the world.
     */
    public record StopResult(StopKind kind, UUID id, boolean noWorldWrites) {
    }

    /**
     * Isolates a failed retraction. Only an unfinished encounter-owned record is rewritten, to the
     * encounter service's abandoned record or a plain failed one if that call throws; other
     * records keep their durable phase. The nested finally blocks make suspension, lock release
     * and tracker removal each run even if an earlier step throws.
     */
    private void failManifestRetraction(ManifestRetractionRecord retraction, Exception cause) {
        String reason = "Retraction isolated: " + (cause.getMessage() == null
                ? cause.getClass().getSimpleName() : cause.getMessage());
        try {
            var current = manifestRetractions.load(retraction.retractionId());
            if (current != null && !current.phase().terminal()
                    && current.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                var failed = current.failed(reason);
                try {
                    failed = encounters.abandonUnavailableRetraction(current, reason);
                } catch (IOException | RuntimeException reconcileFailure) {
                    LOGGER.error("Retraction {} instance reconciliation failed; residual retained",
                            retraction.retractionId(), reconcileFailure);
                }
                manifestRetractions.save(failed);
                LOGGER.error("Retraction {} isolated; other prefab jobs may continue",
                        retraction.retractionId(), cause);
            } else {
                LOGGER.error("Retraction {} reconciliation deferred; durable phase retained",
                        retraction.retractionId(), cause);
            }
        } catch (IOException | RuntimeException reconcileFailure) {
            LOGGER.error("Retraction {} reconciliation persistence failed; journal retained",
                    retraction.retractionId(), reconcileFailure);
        } finally {
            try {
                manifestRetractionRuntime.suspend(retraction);
            } catch (RuntimeException releaseFailure) {
                LOGGER.error("Retraction {} lease/cache release failed; other jobs may continue",
                        retraction.retractionId(), releaseFailure);
            } finally {
                try {
                    if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        coordinator.locks().release(retraction.retractionId());
                    }
                } catch (RuntimeException releaseFailure) {
                    LOGGER.error("Retraction {} region lock release failed",
                            retraction.retractionId(), releaseFailure);
                } finally {
                    manifestRetractionProgress.remove(retraction.retractionId());
                }
            }
        }
    }

    /**
     * Settles assets after a completed retraction, on every tick it is seen. A rolled-back
     * full-box deployment refunds its own payment to the online operation actor and returns its
     * one-use item at most once. Any other case pays the retraction's refund to the online
     * retraction actor and, for rollbacks, returns the consumed item.
     */
    private void reconcileManifestRetractionAssets(ManifestRetractionRecord retraction)
            throws IOException {
        var source = operations.all().stream()
                .filter(operation -> operation.operationId()
                        .equals(retraction.deploymentOperationId()))
                .findFirst().orElseThrow(() -> new IOException(
                        "Retraction asset source is missing"));
        // The source must carry the same blueprint and dimension and the retraction must be
        // COMPLETED, or IOException is thrown.
        if (!source.blueprintId().equals(retraction.blueprintId())
                || !source.dimension().equals(retraction.dimension())
                || retraction.phase() != ManifestRetractionPhase.COMPLETED) {
            throw new IOException("Retraction asset identity mismatch");
        }
        boolean rollback = source.phase() == DeploymentOperationPhase.ROLLING_BACK
                || source.phase() == DeploymentOperationPhase.ROLLED_BACK;
        if (rollback && source.blockPlacementPolicy().requiresFullBoxProtection()) {
            var payer = server.m_6846_().m_11259_(source.actorId());
            // An offline payer defers everything to a later tick.
            if (payer == null) return;
            var refunded = settlementLedger.refund(source, payer);
            // The item comes back only if the ledger refunded the payment or the payment was never
            // applied.
            if (refunded == SoulSettlementLedger.RefundResult.REFUNDED
                    || refunded == SoulSettlementLedger.RefundResult.NOT_APPLIED) {
                if (source.consumeOneUse()) {
                    refundConsumedOneUseOnce(payer, retraction);
                }
            }
            return;
        }
        var player = server.m_6846_().m_11259_(retraction.actorId());
        if (player == null) return;
        reconcileManifestRetractionRefund(player, retraction);
        if (rollback) {
            refundConsumedOneUse(player, retraction);
        }
    }

    /**
     * Retractions priced by the cost table are settled through the ledger and the cost table.
     * Others use a receipt list: a positive delta is added once, so a delta of 300 adds 300 soul
     * energy and records the id; zero or negative deltas only record the receipt.
     */
    private void reconcileManifestRetractionRefund(ServerPlayer player,
                                                   ManifestRetractionRecord retraction) throws IOException {
        if (RetractionSoulCosts.applies(retraction.retractionId(), retraction.settlement())) {
            // If the ledger has not applied the cost the refund waits for a later call.
            if (settlementLedger.apply(retraction.settlement(), retraction.retractionId(),
                    retraction.actorId(), player) != SoulSettlementLedger.ApplyResult.APPLIED) {
                return;
            }
            var result = retractionResults.load(retraction.retractionId());
            if (result == null || result.result() == null) {
                throw new IOException("retraction cost result missing");
            }
            retractionSoulCosts.finish(retraction.retractionId(), retraction.actorId(),
                    retraction.blueprintId(), retraction.settlement(), result.result(), player);
            return;
        }
        // 8 is the string tag type
        ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestRetractionRefunds", 8);
        String id = retraction.retractionId().toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (id.equals(receipts.m_128778_(i))) return;
        }
        if (retraction.settlement().delta() > 0) {
            GoetySoulEnergyHelper.addSoulEnergy(player, retraction.settlement().delta());
        }
        receipts.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_("GoeticLegacyManifestRetractionRefunds", receipts);
    }

    /**
     * Updates the tracker, then logs the wait reason once per change, keeping the timestamps and
     * tick.
     */
    private void observeManifestRetractionWait(ManifestRetractionRecord retraction, String reason) {
        observeManifestRetraction(retraction);
        var previous = manifestRetractionProgress.get(retraction.retractionId());
        if (previous != null && !previous.waitReason().equals(reason)) {
            LOGGER.info("Manifest retraction {} waiting: {}", retraction.retractionId(), reason);
            manifestRetractionProgress.put(retraction.retractionId(),
                    new ManifestRetractionProgressWatch(previous.fingerprint(),
                            previous.lastProgressNanos(), previous.lastWarningNanos(),
                            previous.lastProgressTick(), reason));
        }
    }

    /**
     * Fingerprint is phase ordinal shifted 48, task index shifted 32, XOR cursor. A change resets
     * both clocks and records the current value of server.m_129921_() for the encounter timeout;
     * an unchanged fingerprint warns at most every 60 s.
     */
    private void observeManifestRetraction(ManifestRetractionRecord retraction) {
        long fingerprint = ((long) retraction.phase().ordinal() << 48)
                ^ ((long) retraction.taskIndex() << 32) ^ retraction.cursor();
        long now = System.nanoTime();
        var previous = manifestRetractionProgress.get(retraction.retractionId());
        if (previous == null || previous.fingerprint() != fingerprint) {
            manifestRetractionProgress.put(retraction.retractionId(),
                    new ManifestRetractionProgressWatch(fingerprint, now, now,
                            server.m_129921_()));
            return;
        }
        if (now - previous.lastWarningNanos() < 60L * 1_000_000_000L) return;
        LOGGER.warn("Manifest retraction {} has made no durable progress for {}s; "
                        + "phase={}, task={}/{}, cursor={}, lastError={}",
                retraction.retractionId(), (now - previous.lastProgressNanos()) / 1_000_000_000L,
                retraction.phase(), retraction.taskIndex(), retraction.taskCount(),
                retraction.cursor(), retraction.lastError());
        manifestRetractionProgress.put(retraction.retractionId(),
                new ManifestRetractionProgressWatch(fingerprint, previous.lastProgressNanos(), now,
                        previous.lastProgressTick(), previous.waitReason()));
    }

    /**
     * The requester is the player, and player.m_20310_(2) decides the administrator flag.
     */
    public synchronized void stopDeployment(ServerPlayer player,
                                            UUID operationId) throws IOException {
        stopJob(player.m_20148_(), player.m_20310_(2), operationId);
    }

    /**
     * The id is looked up as a deployment operation, then a manifest retraction, then a
     * coordinator job; the first match decides the stop path, and no match throws.
     */
    public synchronized StopResult stopJob(@Nullable UUID requester, boolean administrator,
                                           UUID id) throws IOException {
        var deployment = operations.all().stream().filter(value ->
                value.operationId().equals(id)).findFirst().orElse(null);
        if (deployment != null) {
            return stopDeployment(requester, administrator, deployment);
        }
        var retraction = manifestRetractions.all().stream().filter(value ->
                value.retractionId().equals(id)).findFirst().orElse(null);
        if (retraction != null) {
            return stopManifestRetraction(requester, administrator, retraction);
        }
        var legacy = coordinator.get(id);
        if (legacy != null) {
            return stopLegacyJob(requester, administrator, legacy);
        }
        throw new IOException("Unknown prefab job or operation: " + id);
    }

    /**
     * A deployment's stop intent is written once: a later call reuses the stored intent, so
     * NoWorldWrites keeps the value measured at the first request. Personal-court platform
     * operations are refused. If finishing throws, the intent stays in pendingStops and tick
     * retries it every 20 ticks.
     */
    private StopResult stopDeployment(@Nullable UUID requester, boolean administrator,
                                      DeploymentOperationRecord operation) throws IOException {
        requireStopAccess(requester, administrator, operation.actorId());
        if (isSystemPlatformOperation(operation)) {
            throw new IOException("Use the personal-court recovery command");
        }
        var store = new DeploymentStopStore(worldRoot);
        var id = operation.operationId();
        CompoundTag intent = store.get(id);
        if (intent == null) {
            // A new stop is refused for terminal operations and while committing or rolling back;
            // an existing intent skips these checks.
            if (operation.phase().terminal()) {
                throw new IOException("Operation is already terminal");
            }
            if (operation.phase() == DeploymentOperationPhase.COMMITTING
                    || operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                throw new IOException("Commit/rollback must finish before stopping");
            }
            intent = new CompoundTag();
            intent.m_128362_("Operation", id);
            intent.m_128362_("Actor", operation.actorId());
            intent.m_128359_("TargetKind", StopKind.DEPLOYMENT.name());
            intent.m_128379_("NoWorldWrites", deploymentHasNoWorldWrites(operation));
            store.save(intent);
        }
        // An intent already Complete returns at once without running the stop again.
        if (intent.m_128471_("Complete")) {
            return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
        }
        if (intent.m_128471_("NoWorldWrites")) {
            refundableStops.add(id);
        }
        pendingStops.put(id, intent);
        manifestRuntime.suspend(id);
        finishStopIntent(intent);
        pendingStops.remove(id);
        return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
    }

    /**
     * Decides whether a stop can be refunded. Unprotected policies count as unwritten only in
     * PREPARED or BASELINING. Protected ones need an accepted operation, no possible clearing
     * writes and every chunk task untouched and PENDING. Any error reading these facts answers
     * false.
     */
    private boolean deploymentHasNoWorldWrites(DeploymentOperationRecord operation) {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection()) {
            return operation.phase() == DeploymentOperationPhase.PREPARED
                    || operation.phase() == DeploymentOperationPhase.BASELINING;
        }
        try {
            manifestPreparer().validateAccepted(operation);
            if (operation.blockPlacementPolicy()
                    == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD) {
                var clear = new PermanentClearStore(worldRoot).load(operation);
                if (clear.mayHaveWritten()) return false;
            }
            return manifestTasks.loadOperation(operation.operationId()).stream().allMatch(task ->
                    task.snapshot() == null && task.cursor() == 0
                            && task.finalizeCursor() == 0
                            && task.phase() == ChunkTaskPhase.PENDING);
        } catch (IOException | RuntimeException unknown) {
            LOGGER.error("Operation {} write facts unavailable; stop remains non-refundable "
                    + "and isolated", operation.operationId(), unknown);
            return false;
        }
    }

    /**
     * Stops a manifest retraction. Terminal, committing and rolling-back cases are refused; only a
     * PREPARED retraction counts as having no world writes. A new intent is saved on each call.
     */
    private StopResult stopManifestRetraction(@Nullable UUID requester, boolean administrator,
                                              ManifestRetractionRecord retraction)
            throws IOException {
        requireStopAccess(requester, administrator, retraction.actorId());
        if (retraction.phase().terminal()) {
            throw new IOException("Retraction is already terminal");
        }
        if (retraction.phase() == ManifestRetractionPhase.COMMITTING) {
            throw new IOException("Retraction commit must finish before stopping");
        }
        var source = operations.all().stream().filter(operation -> operation.operationId()
                        .equals(retraction.deploymentOperationId()))
                .findFirst().orElse(null);
        if (source != null && source.phase() == DeploymentOperationPhase.ROLLING_BACK) {
            throw new IOException("Rollback must finish before stopping");
        }
        boolean noWorldWrites = retraction.phase() == ManifestRetractionPhase.PREPARED;
        var intent = new CompoundTag();
        intent.m_128362_("Operation", retraction.retractionId());
        intent.m_128362_("Actor", retraction.actorId());
        intent.m_128359_("TargetKind", StopKind.RETRACTION.name());
        intent.m_128379_("NoWorldWrites", noWorldWrites);
        new DeploymentStopStore(worldRoot).save(intent);
        pendingStops.put(retraction.retractionId(), intent);
        manifestRetractionRuntime.suspend(retraction);
        finishStopIntent(intent);
        pendingStops.remove(retraction.retractionId());
        return new StopResult(StopKind.RETRACTION, retraction.retractionId(), noWorldWrites);
    }


    /**
     * Stops a coordinator job. Only a non-RETRACT job in PREPARING, or in PREPARED with both
     * cursors at 0, counts as having no world writes.
     */
    private StopResult stopLegacyJob(@Nullable UUID requester, boolean administrator,
                                     PrefabJobRecord job) throws IOException {
        requireStopAccess(requester, administrator, job.actorId());
        if (job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED
                || job.phase() == JobPhase.CONFLICTED) {
            throw new IOException("Job is already terminal: " + job.phase());
        }
        boolean noWorldWrites = (job.phase() == JobPhase.PREPARING
                && job.type() != JobType.RETRACT)
                || (job.phase() == JobPhase.PREPARED && job.type() != JobType.RETRACT
                && job.quarantineCursor() == 0 && job.cursor() == 0);
        CompoundTag intent = new CompoundTag();
        intent.m_128362_("Operation", job.jobId());
        intent.m_128362_("Actor", job.actorId());
        intent.m_128359_("TargetKind", StopKind.LEGACY.name());
        intent.m_128379_("NoWorldWrites", noWorldWrites);
        new DeploymentStopStore(worldRoot).save(intent);
        pendingStops.put(job.jobId(), intent);
        finishStopIntent(intent);
        pendingStops.remove(job.jobId());
        return new StopResult(StopKind.LEGACY, job.jobId(), noWorldWrites);
    }

    /**
     * An intent without TargetKind is a deployment stop; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private void finishStopIntent(CompoundTag intent) throws IOException {
        String kind = intent.m_128441_("TargetKind")
                ? intent.m_128461_("TargetKind") : StopKind.DEPLOYMENT.name();
        switch (StopKind.valueOf(kind)) {
            case DEPLOYMENT -> finishDeploymentStop(intent);
            case RETRACTION -> finishManifestRetractionStop(intent);
            case LEGACY -> finishLegacyStop(intent);
        }
    }

    /**
     * Completes a retraction stop. Encounter-owned cleanups are abandoned with residual content
     * kept, and encounter sources in player mode are failed without touching the blueprint. Other
     * retractions are failed unless already FAILED, so a rerun goes on where it stopped; any other
     * terminal phase throws.
     */
    private void finishManifestRetractionStop(CompoundTag intent) throws IOException {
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
        if (source != null && com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService
                .isEncounterOperation(source)) {
            manifestRetractions.save(stopped.failed(
                    "Invalid player capture mode for encounter source; no blueprint mutation"));
            manifestRetractionRuntime.suspend(stopped);
            completeStopIntent(intent);
            return;
        }
        if (!stopped.phase().terminal()) {
            stopped = stopped.failed("Stopped by player or administrator; partial world content retained");
            manifestRetractions.save(stopped);
        } else if (stopped.phase() != ManifestRetractionPhase.FAILED) {
            throw new IOException("Retraction is already terminal: " + stopped.phase());
        }
        manifestRetractionRuntime.suspend(stopped);
        manifestRetractionProgress.remove(id);
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
        if (level == null) {
            throw new IOException("Stopped retraction dimension missing");
        }
        // The blueprint is marked broken only when the retraction may have changed the world.
        if (!intent.m_128471_("NoWorldWrites")) {
            markBlueprintBroken(level, stopped.blueprintId());
        }
        completeStopIntent(intent);
        LOGGER.warn("[PrefabManifest] Stopped retraction {} noWorldWrites={} partial content retained",
                id, intent.m_128471_("NoWorldWrites"));
    }

    /**
     * Completes a stop of a coordinator job. A job already FAILED is not forced again, so reruns
     * are harmless; its in-memory state and visuals are then cleared.
     */
    private void finishLegacyStop(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) {
            return;
        }
        UUID id = intent.m_128342_("Operation");
        PrefabJobRecord stopped = coordinator.get(id);
        if (stopped == null) {
            throw new IOException("Stopped legacy job journal missing: " + id);
        }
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

    /**
     * The Complete flag is saved only after server.m_195514_(false, true, true) returns true;
     * otherwise IOException leaves the intent incomplete for retry.
     */
    private void completeStopIntent(CompoundTag intent) throws IOException {
        if (!server.m_195514_(false, true, true)) {
            throw new IOException("Stop save incomplete");
        }
        CompoundTag completed = intent.m_6426_();
        completed.m_128379_("Complete", true);
        new DeploymentStopStore(worldRoot).save(completed);
    }

    /**
     * An administrator always passes; otherwise the requester must be non-null and equal the
     * owner.
     */
    private static void requireStopAccess(@Nullable UUID requester, boolean administrator,
                                          UUID owner) throws IOException {
        if (!administrator && (requester == null || !owner.equals(requester))) {
            throw new IOException("Not your prefab job");
        }
    }

    /**
     * A missing or already broken blueprint is left as is; a lost compare-and-set throws.
     */
    private static void markBlueprintBroken(ServerLevel level, UUID blueprintId) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(blueprintId);
        if (blueprint != null && blueprint.lifecycle() != BlueprintLifecycle.BROKEN
                && !registry.compareAndSet(blueprint.revision(), blueprint.markBroken())) {
            throw new IOException("Stopped blueprint changed while marking it broken");
        }
    }

    /**
     * Advance step used by the deployment loop; the one-argument tickManifestOperations passes
     * manifestRuntime::tick.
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

    /**
     * Pauses or resumes a construction deployment owned by the player. The pause record is saved
     * before memory changes, and pausing also suspends the runtime. Resuming only clears the flag,
     * and the deployment loop picks the operation up again.
     */
    public synchronized void setDeploymentPaused(ServerPlayer player, UUID id, boolean paused)
            throws IOException {
        DeploymentOperationRecord operation = operations.all().stream()
                .filter(value -> value.operationId().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Unknown deployment operation"));
        if (!operation.actorId().equals(player.m_20148_())) {
            throw new IOException("Not your operation");
        }
        if (!operation.operationKey().startsWith("construction/")) {
            throw new IOException("Only construction jobs can be paused here");
        }
        if (operation.phase().terminal()
                || operation.phase() == DeploymentOperationPhase.COMMITTING
                || operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
            throw new IOException("This construction phase cannot be paused");
        }
        new DeploymentPauseStore(worldRoot).save(id, operation.actorId(), paused);
        if (paused) {
            pausedOperations.add(id);
            manifestRuntime.suspend(id);
        } else {
            pausedOperations.remove(id);
        }
    }

    /**
     * Completes a deployment stop: aborts the operation, frees its runtime state, resets a
     * blueprint still bound to it to READY when nothing was written or marks it broken otherwise,
     * and moves a construction transaction to REFUND_PENDING or STOPPED_REVIEW. The Complete flag
     * is written last, after the save check.
     */
    private void finishDeploymentStop(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) {
            return;
        }
        UUID id = intent.m_128342_("Operation");
        DeploymentOperationRecord operation = operations.all().stream()
                .filter(value -> value.operationId().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Stopped operation journal missing: " + id));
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
        if (blueprint != null && id.equals(blueprint.activeOperationId())) {
            BlueprintRecord updated = intent.m_128471_("NoWorldWrites")
                    ? blueprint.recoverReady(id) : blueprint.markBroken();
            if (!registry.compareAndSet(blueprint.revision(), updated)) {
                throw new IOException("Stopped blueprint changed");
            }
        }
        if (operation.operationKey().startsWith("construction/")) {
            // The part of the key after construction/ must be a UUID, or UUID.fromString throws
            // IllegalArgumentException.
            UUID txId = UUID.fromString(
                    operation.operationKey().substring("construction/".length()));
            ConstructionTransactionStore transactions = new ConstructionTransactionStore(worldRoot);
            CompoundTag tx = transactions.load(txId);
            // Only transactions not already in a terminal phase are changed.
            if (tx != null && !ConstructionManufacturingService.terminal(tx.m_128461_("Phase"))) {
                tx.m_128359_("Phase", intent.m_128471_("NoWorldWrites")
                        ? "REFUND_PENDING" : "STOPPED_REVIEW");
                tx.m_128359_("Error", "Stopped; partial world content retained. "
                        + "Never refund unverified used materials.");
                transactions.save(tx);
            }
        }
        manifestVisuals.end(level, id, visualCenter(operation),
                PacketPrefabVisualEnd.Result.CONFLICTED);
        // Same completion step as completeStopIntent, written out here.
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
        tickManifestOperations(maxBlocks, manifestRuntime::tick);
    }

    /**
     * Runs manifest deployments under one shared budget for the tick. Blocks and nanoseconds are
     * taken from remaining budgets, and the time deadline starts at the first operation that
     * actually works. Operations overlapping an unfinished retraction, paused, stopping or blocked
     * by the encounter service are suspended or skipped.
     */
    private void tickManifestOperations(int maxBlocks, ManifestAdvance advance) {
        // The budget is refreshed from server.m_129903_(), the caller's limit, the larger of the
        // manifest and platform block ceilings, the configured microseconds as nanoseconds (times
        // 1000), and the pause and resume thresholds.
        AdaptiveDeploymentBudget.Budget budget = manifestBudget.update(server.m_129903_(), maxBlocks,
                Math.max(Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick),
                        Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick)),
                Config.read(Config.PREFAB_CONFIG.manifestMaxMicrosPerTick) * 1_000L,
                Config.read(Config.PREFAB_CONFIG.manifestPauseMspt),
                Config.read(Config.PREFAB_CONFIG.manifestResumeMspt));
        List<DeploymentOperationRecord> ordered = new ArrayList<>(operations.all());
        Map<ResourceLocation, List<BoundingBox>> retractionBounds = new HashMap<>();
        try {
            // Each unfinished retraction's source box is collected per dimension; a retraction
            // whose source is gone is failed here.
            for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
                if (retraction.phase().terminal()) continue;
                DeploymentOperationRecord source = ordered.stream()
                        .filter(candidate -> candidate.operationId().equals(
                                retraction.deploymentOperationId()))
                        .findFirst().orElse(null);
                if (source == null) {
                    failManifestRetraction(retraction, new IOException("Active retraction source missing"));
                    continue;
                }
                retractionBounds.computeIfAbsent(retraction.dimension(), ignored -> new ArrayList<>())
                        .add(StructureBounds.transformed(source.transform()));
            }
        } catch (IOException | RuntimeException failure) {
            // If the retraction journal cannot be read, no deployment runs this tick.
            LOGGER.error("Deployments await retraction journal reconciliation", failure);
            return;
        }
        long deadline = 0L;
        boolean workBudgetStarted = false;
        int remainingBlocks = budget.maxBlocks();
        // The stable sort puts COMMITTING first, then FINALIZING and RECONCILING, then all others,
        // then terminal. Only the third band rotates: priorities 0,2,2,2,3 with cursor 1 rotate
        // positions 1..3 left by one.
        ordered.sort(Comparator.comparingInt(PrefabJobRuntime::manifestPriority));
        int applyingStart = 0;
        while (applyingStart < ordered.size()
                && manifestPriority(ordered.get(applyingStart)) < 2) {
            applyingStart++;
        }
        int applyingEnd = applyingStart;
        while (applyingEnd < ordered.size()
                && manifestPriority(ordered.get(applyingEnd)) == 2) applyingEnd++;
        int applyingCount = applyingEnd - applyingStart;
        if (applyingCount > 1) {
            Collections.rotate(ordered.subList(applyingStart, applyingEnd),
                    -Math.floorMod(manifestRoundRobinCursor, applyingCount));
            manifestRoundRobinCursor = Math.floorMod(
                    manifestRoundRobinCursor + 1, applyingCount);
        }

        for (DeploymentOperationRecord operation : ordered) {
            // The encounter service can hold back an unfinished operation; it is suspended until
            // allowed.
            if (!encounters.canAdvance(operation) && !operation.phase().terminal()) {
                manifestRuntime.suspend(operation.operationId());
                continue;
            }
            if (pendingStops.containsKey(operation.operationId())
                    || pausedOperations.contains(operation.operationId())) continue;
            if (!operation.phase().terminal()) {
                // A live deployment whose box overlaps an active retraction in its dimension is
                // suspended.
                BoundingBox requestedBounds = StructureBounds.transformed(operation.transform());
                if (retractionBounds.getOrDefault(operation.dimension(), List.of()).stream()
                        .anyMatch(bounds -> intersects(bounds, requestedBounds))) {
                    manifestRuntime.suspend(operation.operationId());
                    continue;
                }
            }
            // Terminal operations are settled on every tick they are seen: workload cache dropped,
            // a stuck platform lock released, the visual ended, one-use items consumed for
            // COMPLETED ones, and refunds attempted.
            if (operation.phase().terminal()) {
                manifestWorkloads.remove(operation.operationId());
                ServerLevel terminalLevel = server.m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
                if (terminalLevel != null && isSystemPlatformOperation(operation)
                        && operation.phase() != DeploymentOperationPhase.COMPLETED) {
                    try {
                        recoverTerminalPlatformLock(terminalLevel, operation);
                    } catch (IOException recoveryFailure) {
                        LOGGER.error("Could not recover terminal personal-court operation {}",
                                operation.operationId(), recoveryFailure);
                    }
                }
                if (terminalLevel != null) {
                    manifestVisuals.end(terminalLevel, operation.operationId(),
                            visualCenter(operation),
                            operation.phase() == DeploymentOperationPhase.COMPLETED
                                    || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS
                                    ? PacketPrefabVisualEnd.Result.COMPLETED
                                    : PacketPrefabVisualEnd.Result.CONFLICTED);
                }
                if (operation.phase() == DeploymentOperationPhase.COMPLETED
                        && operation.consumeOneUse()) {
                    ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                    if (actor != null)
                        consumeManifestOneUse(actor, operation);
                }
                // A refundable aborted full-box operation refunds its payment and returns its
                // one-use item at most once, then skips the generic refund below.
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()
                        && operation.phase() == DeploymentOperationPhase.ABORTED
                        && refundableStops.contains(operation.operationId())) {
                    ServerPlayer payer = server.m_6846_().m_11259_(operation.actorId());
                    if (payer != null) {
                        try {
                            SoulSettlementLedger.RefundResult refund =
                                    settlementLedger.refund(operation, payer);
                            if (operation.consumeOneUse()
                                    && (refund == SoulSettlementLedger.RefundResult.REFUNDED
                                    || refund == SoulSettlementLedger.RefundResult.NOT_APPLIED)) {
                                refundConsumedOneUseOnce(payer, operation.operationId(),
                                        operation.blueprintId());
                            }
                        } catch (IOException refundFailure) {
                            LOGGER.error("Could not reconcile unwritten manifest stop {}",
                                    operation.operationId(), refundFailure);
                        }
                    }
                    continue;
                }
                // Only FAILED, COMPLETED_WITH_CONFLICTS or refundable ABORTED operations with a
                // nonzero settlement reach the refund.
                if ((operation.phase() != DeploymentOperationPhase.FAILED
                        && operation.phase() != DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS
                        && (operation.phase() != DeploymentOperationPhase.ABORTED
                        || !refundableStops.contains(operation.operationId())))
                        || operation.soulSettlement().delta() == 0) continue;
                ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                if (actor != null) {
                    try {
                        settlementLedger.refund(operation, actor);
                    } catch (IOException refundFailure) {
                        LOGGER.error("Could not refund manifest operation {}",
                                operation.operationId(), refundFailure);
                    }
                }
                continue;
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
            if (level == null) continue;
            // Rollbacks are not advanced here; the retraction loop drives them, and the deployment
            // visual ends as interrupted.
            if (operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                manifestRuntime.suspend(operation.operationId());
                manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                        PacketPrefabVisualEnd.Result.INTERRUPTED);
                continue;
            }
            JobExecutionProfile profile = operation.executionProfile();
            // PREPARED, BASELINING and APPLYING, and LOCKING or CLEARING under full-box
            // protection, run only on interval ticks; later phases run every tick.
            if ((operation.phase() == DeploymentOperationPhase.PREPARED
                    || operation.phase() == DeploymentOperationPhase.BASELINING
                    || operation.phase() == DeploymentOperationPhase.APPLYING
                    || operation.blockPlacementPolicy().requiresFullBoxProtection()
                    && (operation.phase() == DeploymentOperationPhase.LOCKING
                    || operation.phase() == DeploymentOperationPhase.CLEARING))
                    && server.m_129921_() % profile.processInterval() != 0) continue;
            try {
                BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                BlueprintRecord blueprint = registry.get(operation.blueprintId());
                // A READY blueprint is claimed for this operation; the compare-and-set result is
                // ignored and the re-read decides.
                if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.READY) {
                    registry.compareAndSet(blueprint.revision(), blueprint.beginDeployment(operation.operationId()));
                    blueprint = registry.get(operation.blueprintId());
                }
                // A blueprint not DEPLOYING under this operation stops the advance; personal-court
                // platforms get recovery first.
                if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
                        || !operation.operationId().equals(blueprint.activeOperationId())) {
                    if (recoverMismatchedPlatformOperation(level, operation, registry, blueprint)) {
                        continue;
                    }
                    continue;
                }
                // A full-box operation still needing permission is suspended if the policy check
                // throws IllegalStateException.
                if (requiresNewPlacementPermission(operation)) {
                    try {
                        PrefabServerPolicy.requireUnpaidPlacement(operation, worldRoot);
                    } catch (IllegalStateException disabled) {
                        manifestRuntime.suspend(operation.operationId());
                        continue;
                    }
                }

                // Payment gates run only after site admission: protected unpaid operations must be
                // payment-ready, a nonzero settlement needs an online actor and an APPLIED result
                // (REFUNDED also passes for unprotected policies), and one-use blueprints must be
                // consumed.
                if (!operation.awaitingSiteAdmission()) {
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()
                        && !manifestDeploymentPaid(operation)) {
                    manifestPreparer().validatePaymentReady(operation);
                }
                if (operation.soulSettlement().delta() != 0) {
                    ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                    if (actor == null) {
                        if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                            manifestRuntime.suspend(operation.operationId());
                        }
                        continue;
                    }
                    SoulSettlementLedger.ApplyResult settlementResult =
                            settlementLedger.apply(operation, actor);
                    if (settlementResult != SoulSettlementLedger.ApplyResult.APPLIED
                            && (operation.blockPlacementPolicy().requiresFullBoxProtection()
                                || settlementResult != SoulSettlementLedger.ApplyResult.REFUNDED)) {
                        if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                            manifestRuntime.suspend(operation.operationId());
                        }
                        continue;
                    }
                }
                if (operation.consumeOneUse()) {
                    ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                    if (actor == null || !consumeManifestOneUse(actor, operation)) {
                        if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                            manifestRuntime.suspend(operation.operationId());
                        }
                        continue;
                    }
                }
                }

                // The visual anchor is the source-size midpoint at y 0, moved through the
                // transform: source size 21 by 9 on x and z gives local (10, 0, 4).
                BlockPos center = operation.transform().transformBlock(
                        new BlockPos(operation.transform().sourceSize().m_123341_() / 2, 0,
                                operation.transform().sourceSize().m_123343_() / 2));
                ChunkPos visualChunk = new ChunkPos(center);
                manifestVisuals.begin(level, operation);
                // A PREPARED operation waits while its preroll visual is still playing.
                if (operation.phase() == DeploymentOperationPhase.PREPARED
                        && manifestVisuals.awaitingPreroll(level, operation)) continue;
                // An empty block budget ends the whole loop for this tick.
                if (remainingBlocks <= 0) return;
                int operationBudget = manifestOperationBudget(operation, profile, remainingBlocks);
                if (!workBudgetStarted) {
                    deadline = System.nanoTime() + budget.maxNanos();
                    workBudgetStarted = true;
                }
                // The remaining time passed is at least 1 ns; the committer callback runs
                // commitManifestDeployment when the runtime commits.
                ManifestDeploymentRuntime.TickResult tickResult = advance.tick(level, operation,
                        visualChunk, operationBudget,
                        Math.max(1L, deadline - System.nanoTime()),
                        current -> commitManifestDeployment(level, current));
                // A successful advance clears the platform failure count.
                platformAdvanceFailures.remove(operation.operationId());
                remainingBlocks = Math.max(0, remainingBlocks - tickResult.blocksApplied());
                if (tickResult.complete()) {
                    manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                            PacketPrefabVisualEnd.Result.COMPLETED);
                }
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Manifest operation {} failed to advance", operation.operationId(), failure);
                // Failures suspend protected operations; platform operations are abandoned after
                // 20 consecutive failures.
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                    manifestRuntime.suspend(operation.operationId());
                }
                if (isSystemPlatformOperation(operation)) {
                    int failures = platformAdvanceFailures.merge(operation.operationId(), 1, Integer::sum);
                    if (failures >= 20) {
                        try {
                            abandonPlatformOperation(level, operation,
                                    "failed to advance repeatedly: "
                                            + failure.getClass().getSimpleName());
                        } catch (IOException recoveryFailure) {
                            LOGGER.error("Could not abandon failed personal-court operation {}",
                                    operation.operationId(), recoveryFailure);
                        }
                    }
                }
            }
            // Once the time budget is spent no further operation starts this tick.
            if (workBudgetStarted && System.nanoTime() >= deadline) break;
        }
    }

    /**
     * Ordinary deployments take the profile-capped share of what is left. Personal-court
     * expansions spread their cached total block count over the configured ticks: 12,000 blocks
     * over 600 ticks gives 20 per tick, capped by what is left and the platform maximum.
     */
    private int manifestOperationBudget(DeploymentOperationRecord operation,
                                        JobExecutionProfile profile,
                                        int available) throws IOException {
        if (!"personal_court_expansion".equals(operation.visualTheme())) {
            return Math.min(available, manifestBlockBudget(available, profile));
        }
        int workload = manifestWorkloads.getOrDefault(operation.operationId(), -1);
        if (workload < 0) {
            StructureManifest manifest = new StructureBundleImporter(blobs).load(operation.manifest());
            workload = Math.max(1, manifest.pieces().stream()
                    .mapToInt(StructurePiece::blockCount).sum());
            manifestWorkloads.put(operation.operationId(), workload);
        }
        int targetTicks = Config.read(Config.PREFAB_CONFIG.platformTargetTicks);
        int desired = Math.max(1, (int) Math.ceil(workload / (double) targetTicks));
        return Math.max(1, Math.min(available, Math.min(desired,
                Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick))));
    }

    /**
     * Lower values sort first in tickManifestOperations.
     */
    private static int manifestPriority(DeploymentOperationRecord operation) {
        if (operation.phase().terminal()) return 3;
        return switch (operation.phase()) {
            case COMMITTING -> 0;
            case FINALIZING, RECONCILING -> 1;
            default -> 2;
        };
    }

    /**
     * Integer midpoints truncate toward zero: x from -5 to 4 gives (-1)/2 = 0.
     */
    private static BlockPos visualCenter(DeploymentOperationRecord operation) {
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        return new BlockPos((bounds.m_162395_() + bounds.m_162399_()) / 2,
                (bounds.m_162396_() + bounds.m_162400_()) / 2,
                (bounds.m_162398_() + bounds.m_162401_()) / 2);
    }

    /**
     * Commit callback for a finished deployment. A replay against an already DEPLOYED record only
     * reconciles, after a construction replay confirms the same dimension, transform and design.
     * Otherwise the record must be DEPLOYING under this operation and the compare-and-set or
     * construction commit must succeed, or IOException is thrown.
     */
    private void commitManifestDeployment(ServerLevel level,
                                          DeploymentOperationRecord operation) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(operation.blueprintId());
        if (current == null) throw new IOException("manifest blueprint is missing");
        CompoundTag construction = ConstructionCarrierService.journal(this, operation);
        DeploymentRecord deployment = new DeploymentRecord(operation.dimension(),
                operation.transform(), StructureBounds.transformed(operation.transform()));
        if (current.lifecycle() == BlueprintLifecycle.DEPLOYED
                && current.deployment() != null) {
            if (construction != null
                    && (!current.deployment().dimension().equals(operation.dimension())
                    || !current.deployment().transform().equals(operation.transform())
                    || !registry.commitConstruction(current.revision(), current,
                    operation.operationId(), construction.m_128461_("Design")))) {
                throw new IOException("Construction deployment replay differs from its committed identity");
            }
            reconcileManifestDeployment(level, operation);
            commitPersonalCourtLevel(level, operation);
            return;
        }
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(current.activeOperationId())
                || !(construction == null
                ? registry.compareAndSet(current.revision(), current.withDeployment(deployment))
                : registry.commitConstruction(current.revision(),
                current.withDeployment(deployment), operation.operationId(),
                construction.m_128461_("Design")))) {
            throw new IOException("manifest blueprint commit changed");
        }
        reconcileManifestDeployment(level, operation);
        commitPersonalCourtLevel(level, operation);
    }

    /**
     * Updates the legacy saved data with source type manifest, marks the actor's carried
     * blueprints deployed, consumes a one-use blueprint, and tells every client.
     */
    private void reconcileManifestDeployment(ServerLevel level,
                                             DeploymentOperationRecord operation) {
        BlueprintSavedData.get(level).deploy(operation.blueprintId(), operation.transform().origin(),
                level.m_46472_(), operation.transform().placementRotation(),
                operation.transform().selfRotation(),
                operation.transform().sourceSize().m_123341_(),
                operation.transform().sourceSize().m_123342_(),
                operation.transform().sourceSize().m_123343_(),
                "manifest", "", null, operation.actorId());
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, operation.dimension());
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                syncDeployedAnywhere(stack, operation.blueprintId(),
                        operation.transform().origin(), dimensionKey);
            }
            syncDeployedAnywhere(player.m_21206_(), operation.blueprintId(),
                    operation.transform().origin(), dimensionKey);
            if (operation.consumeOneUse()) {
                consumeManifestOneUse(player, operation);
            }
        }
        PacketSyncBlueprintStates.sendToAll(operation.blueprintId(),
                PrefabBlueprintItem.BlueprintState.DEPLOYED,
                operation.transform().origin(), dimensionKey);
    }

    /**
     * Parses the platform level from the key after platform_l up to the next slash:
     * personal_court/U/platform_l3/revision_7 yields 3. Keys with another prefix are ignored; a
     * non-numeric level only logs.
     */
    private static void commitPersonalCourtLevel(ServerLevel level,
                                                 DeploymentOperationRecord operation) {
        String prefix = "personal_court/" + operation.actorId() + "/platform_l";
        if (!operation.operationKey().startsWith(prefix)) return;
        try {
            String suffix = operation.operationKey().substring(prefix.length());
            int separator = suffix.indexOf('/');
            int platformLevel = Integer.parseInt(
                    separator < 0 ? suffix : suffix.substring(0, separator));
            PersonalCourtPlatforms.onManifestCommitted(
                    level, operation.actorId(), platformLevel);
        } catch (NumberFormatException malformed) {
            LOGGER.warn("Malformed personal-court operation key {}",
                    operation.operationKey());
        }
    }

    /**
     * Returns false for anything that is not a personal-court platform operation and true for all
     * platform operations. A DEPLOYED blueprint means the commit already happened, so the
     * operation is marked COMPLETED; otherwise it is abandoned.
     */
    private boolean recoverMismatchedPlatformOperation(ServerLevel level, DeploymentOperationRecord operation,
            BlueprintRegistrySavedData registry, @Nullable BlueprintRecord blueprint) throws IOException {
        if (!isSystemPlatformOperation(operation)) {
            return false;
        }
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            commitPersonalCourtLevel(level, operation);
            operations.updatePhase(operation.operationId(), DeploymentOperationPhase.COMPLETED);
            manifestRuntime.suspend(operation.operationId());
            platformAdvanceFailures.remove(operation.operationId());
            LOGGER.info("Recovered committed personal-court operation {}", operation.operationId());
            return true;
        }
        abandonPlatformOperation(level, operation,
                blueprint == null ? "platform blueprint is missing"
                        : "platform blueprint is no longer locked by this operation");
        return true;
    }

    /**
     * Terminal operations are left alone. A blueprint still DEPLOYING under this operation is
     * reset to READY with the compare-and-set result ignored, then the operation is aborted, its
     * caches cleared and an online owner resynced.
     */
    private void abandonPlatformOperation(ServerLevel level, DeploymentOperationRecord operation, String reason)
            throws IOException {
        if (operation.phase().terminal()) {
            return;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                && operation.operationId().equals(blueprint.activeOperationId())) {
            registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()));
        }
        operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
        manifestRuntime.suspend(operation.operationId());
        manifestWorkloads.remove(operation.operationId());
        platformAdvanceFailures.remove(operation.operationId());
        LOGGER.warn("Abandoned recoverable personal-court operation {}: {}", operation.operationId(), reason);
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player != null) {
            PersonalCourtPlatforms.ensureAllLevels(player, level);
            PersonalCourtSyncEvents.sync(player);
        }
    }

    /**
     * Acts only while the blueprint is still DEPLOYING under this terminal operation, and marks
     * the expansion retryable only after the reset to READY succeeds.
     */
    private void recoverTerminalPlatformLock(ServerLevel level, DeploymentOperationRecord operation)
            throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(blueprint.activeOperationId())) {
            return;
        }
        if (!registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()))) {
            return;
        }
        PersonalCourtSavedData.get(level).markExpansionRetryable(operation.actorId(),
                "Recovered terminal prefab operation");
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player != null) {
            PersonalCourtPlatforms.ensureAllLevels(player, level);
            PersonalCourtSyncEvents.sync(player);
        }
    }

    /**
     * Aborts every unfinished platform operation of the owner, returning how many were aborted;
     * retry is marked once if any were.
     */
    public synchronized int cancelPersonalCourtOperations(ServerLevel level, UUID owner) throws IOException {
        int cancelled = 0;
        for (DeploymentOperationRecord operation : operations.all()) {
            if (!isSystemPlatformOperation(operation) || !operation.actorId().equals(owner)
                    || operation.phase().terminal()) {
                continue;
            }
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
            BlueprintRecord blueprint = registry.get(operation.blueprintId());
            if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                    && operation.operationId().equals(blueprint.activeOperationId())) {
                registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()));
            }
            operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
            manifestRuntime.suspend(operation.operationId());
            manifestWorkloads.remove(operation.operationId());
            platformAdvanceFailures.remove(operation.operationId());
            cancelled++;
        }
        if (cancelled > 0) {
            PersonalCourtSavedData.get(level).markExpansionRetryable(owner,
                    "Job cancelled by administrator; payment retained");
        }
        return cancelled;
    }

    /**
     * Builds the compiled plan and expected source states for a DEPLOY job. A missing snapshot
     * reference or blob throws, which breaks the blueprint in tick.
     */
    private DeployExecutionContext createDeployContext(ServerLevel level, PrefabJobRecord job) throws IOException {
        CompoundTag source = DeployJobPreparer.resolve(job.source(), PrefabTemplateManager.getInstance(), blobs);
        HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
        PlacementPlan plan = StructurePlanCompiler.compile(source, blockLookup, job.transform());
        if (job.result() instanceof StructureRef.Blob snapshotRef) {
            CompoundTag snapshot = blobs.get(snapshotRef);
            if (snapshot == null) {
                throw new IOException("predeployment snapshot blob is missing");
            }
            return new DeployExecutionContext(plan, PredeploymentSnapshot.expectedStates(snapshot, plan, blockLookup));
        }
        throw new IOException("deployment has no predeployment snapshot");
    }

    /**
     * One follow-up pass per session for a COMPLETED job. A nonzero settlement needs an online
     * actor and an APPLIED result, and a retraction needs its cost finished; otherwise the job is
     * left unmarked and retried next tick. Errors are logged and retried the same way.
     */
    private void reconcileCompletedJournal(PrefabJobRecord job) {
        if (reconciledTerminalJobs.contains(job.jobId())) {
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
        if (level == null) {
            return;
        }
        try {
            ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
            if (job.soulSettlement().delta() != 0 && (actor == null
                    || settlementLedger.apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED)) {
                return;
            }
            if (job.type() == JobType.RETRACT && !retractionSoulCosts.finish(job.jobId(),
                    job.actorId(), job.blueprintId(), job.soulSettlement(), job.result(), actor)) {
                return;
            }
            quarantines.release(job.jobId());
            visuals.stop(level, job);
            // A capture removal syncs from its source blob; other types resync an online actor's
            // items, and deploys consume one-use blueprints.
            if (job.type() == JobType.CAPTURE_REMOVE && job.source() instanceof StructureRef.Blob capturedRef) {
                CompoundTag captured = blobs.get(capturedRef);
                if (captured == null) {
                    throw new IOException("capture result blob is missing");
                }
                syncCompletedCaptureRemove(level, job, captured);
            } else if (actor != null) {
                syncPlayerBlueprints(actor);
                if (job.type() == JobType.DEPLOY) {
                    consumeOneUseBlueprints(actor, job.blueprintId());
                }
            }
            reconciledTerminalJobs.add(job.jobId());
            recoveredJobs.remove(job.jobId());
            suppressedVisualJobs.remove(job.jobId());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not reconcile completed prefab Job {}", job.jobId(), exception);
        }
    }

    /**
     * Personal-court dimension deployments spread blocks over 40 to 300 ticks and ignore the
     * caller's limit: 40,000 blocks give 100 ticks and 400 per tick, 4,000 give 40 ticks and 100,
     * and 200,000 give 300 ticks and 667.
     */
    private static int deployBatch(int totalBlocks, int callerLimit, PrefabJobRecord job) {
        // Personal-court deployments spread their blocks over 40 to 300 ticks.
        if (job.dimension() != null && "personal_court".equals(job.dimension().m_135815_())) {
            int targetTicks = Math.max(40, Math.min(300, totalBlocks / 400));
            return Math.max(8,
                    Math.min(2000, (int) Math.ceil((double) totalBlocks / (double) targetTicks)));
        }
        return batchSize(totalBlocks, callerLimit, job.executionProfile());
    }

    /**
     * Spreads a job over at least 20 cycles and at most the configured target: with target 200 and
     * 1,000 blocks, cycles = max(20, min(200, 50)) = 50, so 20 per cycle. A negative multiplier
     * uses the configured maximum, one above 1 scales up (2.5 gives 50), and the result is capped
     * by the caller and the configured maximum.
     */
    private static int batchSize(int totalBlocks, int callerLimit, JobExecutionProfile profile) {
        int targetCycles = Math.max(1, Config.read(Config.PREFAB_CONFIG.targetJobTicks));
        int processingCycles = Math.max(20,
                Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        int calculated = Math.max(1, (int) Math.ceil((double) totalBlocks / (double) processingCycles));
        if (profile.blockMultiplier() < 0.0F) {
            calculated = Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick);
        } else if (profile.blockMultiplier() > 1.0F) {
            calculated = (int) Math.ceil(calculated * profile.blockMultiplier());
        }
        return Math.min(callerLimit, Math.min(Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick),
                calculated));
    }

    /**
     * At least 1 block, and never above the profile-scaled manifest ceiling.
     */
    private static int manifestBlockBudget(int baseBudget, JobExecutionProfile profile) {
        int configuredMaximum = Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick);
        int proportional = AdaptiveDeploymentBudget.profileBlockCeiling(
                configuredMaximum, profile.blockMultiplier());
        return Math.max(1, Math.min(baseBudget, proportional));
    }

    /**
     * The job is conflicted first; the blueprint is marked broken only if it is still at the
     * revision the job expected and not already broken, with the compare-and-set result ignored.
     */
    private void breakBlueprint(ServerLevel level, PrefabJobRecord job, String reason) {
        conflict(job, reason);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord record = registry.get(job.blueprintId());
        if (record != null && record.revision() == job.expectedBlueprintRevision()
                && record.lifecycle() != BlueprintLifecycle.BROKEN) {
            registry.compareAndSet(record.revision(), record.markBroken());
        }
    }

    /**
     * A failure to persist the conflict becomes IllegalStateException.
     */
    private void conflict(PrefabJobRecord job, String reason) {
        LOGGER.error("Prefab Job {} ({}) entered CONFLICTED during {}: {}",
                job.jobId(), job.type(), job.phase(), reason);
        try {
            coordinator.markConflicted(job.jobId(), List.of(new JobConflict(
                    job.bounds().m_162394_(), reason)));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist prefab Job conflict", exception);
        }
    }

    /**
     * Catalog sources are recorded as prefab with their template path, everything else as captured
     * with an empty template name.
     */
    private void syncCompletedDeploy(ServerLevel level, PrefabJobRecord job) {
        BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(job.blueprintId());
        String sourceType = job.source() instanceof StructureRef.Catalog ? "prefab" : "captured";
        String templateName = job.source() instanceof StructureRef.Catalog catalogRef
                ? catalogRef.templateId().path() : "";
        Vec3i size = job.transform().sourceSize();
        BlueprintSavedData.get(level).deploy(job.blueprintId(), job.transform().origin(), level.m_46472_(),
                job.transform().placementRotation(), job.transform().selfRotation(),
                size.m_123341_(), size.m_123342_(), size.m_123343_(), sourceType, templateName,
                record == null ? null : record.displayName(), job.actorId());
        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player == null) {
            return;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, job.dimension());
        for (ItemStack stack : player.m_150109_().f_35974_) {
            syncDeployedAnywhere(stack, job.blueprintId(), job.transform().origin(), dimensionKey);
        }
        syncDeployedAnywhere(player.m_21206_(), job.blueprintId(), job.transform().origin(), dimensionKey);
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.DEPLOYED,
                job.transform().origin(), dimensionKey);
        consumeOneUseBlueprints(player, job.blueprintId());
    }

    private void syncCompletedRetract(ServerLevel level, PrefabJobRecord job) {
        BlueprintSavedData old = BlueprintSavedData.get(level);
        if (old.get(job.blueprintId()) != null) {
            old.retract(job.blueprintId());
        }
        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                syncReadyAnywhere(stack, job.blueprintId());
            }
            syncReadyAnywhere(player.m_21206_(), job.blueprintId());
        }
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    /**
     * Marks the captured blueprint ready in the legacy data, keeps its item projection pending
     * until a carrier is repaired, and logs the carried state before and after repair.
     */
    private void syncCompletedCaptureRemove(ServerLevel level, PrefabJobRecord job, CompoundTag captured) {
        Vec3i size = StructurePlanCompiler.readSize(captured);
        String captureId = captured.m_128461_("GoeticLegacyCaptureId");
        String displayName = captured.m_128461_("GoeticLegacyDisplayName");
        BlueprintSavedData.get(level).ready(job.blueprintId(), captureId, displayName,
                size.m_123341_(), size.m_123342_(), size.m_123343_());
        ensureProjectionPending(job);
        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player != null) {
            ProjectionScan before = scanPlayerBlueprints(player, job.blueprintId());
            if (before.matching() == 0) {
                LOGGER.warn("[PrefabBlueprintSync] CREATE authority is READY but its item projection "
                        + "cannot be located: player={} (uuid={}), jobId={}, blueprintId={}, "
                        + "blueprintCarriers={}, carriersWithoutId={}. Projection remains pending.",
                        player.m_7755_().getString(), player.m_20148_(), job.jobId(), job.blueprintId(),
                        before.totalBlueprints(), before.withoutId());
            }
            Set<UUID> repaired = new HashSet<>();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                repaired.addAll(repairCarrier(level, stack, BlueprintRegistrySavedData.get(level)));
            }
            repaired.addAll(repairCarrier(level, player.m_21206_(), BlueprintRegistrySavedData.get(level)));
            player.f_36095_.m_38946_();
            settleRepairedProjections(player.m_20148_(), repaired);
            ProjectionScan after = scanPlayerBlueprints(player, job.blueprintId());
            LOGGER.info("[PrefabBlueprintSync] CREATE item projection pass finished: player={} "
                    + "(uuid={}), jobId={}, blueprintId={}, before={}, after={}, repaired={}",
                    player.m_7755_().getString(), player.m_20148_(), job.jobId(), job.blueprintId(),
                    before, after, repaired.contains(job.blueprintId()));
            player.m_5661_(Component.m_237110_("message.goeticlegacy.prefab.created", displayName), true);
        }
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    /**
     * Changes only blueprint items whose stored id equals blueprintId.
     */
    private static void syncStack(ItemStack stack, UUID blueprintId, BlockPos deployOrigin,
            ResourceKey<Level> dimension) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return;
        }
        if (!blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            return;
        }
        PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.DEPLOYED);
        PrefabBlueprintItem.setDeployPos(stack, deployOrigin);
        PrefabBlueprintItem.setDeployDim(stack, dimension);
    }

    private static void syncReadyStack(ItemStack stack, UUID blueprintId) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return;
        }
        if (!blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            return;
        }
        PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setDeployPos(stack, null);
        PrefabBlueprintItem.setDeployDim(stack, null);
    }

    /**
     * Updates the carrier and any blueprint nested in it; the carrier is marked dirty whenever a
     * nested blueprint exists, even if its id did not match.
     */
    private static void syncDeployedAnywhere(ItemStack carrier, UUID blueprintId, BlockPos deployOrigin,
            ResourceKey<Level> dimension) {
        syncStack(carrier, blueprintId, deployOrigin, dimension);
        ItemStack nested = nestedBlueprint(carrier);
        if (!nested.m_41619_()) {
            syncStack(nested, blueprintId, deployOrigin, dimension);
            markCarrierDirty(carrier);
        }
    }

    private static void syncReadyAnywhere(ItemStack carrier, UUID blueprintId) {
        syncReadyStack(carrier, blueprintId);
        ItemStack nested = nestedBlueprint(carrier);
        if (!nested.m_41619_()) {
            syncReadyStack(nested, blueprintId);
            markCarrierDirty(carrier);
        }
    }

    /**
     * A direct blueprint item is repaired in place. A staff's nested blueprint is repaired on a
     * copy and written back only when ItemStack.m_41728_(current, repaired) is false. Other items
     * give an empty set.
     */
    private Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier, BlueprintRegistry registry) {
        if (carrier.m_41619_()) {
            return Set.of();
        }
        if (carrier.m_41720_() instanceof PrefabBlueprintItem) {
            UUID repaired = repairBlueprint(level, carrier, registry);
            return repaired == null ? Set.of() : Set.of(repaired);
        }
        if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            return Set.of();
        }
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(carrier);
        if (handler == null) {
            return Set.of();
        }
        ItemStack current = handler.getStackInSlot(0);
        if (!(current.m_41720_() instanceof PrefabBlueprintItem)) {
            return Set.of();
        }
        ItemStack repaired = current.m_41777_();
        UUID repairedId = repairBlueprint(level, repaired, registry);
        if (repairedId != null) {
            if (ItemStack.m_41728_(current, repaired)) {
                return Set.of(repairedId);
            }
            handler.setProjectedBlueprint(repaired);
            return Set.of(repairedId);
        }
        return Set.of();
    }

    /**
     * Projects the registry record onto a carried blueprint and returns its id, or null when the
     * item has no id, the record is missing, its structure cannot be read or its metadata is
     * malformed.
     */
    @Nullable
    private UUID repairBlueprint(final ServerLevel level, final ItemStack stack, final BlueprintRegistry registry) {
        final UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        if (id == null) {
            return null;
        }
        BlueprintRecord record = registry.get(id);
        if (record == null) {
            PrefabJobRuntime.LOGGER.warn(
                    "[PrefabBlueprintSync] Carried blueprint references missing authority record: dimension={}, blueprint={}",
                    level.m_46472_().m_135782_(),
                    BlueprintItemDiagnostics.summarize(stack));
            return null;
        }
        // Captured blob records carried as starter or named one-use items get starter traits back
        // by compare-and-set; the record is re-read whether or not that write wins.
        if (record.traits().origin() == BlueprintOrigin.CAPTURED
                && record.structure() instanceof StructureRef.Blob
                && (PrefabBlueprintItem.isStarter(stack)
                        || PrefabBlueprintItem.isOneUse(stack)
                                && !PrefabBlueprintItem.getTemplateName(stack).isBlank())) {
            final String templateName = PrefabBlueprintItem.getTemplateName(stack);
            final BlueprintTraits recoveredTraits = BlueprintTraits.starter(
                    templateName, PrefabBlueprintItem.isOneUse(stack));
            if (registry.compareAndSet(record.revision(), record.withTraits(recoveredTraits))) {
                record = registry.get(id);
                PrefabJobRuntime.LOGGER.info(
                        "[PrefabBlueprintSync] Recovered legacy starter traits: blueprintId={}, template={}, oneUse={}",
                        id,
                        templateName,
                        recoveredTraits.oneUse());
            } else {
                record = registry.get(id);
            }
            if (record == null) {
                return null;
            }
        }
        final String before = BlueprintItemDiagnostics.summarize(stack);
        CompoundTag structure = null;
        // Blob structures load directly and manifest structures load their manifest blob; other
        // structure types pass a null structure to the projection.
        if (record.structure() instanceof StructureRef.Blob blob) {
            try {
                structure = blobs.get(blob);
            } catch (IOException e) {
                PrefabJobRuntime.LOGGER.error("Could not project blueprint {} from blob {}", id, blob.blobId(), e);
                return null;
            }
            if (structure == null) {
                return null;
            }
        } else if (record.structure() instanceof StructureRef.Manifest manifest) {
            try {
                structure = blobs.get(new StructureRef.Blob(manifest.blobId()));
            } catch (IOException e) {
                PrefabJobRuntime.LOGGER.error("Could not project blueprint {} from manifest {}", id, manifest.blobId(), e);
                return null;
            }
            if (structure == null) {
                PrefabJobRuntime.LOGGER.error("Could not project blueprint {} because manifest {} is missing",
                        id, manifest.blobId());
                return null;
            }
        }
        try {
            BlueprintItemProjection.apply(stack, record, structure);
        } catch (IllegalArgumentException malformed) {
            PrefabJobRuntime.LOGGER.error(
                    "Could not project blueprint {} because its {} metadata is malformed",
                    id,
                    record.structure().getClass().getSimpleName(),
                    malformed);
            return null;
        }
        final String after = BlueprintItemDiagnostics.summarize(stack);
        if (!before.equals(after)) {
            PrefabJobRuntime.LOGGER.debug(
                    "[PrefabBlueprintSync] Applied authority projection: origin={}, structureType={}, lifecycle={}, before=[{}], after=[{}]",
                    record.traits().origin(),
                    record.structure().getClass().getSimpleName(),
                    record.lifecycle(),
                    before,
                    after);
        }
        // For manifest records, an item tag lacking SourceType or a positive size on any axis is
        // logged as incomplete.
        if (record.structure() instanceof StructureRef.Manifest) {
            final CompoundTag persistedTag = stack.m_41783_();
            final boolean missingLegacyProjection = persistedTag == null
                            || persistedTag.m_128461_("SourceType").isBlank()
                            || persistedTag.m_128451_("SizeX") <= 0
                            || persistedTag.m_128451_("SizeY") <= 0
                            || persistedTag.m_128451_("SizeZ") <= 0;
            if (missingLegacyProjection) {
                PrefabJobRuntime.LOGGER.warn(
                        "[PrefabBlueprintSync] Manifest authority projection remained incomplete after loading its metadata: blueprint={}",
                        after);
            }
        }
        return id;
    }

    /**
     * A read error logs and answers no pending projections.
     */
    private List<BlueprintProjectionSettlement> pendingProjections(final UUID actorId) {
        try {
            return this.projectionSettlements.pendingFor(actorId);
        } catch (IOException exception) {
            PrefabJobRuntime.LOGGER.error(
                    "[PrefabBlueprintSync] Could not read pending item projections for actor {}",
                    actorId,
                    exception);
            return List.of();
        }
    }

    private static ProjectionScan scanPlayerBlueprints(
            final ServerPlayer player,
            final UUID targetId) {
        int total = 0;
        int matching = 0;
        int withoutId = 0;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            final ProjectionScan one = scanCarrier(carrier, targetId);
            total += one.totalBlueprints();
            matching += one.matching();
            withoutId += one.withoutId();
        }
        final ProjectionScan offhand = scanCarrier(player.m_21206_(), targetId);
        return new ProjectionScan(
                total + offhand.totalBlueprints(),
                matching + offhand.matching(),
                withoutId + offhand.withoutId());
    }

    /**
     * Counts at most one blueprint per carrier: the item itself or the one nested in a staff. A
     * blueprint with no id gives (1, 0, 1).
     */
    private static ProjectionScan scanCarrier(
            final ItemStack carrier,
            final UUID targetId) {
        final ItemStack blueprint =
                carrier.m_41720_() instanceof PrefabBlueprintItem
                        ? carrier
                        : nestedBlueprint(carrier);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            return new ProjectionScan(0, 0, 0);
        }
        final UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        return new ProjectionScan(
                1,
                targetId.equals(id) ? 1 : 0,
                id == null ? 1 : 0);
    }

    private static boolean carrierContainsBlueprint(
            final ItemStack carrier,
            final UUID targetId) {
        final ItemStack blueprint =
                carrier.m_41720_() instanceof PrefabBlueprintItem
                        ? carrier
                        : nestedBlueprint(carrier);
        return blueprint.m_41720_() instanceof PrefabBlueprintItem
                && targetId.equals(LegacyBlueprintMigrator.getBlueprintId(blueprint));
    }

    /**
     * Keyed by blueprint id; a record is written only when none exists or it belongs to another
     * job.
     */
    private void ensureProjectionPending(final PrefabJobRecord job) {
        try {
            final BlueprintProjectionSettlement current =
                    this.projectionSettlements.load(job.blueprintId());
            if (current == null || !current.jobId().equals(job.jobId())) {
                this.projectionSettlements.save(new BlueprintProjectionSettlement(
                        job.blueprintId(), job.jobId(), job.actorId(),
                        BlueprintProjectionSettlement.State.PENDING));
            }
        } catch (IOException exception) {
            PrefabJobRuntime.LOGGER.error(
                    "Could not persist pending item projection for blueprint {}",
                    job.blueprintId(), exception);
        }
    }

    /**
     * With an actor, the actor's pending records are matched against the repaired ids; without
     * one, each id is loaded and only PENDING records are marked applied.
     */
    private void settleRepairedProjections(
            @Nullable final UUID actorId,
            final Set<UUID> repaired) {
        if (repaired.isEmpty()) {
            return;
        }
        try {
            if (actorId != null) {
                for (final BlueprintProjectionSettlement pending
                        : this.projectionSettlements.pendingFor(actorId)) {
                    if (repaired.contains(pending.blueprintId())) {
                        this.projectionSettlements.save(pending.applied());
                    }
                }
            } else {
                for (final UUID id : repaired) {
                    final BlueprintProjectionSettlement pending =
                            this.projectionSettlements.load(id);
                    if (pending != null
                            && pending.state() == BlueprintProjectionSettlement.State.PENDING) {
                        this.projectionSettlements.save(pending.applied());
                    }
                }
            }
        } catch (IOException exception) {
            PrefabJobRuntime.LOGGER.error(
                    "Could not settle repaired blueprint projections {}",
                    repaired, exception);
        }
    }

    /**
     * Non-staff carriers answer the empty stack.
     */
    private static ItemStack nestedBlueprint(final ItemStack carrier) {
        if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            return ItemStack.f_41583_;
        }
        return VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
    }

    // Flips a flag on the carrier's tag so its changed nested contents get synced.
    private static void markCarrierDirty(final ItemStack carrier) {
        final CompoundTag tag = carrier.m_41784_();
        // Toggling rather than setting true makes every call change the tag.
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    /**
     * Removes one item from every matching one-use stack, nested ones included, and shows the
     * message once.
     */
    private static void consumeOneUseBlueprints(final ServerPlayer player, final UUID blueprintId) {
        boolean consumed = false;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeOneUse(carrier, blueprintId)) {
                consumed = true;
            }
            final ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_() && consumeOneUse(nested, blueprintId)) {
                markCarrierDirty(carrier);
                consumed = true;
            }
        }
        if (consumeOneUse(player.m_21206_(), blueprintId)) {
            consumed = true;
        }
        if (consumed) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        }
    }

    private static boolean consumeOneUse(final ItemStack stack, final UUID blueprintId) {
        if (stack.m_41720_() instanceof PrefabBlueprintItem
                && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            stack.m_41774_(1);
            return true;
        }
        return false;
    }

    public boolean consumeManifestOneUseNow(
            final ServerPlayer player,
            final DeploymentOperationRecord operation) {
        return consumeManifestOneUse(player, operation);
    }

    /**
     * Consumes one matching one-use blueprint for an operation at most once. The first match in
     * inventory order wins, a staff's nested blueprint right after its carrier and the m_21206_
     * stack last. The stack from m_255036_(1), taken before shrinking, is stored with the
     * operation id for refunds. Returns false when nothing matched and no receipt exists.
     */
    private static boolean consumeManifestOneUse(
            final ServerPlayer player, final DeploymentOperationRecord operation) {
        // A receipt per operation keeps the consumption idempotent.
        final ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestBlueprintConsumptions", 8);
        final String receipt = operation.operationId().toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (receipt.equals(receipts.m_128778_(i))) {
                return true;
            }
        }
        boolean consumed = false;
        ItemStack consumedCopy = ItemStack.f_41583_;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            if (matchesOneUse(carrier, operation.blueprintId())) {
                consumedCopy = carrier.m_255036_(1);
                carrier.m_41774_(1);
                consumed = true;
                break;
            }
            final ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_() && matchesOneUse(nested, operation.blueprintId())) {
                consumedCopy = nested.m_255036_(1);
                nested.m_41774_(1);
                markCarrierDirty(carrier);
                consumed = true;
                break;
            }
        }
        if (!consumed && matchesOneUse(player.m_21206_(), operation.blueprintId())) {
            consumedCopy = player.m_21206_().m_255036_(1);
            player.m_21206_().m_41774_(1);
            consumed = true;
        }
        if (!consumed) {
            return false;
        }
        // List type 10 is the NBT compound tag type.
        final ListTag itemReceipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        final CompoundTag itemReceipt = new CompoundTag();
        itemReceipt.m_128362_("OperationId", operation.operationId());
        itemReceipt.m_128365_("Stack", consumedCopy.m_41739_(new CompoundTag()));
        itemReceipts.add(itemReceipt);
        player.getPersistentData().m_128365_("GoeticLegacyManifestConsumedItems", itemReceipts);
        // The receipt is written after the item was taken, so a later call returns true without
        // taking another.
        receipts.add(StringTag.m_129297_(receipt));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestBlueprintConsumptions", receipts);
        player.m_5661_(
                Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        return true;
    }

    private static boolean matchesOneUse(
            final ItemStack stack, final UUID blueprintId) {
        return stack.m_41720_() instanceof PrefabBlueprintItem
                && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack));
    }

    private static void refundConsumedOneUse(
            final ServerPlayer player,
            final ManifestRetractionRecord retraction) {
        refundConsumedOneUse(player, retraction.deploymentOperationId());
    }

    /**
     * Returns the first stored item for the operation and removes that entry. If
     * player.m_150109_().m_36054_ does not take the stack it goes to player.m_36176_ instead.
     */
    private static void refundConsumedOneUse(
            final ServerPlayer player, final UUID operationId) {
        final ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        for (int i = 0; i < entries.size(); i++) {
            final CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                final ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Stack"));
                if (!stack.m_41619_()
                        && !player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
                entries.remove(i);
                player.getPersistentData().m_128365_("GoeticLegacyManifestConsumedItems", entries);
                return;
            }
        }
    }

    private static void refundConsumedOneUseOnce(
            final ServerPlayer player,
            final ManifestRetractionRecord retraction)
            throws IOException {
        refundConsumedOneUseOnce(
                player, retraction.deploymentOperationId(), retraction.blueprintId());
    }

    /**
     * Returns a consumed item at most once per operation. Exactly one stored entry is expected:
     * two throw, and so does a stack that is not a single matching one-use blueprint. With no
     * entry it returns without a receipt, so a later call checks again.
     */
    private static void refundConsumedOneUseOnce(
            final ServerPlayer player,
            final UUID operationId,
            final UUID blueprintId)
            throws IOException {
        final ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumptionRefunds", 8);
        final String id = operationId.toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (id.equals(receipts.m_128778_(i))) {
                return;
            }
        }
        final ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            final CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                if (found >= 0) {
                    throw new IOException(
                            "Duplicate consumed blueprint payload; retained for review");
                }
                found = i;
            }
        }
        if (found < 0) {
            return;
        }
        final ItemStack stack = ItemStack.m_41712_(
                entries.m_128728_(found).m_128469_("Stack"));
        if (stack.m_41613_() != 1 || !matchesOneUse(stack, blueprintId)) {
            throw new IOException(
                    "Consumed blueprint payload identity mismatch; retained for review");
        }
        refundConsumedOneUse(player, operationId);
        receipts.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestConsumptionRefunds", receipts);
    }

    /**
     * True only when the source operation exists and is ROLLING_BACK or ROLLED_BACK.
     */
    private boolean isRollbackRetraction(
            final ManifestRetractionRecord retraction) {
        return this.operations.all().stream()
                .filter(operation -> operation.operationId().equals(
                        retraction.deploymentOperationId()))
                .anyMatch(operation -> operation.phase()
                                == DeploymentOperationPhase.ROLLING_BACK
                        || operation.phase()
                                == DeploymentOperationPhase.ROLLED_BACK);
    }

    /**
     * Removes one item from every carried one-use blueprint whose registry record is DEPLOYED,
     * nested ones included.
     */
    private static void consumeCommittedOneUseBlueprints(
            final ServerPlayer player, final BlueprintRegistry registry) {
        boolean consumed = false;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeIfCommittedOneUse(carrier, registry)) {
                consumed = true;
            }
            final ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_()
                    && consumeIfCommittedOneUse(nested, registry)) {
                markCarrierDirty(carrier);
                consumed = true;
            }
        }
        if (consumeIfCommittedOneUse(player.m_21206_(), registry)) {
            consumed = true;
        }
        if (consumed) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.prefab.starter_deployed"), true);
        }
    }

    private static boolean consumeIfCommittedOneUse(
            final ItemStack stack, final BlueprintRegistry registry) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)
                || !PrefabBlueprintItem.isOneUse(stack)) {
            return false;
        }
        final UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        final BlueprintRecord record = id == null ? null : registry.get(id);
        if (record == null
                || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
            return false;
        }
        stack.m_41774_(1);
        return true;
    }

    /**
     * The cursor range is clamped to the plan: from 10 to 30 on a 25-block plan animates blocks 10
     * to 24. Each block gets a nearby placement packet and particles; debris and radiance sounds
     * play with chance 0.33 and 0.05.
     */
    private static void sendDeployVisuals(final ServerLevel level, final PlacementPlan plan, final int fromCursor, final int toCursor) {
        final int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        final int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        for (int i = from; i < to; i++) {
            final PlannedBlock block = plan.blocks().get(i);
            PrefabJobRuntime.sendNear(
                    level,
                    block.worldPos(),
                    new PacketBlockPlaceAnimation(block.worldPos(), Block.m_49956_(block.state()), 6)
            );
            level.m_8767_(
                    (SimpleParticleType)ModParticles.SUMMON.get(),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.5,
                    block.worldPos().m_123343_() + 0.5,
                    1,
                    0.2,
                    0.2,
                    0.2,
                    0.01
            );
            level.m_8767_(
                    new MagicSmokeParticleOption(13404415, 5911203, 30, 0.2F, -0.05F),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.3,
                    block.worldPos().m_123343_() + 0.5,
                    0,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
            if (level.f_46441_.m_188501_() < 0.33F) {
                level.m_5594_(
                        null,
                        block.worldPos(),
                        (SoundEvent)ModSounds.DIRT_DEBRIS.get(),
                        SoundSource.BLOCKS,
                        0.4F,
                        1.0F + level.f_46441_.m_188501_() * 0.2F
                );
            }

            if (level.f_46441_.m_188501_() < 0.05F) {
                level.m_5594_(
                        null,
                        block.worldPos(),
                        (SoundEvent)ModSounds.RADIANCE_WAVE.get(),
                        SoundSource.BLOCKS,
                        0.45F,
                        0.9F + level.f_46441_.m_188501_() * 0.3F
                );
            }
        }
    }

    /**
     * Same clamping as deploy visuals. Absorb trails point at the plan's center, offset 0.5 on x
     * and z to a block's middle; a debris sound plays for every block and wind with chance 0.25.
     */
    private static void sendRetractVisuals(final ServerLevel level, final PlacementPlan plan, final int fromCursor, final int toCursor) {
        final int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        final int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        final double centerX = (plan.bounds().m_162395_() + plan.bounds().m_162399_()) / 2.0 + 0.5;
        final double centerY = (plan.bounds().m_162396_() + plan.bounds().m_162400_()) / 2.0;
        final double centerZ = (plan.bounds().m_162398_() + plan.bounds().m_162401_()) / 2.0 + 0.5;
        for (int i = from; i < to; i++) {
            final PlannedBlock block = plan.blocks().get(i);
            PrefabJobRuntime.sendNear(
                    level,
                    block.worldPos(),
                    new PacketBlockRetractAnimation(block.worldPos(), Block.m_49956_(block.state()), 8)
            );
            level.m_8767_(
                    (SimpleParticleType)ModParticles.SUMMON.get(),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.5,
                    block.worldPos().m_123343_() + 0.5,
                    3,
                    0.25,
                    0.25,
                    0.25,
                    0.04
            );
            level.m_8767_(
                    new AbsorbTrailParticleOption(new Vec3(centerX, centerY, centerZ), 6684876, 20),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.5,
                    block.worldPos().m_123343_() + 0.5,
                    0,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
            level.m_5594_(
                    null, block.worldPos(), (SoundEvent)ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS, 0.35F, 0.7F + level.f_46441_.m_188501_() * 0.15F
            );
            if (level.f_46441_.m_188501_() < 0.25F) {
                level.m_5594_(
                        null,
                        block.worldPos(),
                        (SoundEvent)ModSounds.WIND.get(),
                        SoundSource.BLOCKS,
                        0.25F,
                        1.3F + level.f_46441_.m_188501_() * 0.3F
                );
            }
        }
    }
    // Sends the packet to every client within 64 blocks of the given position in the level's dimension.
    private static void sendNear(ServerLevel level, BlockPos center, Object packet) {
        PacketDistributor.PacketTarget target = PacketDistributor.NEAR
                .with(() -> new PacketDistributor.TargetPoint(
                        center.m_123341_(),
                        center.m_123342_(),
                        center.m_123343_(),
                        64.0D,
                        level.m_46472_()));
        ModNetwork.INSTANCE.send(target, packet);
    }

    // Phases in which a job still has work left to run.
    private static boolean isRunnable(JobPhase phase) {
        // PREPARING, COMPLETED, FAILED and CONFLICTED are excluded; tick conflicts a RETRACT found
        // in PREPARING before this check.
        return phase == JobPhase.PREPARED
                || phase == JobPhase.QUARANTINING
                || phase == JobPhase.QUARANTINED
                || phase == JobPhase.APPLYING
                || phase == JobPhase.COMMITTING;
    }
}
