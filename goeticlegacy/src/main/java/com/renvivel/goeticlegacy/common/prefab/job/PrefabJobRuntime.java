/*
 * Runs all prefab construction work for one server and lets players and administrators control it.
 * A single instance is created by start and advanced by tick in a fixed order: pending
 * abandonments, construction admission, periodic stop retries and record retirement, encounter
 * cleanup, manifest deployments, manifest retractions, then legacy Jobs. Control calls such as
 * stop, pause, resume and abandon run only between ticks, because they check the server thread and
 * the advancing flag, and they write intents to the stop and pause stores so that start can replay
 * them after a restart. Region locks and quarantines fence an area while its work runs, fails or
 * is paused. Soul settlements, one-use blueprint receipts and item projections are reconciled
 * against player data before finished records are retired.
 */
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
import com.renvivel.goeticlegacy.common.personal.PersonalCourtDeploymentIds;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import java.util.Comparator;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import java.util.ArrayList;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.level.ChunkPos;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import java.util.Collections;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import java.util.LinkedHashSet;
import java.util.stream.Stream;
import net.minecraft.nbt.StringTag;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;
import java.nio.charset.StandardCharsets;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import java.io.UncheckedIOException;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabProcessRetirement;
import net.minecraft.nbt.NbtIo;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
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
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.registries.ModParticles;
import net.minecraft.sounds.SoundSource;
import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Final with a private constructor, so instances come only from start, which refuses to build a
 * second one while one is active. Nearly every mutable field is a plain collection with no
 * locking, so the code expects to be called from the server thread; the synchronized control
 * methods only serialise against each other.
 */
public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    /**
     * Written only under the class lock in start and stop, and read without a lock by active().
     * The volatile marker lets other threads see the assignment, and the assignment happens only
     * after recovery has finished.
     */
    private static volatile PrefabJobRuntime active;
    /**
     * Player persistent-data key holding a string list of operation ids whose one-use blueprint
     * has already been taken; consumeManifestOneUse and manifestDeploymentPaid read and write this
     * list.
     */
    private static final String MANIFEST_CONSUMPTION_RECEIPTS = "GoeticLegacyManifestBlueprintConsumptions";
    /**
     * Player persistent-data key holding compound entries of OperationId and Stack, so a consumed
     * one-use item can be handed back if its deployment is rolled back or refunded.
     */
    private static final String MANIFEST_CONSUMED_ITEMS = "GoeticLegacyManifestConsumedItems";
    /**
     * Player persistent-data key listing operation ids whose consumed one-use item was already
     * returned by refundConsumedOneUseOnce, which keeps a second refund from handing out another
     * copy.
     */
    private static final String MANIFEST_CONSUMPTION_REFUNDS = "GoeticLegacyManifestConsumptionRefunds";
    /**
     * Player persistent-data key listing retraction ids whose positive soul delta was already paid
     * out through the receipt path of reconcileManifestRetractionRefund.
     */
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
    /**
     * Throttle that is updated once per tickManifestOperations call from server timing and the
     * configured limits. It gives the block and time budget that all manifest deployments share on
     * that tick.
     */
    private final AdaptiveDeploymentBudget manifestBudget = new AdaptiveDeploymentBudget();
    /**
     * Sends the start, progress and end effects for manifest deployments, manifest retractions and
     * chunked capture/remove Jobs.
     */
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final BlueprintProjectionSettlementStore projectionSettlements;
    private final RetractQuarantineManager quarantines;
    /**
     * Ids of legacy Jobs whose completion side effects already ran in this process, so
     * reconcileCompletedJournal skips them. The set lives only in memory, so after a restart
     * completed Jobs are reconciled once more.
     */
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    /**
     * Legacy Jobs that were still unfinished when start ran. They show no visuals, and their
     * retraction batch covers the whole removal plan in one call.
     */
    private final Set<UUID> recoveredJobs = new HashSet<>();
    /**
     * Legacy Jobs whose visuals have been stopped, either once after recovery or because their
     * profile disables effects. The tick loop checks this set before starting or advancing
     * effects.
     */
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    /**
     * Stall watch per manifest retraction. Besides the stall warning, its lastProgressTick drives
     * the 1200-tick timeout for encounter-owned cleanup.
     */
    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress
            = new HashMap<>();
    /**
     * Cached total block count of each personal-court platform manifest, so the manifest is loaded
     * from blob storage only once to size that operation's per-tick budget.
     */
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    /**
     * Stop and abandonment intents that are not finished, keyed by task id. Insertion order is
     * kept, and a remove followed by a put moves an intent to the back, which makes the map act as
     * a retry queue.
     */
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    /**
     * Deployment ids whose stop was recorded with NoWorldWrites. Only these ABORTED operations may
     * have their soul settlement and one-use item refunded or be retired.
     */
    private final Set<UUID> refundableStops = new HashSet<>();
    /**
     * Ids the player or an administrator has isolated. Work loops skip them, and
     * hasActiveDeployment and hasOtherActiveJob do not count them against the actor's construction
     * slot.
     */
    private final Set<UUID> pausedOperations = new HashSet<>();
    /**
     * Pause tags for paused tasks, keyed by id. They keep the task's actor, blueprint, dimension
     * and bounds so the fence can be kept and resume can be checked without rebuilding the tag
     * from the journals.
     */
    private final Map<UUID, CompoundTag> suspensionIntents = new LinkedHashMap<>();
    /**
     * Last wait or failure text per task, shown by jobMenuStatus. An empty string means nothing is
     * waiting.
     */
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();
    /**
     * True while tick or prepareAtBoundary is running. Control methods refuse to run while it is
     * set, so they never change journals in the middle of a step.
     */
    private boolean advancing;

    /**
     * Snapshot of in-process counters. The lease figures add the deployment and retraction
     * runtimes together.
     */
    public record WorkCounters(long deploymentCalls, long retractionCalls, long legacyCalls,
                               long progressGraphReads, long leaseAcquisitions,
                               int activeLeases) {}

    public WorkCounters workCounters() {
        return new WorkCounters(this.deploymentCalls, this.retractionCalls, this.legacyCalls,
                this.progressGraphReads,
                this.manifestRuntime.leaseAcquisitions()
                        + this.manifestRetractionRuntime.leaseAcquisitions(),
                this.manifestRuntime.activeLeases()
                        + this.manifestRetractionRuntime.activeLeases());
    }

    /**
     * The four counters below only ever increase and are not saved, so they restart from zero with
     * each runtime.
     */
    private long deploymentCalls;
    private long retractionCalls;
    private long progressGraphReads;
    private long legacyCalls;
    /**
     * Last observed progress per runnable manifest deployment, filled every 20 ticks by
     * observeDeployments and read by deploymentProgress.
     */
    private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();

    /**
     * The fingerprint joins phase and progress sums, so any durable advance changes it;
     * lastProgress and lastWarning are System.nanoTime values.
     */
    private record DeploymentProgress(String fingerprint, long lastProgress,
                                      long lastWarning, long scanned,
                                      long scanTotal, long processed,
                                      int sealed, int tasks) {}

    /**
     * Work that must run on the server thread between prefab steps; prepareAtBoundary runs it with
     * the advancing flag held.
     */
    @FunctionalInterface
    public interface SynchronousPreparation<T> {
        T prepare() throws IOException;
    }

    /**
     * Builds a report tag from the last observation. An operation that has not been observed yet
     * gives an empty tag. IdleSeconds is the time since the fingerprint last changed, floored at
     * zero; for example, 95 000 000 000 ns since the last change reports 95.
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
        result.m_128356_("IdleSeconds", Math.max(0L,
                (System.nanoTime() - progress.lastProgress()) / 1_000_000_000L));
        return result;
    }

    /**
     * Polls every runnable deployment, sums its durable task cursors and baseline cursors, and
     * warns when nothing has changed for the configured stall limit. With a 30 s limit, the first
     * sighting records now as both progress and warning time; after 30 s without change it warns
     * and resets the warning time, so at most one warning per operation appears per 30 s.
     */
    private void observeDeployments() {
        long now = System.nanoTime();
        // The configured stall time is given in seconds and converted to nanoseconds to compare
        // with System.nanoTime differences.
        long limit = Config.read(com.renvivel.goeticlegacy.Config.PREFAB_CONFIG
                .deploymentStallWarningSeconds) * 1_000_000_000L;
        for (DeploymentOperationRecord operation : this.operations.runnable()) {
            try {
                // Each task-graph load is counted, so the WorkCounters report can show how often
                // this observation reads from disk.
                this.progressGraphReads++;
                java.util.List<ChunkTaskRecord> tasks
                        = this.manifestTasks.loadOperation(operation.operationId());
                // Baseline cursors count only while the operation is BASELINING; in other phases
                // the baseline part of the fingerprint stays at zero.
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
                // Any change in phase, scan cursor, apply cursor, finalize cursor or sealed count
                // gives a new string, and a new string counts as progress.
                String fingerprint = operation.phase() + "/" + scanned + "/" + processed
                        + "/" + finalized + "/" + sealed;
                DeploymentProgress old = this.deploymentProgress.get(operation.operationId());
                // The progress time carries over only when the fingerprint is unchanged; a new
                // fingerprint or a first sighting starts the idle time again at now.
                long changed = old != null && old.fingerprint().equals(fingerprint)
                        ? old.lastProgress() : now;
                long warned = old == null ? now : old.lastWarning();
                // Both gaps must reach the limit: the operation has been idle that long, and the
                // last warning is at least that old.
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

    /**
     * Consecutive failed advances per system platform operation. A successful tick removes the
     * entry, and the twentieth failure abandons the operation.
     */
    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    /**
     * Shared by observeLegacyWait and the capture progress watches, so a legacy Job and a chunked
     * capture keep one watch per Job id.
     */
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    /**
     * Rotation offset for deployments in the ordinary APPLYING priority band, so each of them goes
     * first in turn.
     */
    private int manifestRoundRobinCursor;
    /**
     * Rotation offset for runnable manifest retractions, so no single retraction always goes first
     * when the tick budget runs out.
     */
    private int retractionRoundRobinCursor;
    /**
     * Compiled placement plans and expected source states for legacy deploy Jobs. They are built
     * on first use and dropped when the Job ends, stops or is paused.
     */
    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
    private final PrefabJobVisualController visuals = new PrefabJobVisualController();

    /**
     * Creates each store under the world root and connects the runtimes. The encounter service,
     * the admission runtime and the deployment runtime's payment check all get this instance or
     * its methods, so nothing may call back into them before start has finished recovery.
     */
    private PrefabJobRuntime(MinecraftServer server) {
        this.server = server;
        // All durable prefab stores are placed under this normalized absolute path, and pause,
        // stop, clear and transaction stores are built from it on demand.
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
        // The capture engine reads and writes the same capture task, scope baseline, blob and
        // chunk task stores that the retraction runtime uses.
        this.captureEngine = new CurrentWorldRetractionEngine(this.captureTasks,
                this.scopeBaselines, this.blobs, new PieceNbtCache(2), this.manifestTasks);
        // manifestDeploymentPaid is passed as the payment check, so the deployment runtime can ask
        // whether an operation's soul settlement and one-use receipt are already in place.
        this.manifestRuntime = new ManifestDeploymentRuntime(this.operations, this.manifestTasks,
                this.blobs, 1, 1, 6, 4, this.manifestVisuals, this.scopeBaselines,
                new PermanentClearStore(this.worldRoot), this::manifestDeploymentPaid);
        this.manifestRetractions = ManifestRetractionStore.inWorld(this.worldRoot);
        // Retraction effects are sent only when the retraction's execution profile enables them.
        // Encounter-owned layers are passed through the OwnedRetraction adapter below.
        this.manifestRetractionRuntime = new ManifestRetractionRuntime(this.manifestRetractions,
                this.operations, this.manifestTasks, this.blobs,
                new PieceNbtCache(2), (level, operation, retraction, blocks) -> {
                    if (retraction.executionProfile().effectsEnabled()) {
                        this.manifestVisuals.retracted(level, operation, retraction, blocks);
                    }
                }, this.scopeBaselines, this.captureTasks, this.retractionResults,
                new ManifestRetractionRuntime.OwnedRetraction() {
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
     * Builds the runtime and replays every saved intent before publishing it. The steps are:
     * recover journals, rebuild stops and abandonments, restore pauses, re-fence version-1
     * failures, mark unfinished legacy Jobs as recovered, exclude stopped work, relock encounter
     * cleanup, then install the encounter hooks. Any IOException leaves active null, so no
     * half-recovered runtime can be used.
     */
    public static synchronized Started start(MinecraftServer server) throws IOException {
        Objects.requireNonNull(server, "server");
        if (active != null) throw new IllegalStateException("PrefabJobRuntime is already active");
        PrefabJobRuntime runtime = new PrefabJobRuntime(server);
        // The coordinator recovers legacy Jobs first; its report is returned to the caller inside
        // Started.
        PrefabJobCoordinator.RecoveryReport report = runtime.coordinator.recover();
        runtime.operations.recover();
        ConstructionCarrierService.recoverKnown(runtime, server.m_129783_());
        // Every incomplete stop goes back into the pending queue, and an abandonment also gets its
        // lock and quarantine again through retainAbandonment, which checks the intent against the
        // journals.
        for (CompoundTag stop : new DeploymentStopStore(runtime.worldRoot).all()) {
            if (!stop.m_128471_("Complete")) {
                runtime.pendingStops.put(stop.m_128342_("Operation"), stop);
                if (isAbandonment(stop)) runtime.retainAbandonment(stop);
            }
            // Only deployment stops recorded without world writes become refundable. An intent
            // with no TargetKind counts as a deployment, the same default that finishStopIntent
            // uses.
            if (stop.m_128471_("NoWorldWrites") && (!stop.m_128441_("TargetKind")
                    || "DEPLOYMENT".equals(stop.m_128461_("TargetKind"))))
                runtime.refundableStops.add(stop.m_128342_("Operation"));
        }
        // Only pause records still marked Paused are restored; records saved with Paused false by
        // a resume or a finished abandonment are ignored.
        for (CompoundTag pause : new DeploymentPauseStore(runtime.worldRoot).all())
            if (pause.m_128471_("Paused")) runtime.restoreSuspension(pause);
        java.util.List<ManifestRetractionRecord> recoveredRetractions = runtime.manifestRetractions.all();
        // A version-1 deployment that FAILED keeps its region locked and quarantined until the
        // player abandons it, so no other work can build over partial content.
        for (DeploymentOperationRecord operation : runtime.operations.all()) {
            if (operation.lifecycleContractVersion() != 1
                    || operation.phase() != DeploymentOperationPhase.FAILED) continue;
            BoundingBox bounds = StructureBounds.transformed(operation.transform());
            runtime.coordinator.locks().retain(operation.operationId(), operation.blueprintId(),
                    operation.dimension(), bounds);
            runtime.quarantines.retain(operation.operationId(), operation.dimension(), bounds);
        }
        // The same fence applies to version-1 retractions that FAILED or CONFLICTED, using the
        // bounds of the deployment they were removing.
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
        // The counts below are only for the recovery log line and do not change any state.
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
        // Any unfinished legacy Job found on disk is marked as recovered, and its visuals are
        // stopped so no effect is left running from before the restart.
        for (PrefabJobRecord job : runtime.coordinator.all()) {
            if (isRunnable(job.phase()) && job.phase() != JobPhase.COMPLETED)
                runtime.recoveredJobs.add(job.jobId());
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, job.dimension()));
            if (level != null) runtime.visuals.stop(level, job);
        }
        // Stopped tasks are taken out of the runnable sets until their stop intent finishes.
        for (UUID stopped : runtime.pendingStops.keySet()) runtime.excludeFromWork(stopped, true);
        runtime.encounters.recover();
        // Unfinished encounter-owned cleanup must hold its region lock again before
        // tickManifestRetractions will advance it.
        for (ManifestRetractionRecord retraction : recoveredRetractions) {
            if (!retraction.phase().terminal()
                    && retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
                runtime.ensureEncounterRetractionLock(retraction);
        }
        SageTowerEncounter.install(server, runtime);
        com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms
                .preload(runtime, server);
        // The runtime becomes visible through active() only after every recovery step above has
        // succeeded.
        active = runtime;
        return new Started(runtime, report);
    }

    /**
     * Does nothing when another server's runtime is active. Encounter cleanup is drained first and
     * its failure is only logged, so the services, caches and leases below are always closed and
     * active is cleared.
     */
    public static synchronized void stop(MinecraftServer server) {
        if (active != null && active.server == server) {
            try {
                active.encounters.drainOwnedCleanup();
            } catch (RuntimeException | Error exception) {
                LOGGER.error("Encounter cleanup drain failed during stop; closing prefab services", exception);
            }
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
     * Runs earlier in shutdown than stop. It stops platform preloads and drains encounter cleanup
     * while the world can still be saved; a failure leaves the owner data in place.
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

    /**
     * Fingerprint mixes phase, task index and cursor. The two time fields are System.nanoTime
     * values, lastProgressTick is the server tick of the last change, and waitReason is the last
     * reason logged.
     */
    private record ManifestRetractionProgressWatch(long fingerprint,
                                                   long lastProgressNanos,
                                                   long lastWarningNanos,
                                                   long lastProgressTick,
                                                   String waitReason) {
        /**
         * Starts a watch with no wait reason; used when a retraction is first seen or its
         * fingerprint changes.
         */
        ManifestRetractionProgressWatch(long fingerprint,
                                        long lastProgressNanos,
                                        long lastWarningNanos,
                                        long lastProgressTick) {
            this(fingerprint, lastProgressNanos, lastWarningNanos, lastProgressTick, "");
        }
    }

    /**
     * The same stall watch for legacy Jobs and chunked capture Jobs, without the tick field.
     */
    private record CaptureProgressWatch(long fingerprint, long lastProgressNanos,
                                        long lastWarningNanos, String waitReason) {
        CaptureProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos) {
            this(fingerprint, lastProgressNanos, lastWarningNanos, "");
        }
    }

    /**
     * The expected source states are copied into an unmodifiable list, so a cached context cannot
     * change after it is built.
     */
    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        private DeployExecutionContext {
            expectedSources = List.copyOf(expectedSources);
        }
    }

    public record Started(PrefabJobRuntime runtime, PrefabJobCoordinator.RecoveryReport report) {}

	/**
	 * Counts for one player search: blueprint items seen, items with the wanted id, and items with
	 * no id.
	 */
	private record ProjectionScan(int totalBlueprints, int matching, int withoutId) {
	}

	/**
	 * Aborts an encounter deployment on behalf of the encounter system. The stored journal record
	 * must still equal the authorized snapshot, so a changed operation is refused. The operation
	 * is aborted if it is still running, its lease is suspended, and a system blueprint tied to it
	 * is marked broken. A rejected compare-and-set throws.
	 */
	public void stopEncounterDeployment(DeploymentOperationRecord authorized)throws IOException{
		if(!server.m_18695_()||!EncounterPrefabService.isEncounterOperation(authorized))throw new IllegalArgumentException("Not an encounter deployment");
		DeploymentOperationRecord current=operations.getByKey(authorized.operationKey());
		if(current==null||!current.equals(authorized))throw new IOException("Encounter operation changed");
		if(!current.phase().terminal())operations.updatePhase(current.operationId(),DeploymentOperationPhase.ABORTED);
		manifestRuntime.suspend(current.operationId());
		ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,current.dimension()));
		if(level==null)return;
		BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(level);
		BlueprintRecord blueprint=registry.get(current.blueprintId());
		// The blueprint is marked broken only when it is a SYSTEM blueprint owned by the
		// operation's actor, and the operation is either its active operation or already produced
		// its current deployment with the same transform.
		if(blueprint!=null&&current.actorId().equals(blueprint.ownerId())&&blueprint.traits().origin()==BlueprintOrigin.SYSTEM&&(current.operationId().equals(blueprint.activeOperationId())||(blueprint.lifecycle()==BlueprintLifecycle.DEPLOYED&&blueprint.deployment()!=null&&blueprint.deployment().transform().equals(current.transform())))&&!registry.compareAndSet(blueprint.revision(),blueprint.markBroken()))throw new IOException("Encounter stop CAS rejected");
	}

	public StructureBlobStore blobs(){return blobs;}
	public ConstructionAdmissionRuntime constructionAdmission(){return constructionAdmission;}
	public PrefabJobCoordinator coordinator(){return coordinator;}
	public SoulSettlementLedger settlementLedger(){return settlementLedger;}
	public RetractionSoulCosts retractionSoulCosts(){return retractionSoulCosts;}
	/**
	 * Gives the soul cost for a retraction and returns the same settlement for the same
	 * idempotency id. A legacy Job or manifest retraction already stored under that id supplies
	 * its settlement, after checking that the player and blueprint match. Only a new id passes the
	 * start policy and gets a new quote.
	 */
	public SoulSettlement quoteRetraction(ServerPlayer player,BlueprintRecord blueprint,UUID idempotency)throws IOException{
		PrefabJobRecord legacy=coordinator.get(idempotency);
		ManifestRetractionRecord manifest=manifestRetractions.load(idempotency);
		SoulSettlement existing=legacy!=null?legacy.soulSettlement():manifest!=null?manifest.settlement():null;
		if(existing!=null){
			// A stored settlement is also validated against the cost store when
			// RetractionSoulCosts applies to it, so a replayed request cannot come back with
			// changed numbers.
			UUID actor=legacy!=null?legacy.actorId():manifest.actorId();UUID blueprintId=legacy!=null?legacy.blueprintId():manifest.blueprintId();if(!player.m_20148_().equals(actor)||!blueprint.blueprintId().equals(blueprintId))throw new IOException("retraction quote identity collision");if(RetractionSoulCosts.applies(idempotency,existing))retractionSoulCosts.validate(idempotency,actor,blueprintId,existing);return existing;}
		// The last argument is true when the ledger has no intent yet for the settlement id
		// derived from this request.
		PrefabServerPolicy.requireRetractionStart(player,blueprint.deployment());return retractionSoulCosts.quote(player,blueprint,idempotency,!settlementLedger.hasIntent(RetractionSoulCosts.settlementId(idempotency)));}
	public DeploymentOperationStore operations(){return operations;}
	public List<ChunkTaskRecord> durableDeploymentTasks(UUID operationId)throws IOException{
		return manifestTasks.loadOperation(operationId);
	}
	/**
	 * Rebuilds a DEPLOYED personal-court platform blueprint from a completed operation whose
	 * registry entry is missing or still READY. It returns false when there is nothing to restore,
	 * and throws when the completed journal or the registry disagree in a way it cannot repair.
	 */
	public boolean reconcileCompletedPersonalCourtPlatform(ServerLevel level,UUID player,int target)throws IOException{
		UUID blueprintId=PersonalCourtDeploymentIds.platformBlueprint(player,target);BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(level);BlueprintRecord current=registry.get(blueprintId);
		// Operation keys of platform operations have the form
		// personal_court/<player>/platform_l<target>/revision_<n>, which is what this prefix
		// matches.
		if(current!=null&&current.lifecycle()==BlueprintLifecycle.DEPLOYED)return false;String prefix="personal_court/"+player+"/platform_l"+target+"/revision_";
		// Among this player's system platform operations for the same blueprint and dimension,
		// only those whose key ends with their own expected revision count, and the one with the
		// highest expected revision wins.
		DeploymentOperationRecord operation=operations.all().stream().filter(candidate->isSystemPlatformOperation(candidate)&&candidate.actorId().equals(player)&&candidate.blueprintId().equals(blueprintId)&&candidate.dimension().equals(level.m_46472_()
				.m_135782_())&&candidate.operationKey().equals(prefix+candidate.expectedBlueprintRevision())).max(Comparator.comparingLong(DeploymentOperationRecord::expectedBlueprintRevision)).orElse(null);
		if(operation==null||operation.phase()!=DeploymentOperationPhase.COMPLETED&&operation.phase()!=DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)return false;
		// An existing READY blueprint must be at the operation's expected revision, owned by the
		// player and hold the same manifest; otherwise this path does not touch it.
		if(current!=null&&(current.lifecycle()!=BlueprintLifecycle.READY||current.revision()!=operation.expectedBlueprintRevision()||!player.equals(current.ownerId())||!current.structure().equals(operation.manifest())))return false;
		// A platform with no tasks and no pieces is accepted as provably empty. Any other platform
		// needs every durable chunk task sealed in order before the blueprint is restored.
		List<ChunkTaskRecord> tasks=manifestTasks.loadOperation(operation.operationId());StructureManifest manifest=new StructureBundleImporter(blobs).load(operation.manifest());boolean provablyEmpty=operation.taskCount()==0&&tasks.isEmpty()&&manifest.pieces().isEmpty();if(!provablyEmpty&&!completedPlatformTasksSealed(operation,tasks))throw new IOException("Completed platform journal has incomplete chunk tasks: "+operation.operationId());
		DeploymentRecord deployment=new DeploymentRecord(operation.dimension(),operation.transform(),StructureBounds.transformed(operation.transform()));
		// A missing blueprint is created as DEPLOYED with system traits at revision
		// expectedBlueprintRevision plus 2; an existing READY one gets the deployment through
		// compare-and-set.
		if(current==null){BlueprintRecord recovered=new BlueprintRecord(blueprintId,BlueprintLifecycle.DEPLOYED,operation.manifest(),"Personal Court Platform L"+target,player,deployment,operation.expectedBlueprintRevision()+2L,null,BlueprintTraits.system());if(!registry.create(recovered))throw new IOException("Platform blueprint changed during recovery");}
		else if(!registry.compareAndSet(current.revision(),current.withDeployment(deployment)))throw new IOException("Platform blueprint changed during recovery");
		// Runs the same item and saved-data sync as a normal commit, so carried blueprint items
		// show the restored placement.
		reconcileManifestDeployment(level,operation);
		LOGGER.warn("[PersonalCourt] restored platform L{} blueprint {} from completed operation {}",target,blueprintId,operation.operationId());
		return true;
	}

	/**
	 * True only when the operation expects at least one task, exactly that many are stored, and
	 * task i has index i, belongs to this operation and is SEALED. For example, with taskCount 3,
	 * tasks 0, 1 and 2 all SEALED pass, while a missing or unsealed task 2 fails. Zero tasks
	 * always give false, which the caller handles through its separate empty-platform test.
	 */
	static boolean completedPlatformTasksSealed(DeploymentOperationRecord operation,List<ChunkTaskRecord> tasks){
		if(operation.taskCount()<=0||tasks.size()!=operation.taskCount())return false;for(int index=0;index<tasks.size();index++){ChunkTaskRecord task=tasks.get(index);if(task.taskIndex()!=index||!task.operationId().equals(operation.operationId())||task.phase()!=ChunkTaskPhase.SEALED)return false;}
		return true;
	}
	/**
	 * A new preparer is built on each call over the shared stores, so it keeps no state between
	 * uses.
	 */
	public ManifestDeploymentPreparer manifestPreparer(){
		return new ManifestDeploymentPreparer(operations,manifestTasks,blobs,scopeBaselines,new PermanentClearStore(worldRoot));
	}

	/**
	 * Paid means the ledger shows the soul settlement APPLIED and, for a one-use operation, the
	 * online actor holds a consumption receipt for this operation id. An offline actor makes a
	 * one-use operation count as unpaid.
	 */
	private boolean manifestDeploymentPaid(DeploymentOperationRecord operation)throws IOException{if(settlementLedger.state(operation)!=SoulSettlementState.APPLIED)return false;if(!operation.consumeOneUse())return true;ServerPlayer user=server.m_6846_().m_11259_(operation.actorId());if(user==null)return false;ListTag consumed=user.getPersistentData().m_128437_("GoeticLegacyManifestBlueprintConsumptions",8);String id=operation.operationId().toString();for(int index=0;index<consumed.size();index++)if(id.equals(consumed.m_128778_(index)))return true;return false;}

	/**
	 * Applies only to full-box-protected operations that are awaiting site admission or LOCKING.
	 * Such an operation needs fresh placement permission unless its soul charge is already
	 * applied, or it is one-use and fully paid. For example, an operation with zero delta that is
	 * not one-use always needs permission, while a one-use operation with the receipt present does
	 * not.
	 */
	public boolean requiresNewPlacementPermission(DeploymentOperationRecord operation)throws IOException{
		if(!operation.blockPlacementPolicy().requiresFullBoxProtection()||!operation.awaitingSiteAdmission()&&operation.phase()!=DeploymentOperationPhase.LOCKING)return false;if(operation.soulSettlement().delta()!=0){ServerPlayer user=server.m_6846_().m_11259_(operation.actorId());if(settlementLedger.state(operation)==SoulSettlementState.APPLIED||(user!=null&&settlementLedger.isApplied(operation,user)))return false;}return!operation.consumeOneUse()||!manifestDeploymentPaid(operation);
	}

	/**
	 * Version-1 operations have no rollback at all. A clear-then-build operation may roll back
	 * only when none of its permanent-clear tasks holds a pendingEnd other than -1, that is, no
	 * clear write is still unconfirmed.
	 */
	public void requireSafeClearRollback(DeploymentOperationRecord operation)throws IOException{
		if(operation.lifecycleContractVersion()==1)throw new IOException("This operation uses Pause or Permanent abandonment; legacy rollback is unavailable");if(operation.blockPlacementPolicy()!=BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD)return;PermanentClearStore.State clearing=new PermanentClearStore(worldRoot).load(operation);if(clearing.tasks().stream().anyMatch(task->task.pendingEnd()!=-1))throw new IOException("Uncertain permanent clearing requires reconciliation before rollback");
	}

	public int activeManifestLeases(){return manifestRuntime.activeLeases();}
	public int decodedManifestPieces(){return manifestRuntime.decodedPieces();}
	public List<ManifestRetractionRecord> manifestRetractions()throws IOException{return manifestRetractions.all();}

	/**
	 * Refuses a rename while any step runs or any lock, retraction or deployment still refers to
	 * the blueprint, since those records keep the blueprint's identity.
	 */
	public void requireBlueprintRenameAvailable(BlueprintRecord blueprint)throws IOException{
		UUID id=blueprint.blueprintId();if(advancing||blueprint.activeOperationId()!=null||coordinator.locks().all().stream().anyMatch(lock->lock.blueprintId().equals(id))||manifestRetractions.active().stream().anyMatch(op->op.blueprintId().equals(id))||operations.active().stream().anyMatch(op->op.blueprintId().equals(id)))throw new IOException("Finish or abandon this building's current operation before renaming it");
	}

	public void installRetractQuarantine(PrefabJobRecord cleanup,PlacementPlan plan){quarantines.install(cleanup,plan);}

	/**
	 * Same check as hasActiveDeployment with a player request.
	 */
	public boolean hasActiveJob(UUID blueprintId,UUID actorId){return hasActiveDeployment(blueprintId,actorId,false);}

	public boolean hasActiveDeployment(UUID blueprintId,UUID actorId){return hasActiveDeployment(blueprintId,actorId,false);}

	/**
	 * Conservative slot check: true when anything still holds the blueprint or, for ordinary
	 * requests, the actor's slot. It counts pause intents, unfinished stops, running legacy Jobs,
	 * completed legacy Jobs whose settlement is not durably applied, running operations, failed
	 * operations whose charge is not refunded, and active retractions. Any read failure counts as
	 * active. systemPlatformRequest ignores matches on the actor, and paused tasks never count
	 * against the actor.
	 */
	public boolean hasActiveDeployment(UUID blueprintId,UUID actorId,boolean systemPlatformRequest){
		for(CompoundTag pending:suspensionIntents.values())if(pending.m_128342_("Blueprint").equals(blueprintId))return true;for(CompoundTag pending:pendingStops.values())try{UUID id=pending.m_128342_("Operation");DeploymentOperationRecord oldOperation=operations.getById(id);ManifestRetractionRecord retraction=manifestRetractions.getById(id);PrefabJobRecord legacy=coordinator.get(id);UUID target=oldOperation!=null?oldOperation.blueprintId():retraction!=null?retraction.blueprintId():legacy!=null?legacy.blueprintId():null;if(blueprintId.equals(target))return true;}catch(IOException failure){return true;}for(PrefabJobRecord job:coordinator.all()){
			boolean sameBlueprint=job.blueprintId().equals(blueprintId);
			if(!legacyTerminal(job)&&(sameBlueprint||(!systemPlatformRequest&&job.actorId().equals(actorId)&&!pausedOperations.contains(job.jobId()))))return true;
			if(sameBlueprint&&requiresDurableSettlement(job))try{if(!settlementLedger.isDurablyApplied(job))return true;}catch(IOException failure){return true;}
		}
		for(DeploymentOperationRecord operation:operations.all()){
			boolean sameBlueprint=operation.blueprintId().equals(blueprintId);
			boolean sameActor=operation.actorId().equals(actorId)&&!systemPlatformRequest&&!isSystemPlatformOperation(operation)&&!pausedOperations.contains(operation.operationId());
			if(!operation.phase().terminal()&&(sameBlueprint||sameActor))return true;
			if(sameBlueprint&&operation.phase()==DeploymentOperationPhase.FAILED&&operation.soulSettlement().delta()!=0)try{if(settlementLedger.state(operation)!=SoulSettlementState.REFUNDED)return true;}catch(IOException failure){return true;}
		}
		try{for(ManifestRetractionRecord operation:manifestRetractions.active())if(operation.blueprintId().equals(blueprintId)||(!systemPlatformRequest&&operation.actorId().equals(actorId)&&!pausedOperations.contains(operation.retractionId())))return true;}catch(IOException failure){return true;}return false;
	}

	/**
	 * System platform work is recognised by its personal_court_expansion visual theme together
	 * with a personal_court/ operation key.
	 */
	public static boolean isSystemPlatformOperation(DeploymentOperationRecord operation){return"personal_court_expansion".equals(operation.visualTheme())&&operation.operationKey().startsWith("personal_court/");}

	public boolean hasActiveJob(UUID actorId){return hasOtherActiveJob(actorId,null);}

	/**
	 * True when the actor has another running ordinary task. The excluded id, paused tasks, system
	 * platform operations, operations that are ROLLING_BACK and encounter-owned retractions are
	 * not counted. A failed retraction read counts as busy.
	 */
	public boolean hasOtherActiveJob(UUID actorId,@Nullable UUID excluded){
		for(PrefabJobRecord job:coordinator.all())if(!job.jobId().equals(excluded)&&job.actorId().equals(actorId)&&!legacyTerminal(job)&&!pausedOperations.contains(job.jobId()))return true;for(DeploymentOperationRecord job:operations.active())if(!job.operationId().equals(excluded)&&job.actorId().equals(actorId)&&!isSystemPlatformOperation(job)&&!pausedOperations.contains(job.operationId())&&job.phase()!=DeploymentOperationPhase.ROLLING_BACK)return true;try{for(ManifestRetractionRecord job:manifestRetractions.active())if(!job.retractionId().equals(excluded)&&job.actorId().equals(actorId)&&job.mode()!=ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN&&!pausedOperations.contains(job.retractionId()))return true;}catch(IOException failure){return true;}return false;
	}

	private static boolean legacyTerminal(PrefabJobRecord job){
		return job.phase()==JobPhase.COMPLETED||job.phase()==JobPhase.FAILED||job.phase()==JobPhase.CONFLICTED;
	}

	/**
	 * A completed legacy Job with a non-zero soul delta still blocks its blueprint until the
	 * ledger shows the settlement as durable.
	 */
	static boolean requiresDurableSettlement(PrefabJobRecord job){return job.phase()==JobPhase.COMPLETED&&job.soulSettlement().delta()!=0;}

	/**
	 * Re-stamps the player's carried blueprint copies from the authoritative registry and settles
	 * the pending projections that were repaired.
	 */
	public void syncPlayerBlueprints(ServerPlayer player){
		// The registry comes from the player's current level, so carried blueprints are repaired
		// against that level's authority records.
		BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(player.m_284548_());
		List<BlueprintProjectionSettlement> pending=pendingProjections(player.m_20148_());
		// This pass only logs pending projections that no carried item can receive; the repair
		// itself is done by the carrier loop below.
		for(BlueprintProjectionSettlement projection:pending){
			ProjectionScan scan=scanPlayerBlueprints(player,projection.blueprintId());
			if(scan.matching()==0){
				LOGGER.warn("[PrefabBlueprintSync] Pending projection cannot be applied on player sync: player={} (uuid={}), blueprintId={}, jobId={}, blueprintCarriers={}, carriersWithoutId={}. The authoritative record may exist, but no carried blueprint has the UUID needed to correlate it.",
						player.m_7755_().getString(),player.m_20148_(),projection.blueprintId(),projection.jobId(),scan.totalBlueprints(),scan.withoutId());
			}
		}
		java.util.Set<UUID> repaired=new java.util.HashSet<>();
		// Every main inventory stack and the offhand is repaired whether or not a projection is
		// pending, and the returned ids collect every blueprint that was projected again.
		for(ItemStack stack:player.m_150109_().f_35974_)repaired.addAll(repairCarrier(player.m_284548_(),stack,registry));
		repaired.addAll(repairCarrier(player.m_284548_(),player.m_21206_(),registry));
		player.f_36095_.m_38946_();
		// Only projections whose blueprint id was repaired are marked applied; the others stay
		// pending until a later sync finds their item.
		settleRepairedProjections(player.m_20148_(),repaired);
		// Any one-use item whose blueprint is already DEPLOYED in the registry is used up during
		// the same sync.
		consumeCommittedOneUseBlueprints(player,registry);
		LOGGER.debug("[PrefabBlueprintSync] Player projection sync finished: player={} (uuid={}), pendingBefore={}, repaired={}",
				player.m_7755_().getString(),player.m_20148_(),pending.size(),repaired);
	}

    /**
     * Lighter than syncPlayerBlueprints: returns at once when nothing is pending for the player,
     * and only repairs carriers that hold a pending blueprint id.
     */
    public void settlePendingBlueprintProjections(ServerPlayer player) {
        List<BlueprintProjectionSettlement> pending = pendingProjections(player.m_20148_());
        if (pending.isEmpty()) {
            return;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        Set<UUID> repaired = new HashSet<>();
        for (BlueprintProjectionSettlement settlement : pending) {
            UUID targetId = settlement.blueprintId();
            for (ItemStack carrier : player.m_150109_().f_35974_) {
                if (carrierContainsBlueprint(carrier, targetId)) {
                    repaired.addAll(repairCarrier(player.m_284548_(), carrier, registry));
                }
            }
            ItemStack offhand = player.m_21206_();
            if (carrierContainsBlueprint(offhand, targetId)) {
                repaired.addAll(repairCarrier(player.m_284548_(), offhand, registry));
            }
        }
        // Inventory changes are pushed only when something was repaired.
        if (!repaired.isEmpty()) {
            player.f_36095_.m_38946_();
        }
        settleRepairedProjections(player.m_20148_(), repaired);
    }

    /**
     * Without a player, settleRepairedProjections looks up each repaired id directly instead of
     * scanning one actor's pending list.
     */
    public Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier) {
        Set<UUID> repaired = repairCarrier(level, carrier, BlueprintRegistrySavedData.get(level));
        if (!repaired.isEmpty()) {
            settleRepairedProjections(null, repaired);
        }
        return repaired;
    }

    /**
     * Runs the preparation only on the server thread and outside a tick or another preparation.
     * Otherwise it throws, so control code cannot interleave with a step.
     */
    public <T> T prepareAtBoundary(SynchronousPreparation<T> preparation) throws IOException {
        if (server.m_18695_() && !advancing) {
            advancing = true;
            try {
                return preparation.prepare();
            } finally {
                advancing = false;
            }
        }
        throw new IOException("A prefab step is already in progress");
    }

    /**
     * Rejects a zero or negative budget and a reentrant call. advancing is cleared in finally, so
     * an exception from a step never leaves the runtime blocked.
     */
    public void tick(int maxBlocksPerJob) {
        if (maxBlocksPerJob <= 0) {
            throw new IllegalArgumentException("maxBlocksPerJob must be positive");
        }
        if (advancing) {
            throw new IllegalStateException("Prefab advancement is already in progress");
        }
        advancing = true;
        try {
            advanceJobs(maxBlocksPerJob);
        } finally {
            advancing = false;
        }
    }

    /**
     * One pass over every job family in a fixed order. Each family's failures are handled inside
     * its own step, so one broken task does not stop the others.
     */
    private void advanceJobs(int maxBlocksPerJob) {
        // At most one abandonment per tick; unfinished intents move to the back of the queue.
        for (CompoundTag intent : List.copyOf(pendingStops.values()).stream()
                .filter(PrefabJobRuntime::isAbandonment).limit(1).toList()) {
            try {
                // finishAbandonment sets Complete only after the residual area is cleared, the
                // placement is published and the world save succeeds. A partly done intent simply
                // keeps its saved cursor.
                finishAbandonment(intent);
                if (intent.m_128471_("Complete")) {
                    pendingStops.remove(intent.m_128342_("Operation"));
                    excludeFromWork(intent.m_128342_("Operation"), false);
                } else {
                    pendingStops.remove(intent.m_128342_("Operation"));
                    pendingStops.put(intent.m_128342_("Operation"), intent);
                }
            } catch (IOException | RuntimeException failure) {
                jobWaitReasons.put(intent.m_128342_("Operation"),
                        "Abandonment waiting: " + failure.getMessage());
                pendingStops.remove(intent.m_128342_("Operation"));
                pendingStops.put(intent.m_128342_("Operation"), intent);
            }
        }
        // Construction admission gets at most 4096 blocks and about 2 ms of wall time each tick,
        // whatever the caller's budget.
        constructionAdmission.tick(Math.min(maxBlocksPerJob, 4096), System.nanoTime() + 2_000_000L);
        visuals.tick(server);
        // Observation and retirement run every 20 ticks; stop retries run only on every 1200th
        // tick.
        if (server.m_129921_() % 20 == 0) {
            observeDeployments();
            // Ordinary stop intents are retried once a minute, a bounded number at a time.
            for (CompoundTag intent : server.m_129921_() % 1_200 == 0 ? List.copyOf(pendingStops.values()).stream().limit(16).toList() : List.<CompoundTag>of()) {
                // Abandonments are handled by the dedicated step above, and a paused task's stop
                // waits until the pause is resolved.
                if (isAbandonment(intent) || pausedOperations.contains(intent.m_128342_("Operation"))) {
                    continue;
                }
                try {
                    finishStopIntent(intent);
                    pendingStops.remove(intent.m_128342_("Operation"));
                    excludeFromWork(intent.m_128342_("Operation"), false);
                } catch (IOException failure) {
                    pendingStops.remove(intent.m_128342_("Operation"));
                    pendingStops.put(intent.m_128342_("Operation"), intent);
                    if (server.m_129921_() % 1_200 == 0) {
                        LOGGER.error("Stopped operation {} is paused pending settlement", intent.m_128342_("Operation"), failure);
                    }
                }
            }
        }
        if (server.m_129921_() % 20 == 0) {
            // Retirement removes finished version-1 records only after settlements and player data
            // are confirmed on disk.
            retireProcessRecords();
        }
        // Encounter cleanup spends from the same per-job budget first, and deployments get the
        // rest; for example, with 512 blocks and 200 used by cleanup, deployments get 312.
        int encounterCleanup = encounters.tick(maxBlocksPerJob);
        arcaneTowers.tick();
        tickManifestOperations(Math.max(0, maxBlocksPerJob - encounterCleanup));
        // Retractions use the full caller budget, clamped inside tickManifestRetractions.
        tickManifestRetractions(maxBlocksPerJob);
        // Legacy Jobs come last and are skipped while paused or while a stop intent owns them.
        for (PrefabJobRecord job : coordinator.scheduled()) {
            if (pausedOperations.contains(job.jobId()) || pendingStops.containsKey(job.jobId())) {
                continue;
            }
            // Terminal Jobs give up their quarantine and wait text on every pass; the branches
            // below do the rest of their cleanup.
            if (legacyTerminal(job)) {
                quarantines.release(job.jobId());
                jobWaitReasons.remove(job.jobId());
            }
            if (job.phase() == JobPhase.COMPLETED) {
                if (job.type() == JobType.CAPTURE_REMOVE) captureEngine.releaseReadContext(job.jobId());
                captureProgress.remove(job.jobId());
                deployContexts.remove(job.jobId());
                reconcileCompletedJournal(job);
                continue;
            }
            // Failed and conflicted Jobs drop their caches and, for capture/remove, end their
            // effects and release the capture graph. A non-zero settlement is refunded on each
            // pass while the actor is online, and a refund failure is only logged.
            if (job.phase() == JobPhase.FAILED || job.phase() == JobPhase.CONFLICTED) {
                captureProgress.remove(job.jobId());
                deployContexts.remove(job.jobId());
                if (job.type() == JobType.CAPTURE_REMOVE) {
                    ServerLevel terminalLevel = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
                    if (terminalLevel != null) {
                        manifestVisuals.end(terminalLevel, job.jobId(), job.bounds().m_162394_(), job.phase() == JobPhase.FAILED ? PacketPrefabVisualEnd.Result.FAILED : PacketPrefabVisualEnd.Result.CONFLICTED);
                    }
                    captureTasks.releaseOperation(job.jobId());
                    captureEngine.releaseReadContext(job.jobId());
                }
                if (job.soulSettlement().delta() != 0) {
                    ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
                    if (actor != null) {
                        try {
                            settlementLedger.refund(job, actor);
                        } catch (IOException failure) {
                            LOGGER.error("Could not refund terminal prefab Job {}", job.jobId(), failure);
                        }
                    }
                }
                continue;
            }
            // A retraction still in PREPARING at this point means a synchronous container freeze
            // was interrupted, so it is conflicted and left for reconciliation instead of being
            // resumed.
            if (job.type() == JobType.RETRACT && job.phase() == JobPhase.PREPARING) {
                conflict(job, "Interrupted synchronous container freeze; retain snapshot and reconcile world");
                continue;
            }
            // Only DEPLOY, RETRACT and CAPTURE_REMOVE Jobs in a runnable phase are advanced here.
            if ((job.type() != JobType.DEPLOY && job.type() != JobType.RETRACT && job.type() != JobType.CAPTURE_REMOVE) || !isRunnable(job.phase())) {
                continue;
            }
            legacyCalls++;
            // Quarantine cleanup of removals runs every tick, ignoring the profile's interval.
            boolean fastRetractCleanup = (job.type() == JobType.RETRACT || job.type() == JobType.CAPTURE_REMOVE)
                    && (job.phase() == JobPhase.QUARANTINED
                    || job.phase() == JobPhase.APPLYING);
            if (!fastRetractCleanup && server.m_129921_() % job.executionProfile().processInterval() != 0) {
                continue;
            }
            // A missing dimension conflicts the Job instead of waiting for the dimension to
            // return.
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
            if (level == null) {
                conflict(job, "deployment dimension is unavailable");
                continue;
            }
            try {
                ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
                if (job.type() == JobType.RETRACT) {
                    // A retraction's settlement is checked against the cost store before any block
                    // is touched; a mismatch throws into the catch below, which conflicts the Job.
                    retractionSoulCosts.validate(job.jobId(), job.actorId(), job.blueprintId(), job.soulSettlement());
                }
                boolean effectsEnabled = job.executionProfile().effectsEnabled();
                // add returns true only the first time, so a recovered Job's effects are stopped
                // once and then stay suppressed.
                if (recoveredJobs.contains(job.jobId()) && suppressedVisualJobs.add(job.jobId())) {
                    visuals.stop(level, job);
                }
                // Costs are charged before any work; without an online actor, only a durable charge lets the job run.
                if ((job.type() == JobType.DEPLOY || job.type() == JobType.CAPTURE_REMOVE || job.type() == JobType.RETRACT)
                        && job.soulSettlement().delta() < 0) {
                    if (actor == null) {
                        if (!settlementLedger.isDurablyApplied(job)) continue;
                    } else if (settlementLedger.apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED) {
                        continue;
                    }
                }
                HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
                // A capture/remove Job without a result blob uses the chunked capture path; one
                // that has a result goes on to the removal branch below.
                if (job.type() == JobType.CAPTURE_REMOVE && job.result() == null) {
                    tickChunkCaptureRemove(level, job, maxBlocksPerJob);
                    continue;
                }
                final PlacementPlan plan;
                if (job.type() == JobType.DEPLOY) {
                    DeployExecutionContext context;
                    // The compiled plan is cached per Job. A source or snapshot that cannot be
                    // read marks the blueprint broken and conflicts the Job, because the
                    // deployment cannot be checked.
                    try {
                        context = deployContexts.get(job.jobId());
                        if (context == null) {
                            context = createDeployContext(level, job);
                            deployContexts.put(job.jobId(), context);
                        }
                    } catch (IOException | RuntimeException corruptSource) {
                        breakBlueprint(level, job, "deployment source is unavailable: " + corruptSource.getMessage());
                        continue;
                    }
                    plan = context.plan();
                    DeployJobRunner runner = new DeployJobRunner(coordinator,
                            BlueprintRegistrySavedData.get(level), plan,
                            context.expectedSources());
                    boolean recovered = recoveredJobs.contains(job.jobId());
                    // Effects start only for Jobs that were not recovered; a Job whose profile has
                    // effects off is suppressed once and any running effect is stopped.
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId())) {
                        if (effectsEnabled) {
                            visuals.ensureStarted(level, job, plan, true);
                        } else {
                            suppressedVisualJobs.add(job.jobId());
                            if (visuals.hasActive(job.jobId())) visuals.stop(level, job);
                        }
                    }
                    // The cursor before the tick marks where the new block effects begin, so only
                    // blocks placed on this tick are animated.
                    int visualStart = job.cursor();
                    DeployJobRunner.TickResult result = runner.tick(level, job, deployBatch(plan.blocks().size(), maxBlocksPerJob, job));
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId()) && effectsEnabled) {
                        sendDeployVisuals(level, plan, visualStart, result.job().cursor());
                        visuals.onProgress(level, result.job(), plan, visualStart, result.job().cursor(), true);
                    }
                    // On completion the blueprint and items are synced, the Job is marked
                    // reconciled so reconcileCompletedJournal skips it, and the cached context is
                    // dropped.
                    if (result.status() == DeployJobRunner.Status.COMPLETED) {
                        if (effectsEnabled) visuals.onCompleted(level, result.job(), true);
                        else if (visuals.hasActive(job.jobId())) visuals.stop(level, result.job());
                        syncCompletedDeploy(level, result.job());
                        reconciledTerminalJobs.add(job.jobId());
                        recoveredJobs.remove(job.jobId());
                        suppressedVisualJobs.remove(job.jobId());
                        deployContexts.remove(job.jobId());
                    }
                } else if (job.result() instanceof StructureRef.Blob capturedRef) {
                    CompoundTag captured = blobs.get(capturedRef);
                    if (captured == null) {
                        conflict(job, "captured retraction blob is missing");
                        continue;
                    }
                    // A retraction snapshot must carry removal protocol marker 1 as an int tag; a
                    // snapshot without it has no proof of a synchronous freeze and is conflicted.
                    if (job.type() == JobType.RETRACT
                            && (!captured.m_128425_("GoeticLegacyRemovalProtocol", 3)
                            || captured.m_128451_("GoeticLegacyRemovalProtocol") != 1)) {
                        conflict(job, "Legacy in-flight retraction has no synchronous freeze proof; retain snapshot for reconciliation");
                        continue;
                    }
                    // A capture payload with a non-empty entities list, or an entities entry that
                    // is not a list, waits for reconciliation instead of being published.
                    if (job.type() == JobType.CAPTURE_REMOVE && captured.m_128441_("entities")
                            && (!(captured.m_128423_("entities") instanceof ListTag entityList) || !entityList.isEmpty())) {
                        observeLegacyWait(job, "Legacy capture entity payload requires reconciliation before publication");
                        continue;
                    }
                    // The removal plan is compiled from the captured structure, centred at the
                    // Job's minimum corner with no rotation, so its positions match the captured
                    // box.
                    Vec3i size = StructurePlanCompiler.readSize(captured);
                    BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
                    StructureTransform captureTransform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE, size);
                    PlacementPlan compiledRemoval = StructurePlanCompiler.compile(captured, blockLookup, captureTransform);
                    // Removal works from the top down.
                    final PlacementPlan removalPlan = new PlacementPlan(compiledRemoval.blocksTopDown(), compiledRemoval.entities(), compiledRemoval.bounds());
                    // The quarantine is installed again on each pass from the current removal
                    // plan, so it is rebuilt after a restart.
                    quarantines.install(job, removalPlan);
                    boolean recovered = recoveredJobs.contains(job.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId())) {
                        if (effectsEnabled) {
                            visuals.ensureStarted(level, job, removalPlan, false);
                        } else {
                            suppressedVisualJobs.add(job.jobId());
                            if (visuals.hasActive(job.jobId())) visuals.stop(level, job);
                        }
                    }
                    int visualStart = job.quarantineCursor();
                    // A recovered Job removes its whole plan in one call. PREPARED and
                    // QUARANTINING use the normal batch size. Later phases use at least 4096
                    // blocks; for example, with a 256 caller budget and a configured 1024, the
                    // batch is 4096.
                    int retractBatch = recovered
                            ? Math.max(1, removalPlan.blocks().size())
                            : (job.phase() == JobPhase.PREPARED || job.phase() == JobPhase.QUARANTINING
                            ? batchSize(removalPlan.blocks().size(), maxBlocksPerJob, job.executionProfile())
                            : Math.max(4_096, Math.min(maxBlocksPerJob,
                            Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick))));
                    final PrefabJobRecord resultJob;
                    final boolean resultQuarantining;
                    final boolean resultCompleted;
                    // Capture/remove and retract use different runners, but both report a result
                    // Job, whether it is quarantining or completed, and any wait reason.
                    if (job.type() == JobType.CAPTURE_REMOVE) {
                        String displayName = captured.m_128461_("GoeticLegacyDisplayName");
                        CaptureRemoveJobRunner runner = new CaptureRemoveJobRunner(coordinator,
                                        BlueprintRegistrySavedData.get(level), removalPlan, capturedRef, displayName,
                                RetractJobRunner.readCapturedEntityIds(captured));
                        CaptureRemoveJobRunner.TickResult result = runner.tick(level, job, retractBatch);
                        resultJob = result.job();
                        resultQuarantining = result.status() == CaptureRemoveJobRunner.Status.QUARANTINING;
                        resultCompleted = result.status() == CaptureRemoveJobRunner.Status.COMPLETED;
                        if (!result.waitReason().isEmpty()) {
                            observeLegacyWait(result.job(), result.waitReason());
                            continue;
                        }
                    } else {
                        RetractJobRunner runner = new RetractJobRunner(coordinator,
                                BlueprintRegistrySavedData.get(level), removalPlan, capturedRef,
                                RetractJobRunner.readCapturedEntityIds(captured));
                        RetractJobRunner.TickResult result = runner.tick(level, job, retractBatch);
                        resultJob = result.job();
                        resultQuarantining = result.status() == RetractJobRunner.Status.QUARANTINING;
                        resultCompleted = result.status() == RetractJobRunner.Status.COMPLETED;
                        if (!result.waitReason().isEmpty()) {
                            observeLegacyWait(result.job(), result.waitReason());
                            continue;
                        }
                    }
                    // A tick that produced no wait reason clears the Job's wait watch, so the next
                    // wait is logged straight away.
                    captureProgress.remove(job.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId())
                            && resultQuarantining && effectsEnabled) {
                        sendRetractVisuals(level, removalPlan, visualStart, resultJob.quarantineCursor());
                        visuals.onProgress(level, resultJob, removalPlan, visualStart,
                                resultJob.quarantineCursor(), false);
                    }
                    // Completion runs in order: release the quarantine, finish the retraction
                    // cost, apply any refund, end the effects, then sync. Any step that cannot
                    // finish yet skips the rest and retries on a later tick.
                    if (resultCompleted) {
                        quarantines.release(job.jobId());
                        if (job.type() == JobType.RETRACT) {
                            try {
                                // finish returning false means the cost is not settled yet; the
                                // Job stays completed and this block runs again next pass.
                                if (!retractionSoulCosts.finish(job.jobId(), job.actorId(), job.blueprintId(),
                                        job.soulSettlement(), job.result(), actor)) continue;
                            } catch (IOException | RuntimeException pendingCost) {
                                LOGGER.error("Retraction {} completed; cost reconciliation pending",
                                        job.jobId(), pendingCost);
                                continue;
                            }
                        }
                        // A refund needs the actor online; otherwise completion waits for a later tick.
                        if (resultJob.soulSettlement().delta() > 0 && (actor == null
                                || settlementLedger.apply(resultJob, actor) != SoulSettlementLedger.ApplyResult.APPLIED)) continue;
                        if (effectsEnabled) visuals.onCompleted(level, resultJob, false);
                        else if (visuals.hasActive(resultJob.jobId())) visuals.stop(level, resultJob);
                        if (job.type() == JobType.CAPTURE_REMOVE) {
                            syncCompletedCaptureRemove(level, resultJob, captured);
                        } else {
                            syncCompletedRetract(level, resultJob);
                        }
                        reconciledTerminalJobs.add(job.jobId());
                        recoveredJobs.remove(job.jobId());
                        suppressedVisualJobs.remove(job.jobId());
                    }
                } else {
                    conflict(job, "retraction has no captured result blob");
                }
            } catch (IOException | RuntimeException exception) {
                PrefabJobRecord current = coordinator.get(job.jobId());
                if (current != null && current.phase() == JobPhase.COMPLETED) {
                    LOGGER.error("Prefab Job {} completed; post-commit reconciliation pending", job.jobId(), exception);
                } else {
                    conflict(job, "recovery failed: " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Uses the default of not capturing every entity.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            ServerLevel level, UUID jobId, UUID blueprintId, UUID actorId, String captureId, String displayName,
            BlockPos min, BlockPos max, SoulSettlement settlement, JobExecutionProfile profile) throws IOException {
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName,
                min, max, settlement, profile, false);
    }

    /**
     * Enables decorative entity capture by default.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            ServerLevel level, UUID jobId, UUID blueprintId, UUID actorId, String captureId, String displayName,
            BlockPos min, BlockPos max, SoulSettlement settlement, JobExecutionProfile profile,
            boolean captureAllEntities) throws IOException {
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName,
                min, max, settlement, profile, captureAllEntities, true);
    }

    /**
     * Starts a chunked capture/remove Job or replays one. The Job record is saved first, then one
     * capture task per chunk column of the box is prepared, and a result intent is created at
     * revision 0. A repeated call with the same id and identity prepares those rows again instead
     * of failing.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            ServerLevel level, UUID jobId, UUID blueprintId, UUID actorId, String captureId, String displayName,
            BlockPos min, BlockPos max, SoulSettlement settlement, JobExecutionProfile profile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        // An id that is paused or being stopped cannot be started or replayed.
        requireRunnable(jobId);
        PrefabJobRecord duplicate = coordinator.get(jobId);
        if (duplicate != null) {
            // A reused id must match the same type, blueprint, actor and dimension; anything else
            // is a collision.
            if (duplicate.type() != JobType.CAPTURE_REMOVE || !duplicate.blueprintId().equals(blueprintId)
                    || !duplicate.actorId().equals(actorId)
                    || !duplicate.dimension().equals(level.m_46472_().m_135782_())) {
                throw new IOException("request id collides with a different prefab Job");
            }
            // Same request seen again: re-prepare the per-chunk task rows and the result intent.
            List<ScopeBaselineRecord> repairScopes = new ArrayList<>();
            int repairIndex = 0;
            // The box is split by chunk columns, using coordinates shifted right by 4. For
            // example, min x 10 and max x 40 cover chunk x 0 to 2, and chunk 0's scope is clipped
            // to x 10 to 15.
            for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
                for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
                            Math.max(min.m_123343_(), chunk.m_45605_()), Math.min(max.m_123341_(), chunk.m_45608_()),
                            max.m_123342_(), Math.min(max.m_123343_(), chunk.m_45609_()));
                    // The scope's volume is the product of its three sizes; toIntExact throws
                    // rather than wrapping when a scope is too large for an int.
                    int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
                    repairScopes.add(new ScopeBaselineRecord(jobId, repairIndex++, chunk, bounds,
                            total, total, List.of()));
                }
            }
            captureTasks.prepare(jobId, repairScopes);
            retractionResults.beginOrGet(jobId, 0L);
            return duplicate;
        }
        // Capturing all entities makes sense only when entity capture is on at all.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        BoundingBox requestedBounds = new BoundingBox(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                max.m_123341_(), max.m_123342_(), max.m_123343_());
        // The new box may not overlap an active retraction, a busy actor or blueprint, or any
        // locked or running region.
        if (overlapsManifestRetraction(level.m_46472_().m_135782_(), requestedBounds)) {
            throw new IOException("capture region overlaps an active manifest retraction");
        }
        if (hasActiveDeployment(blueprintId, actorId)) {
            throw new IOException("Another prefab task is active");
        }
        requireRegionAvailable(level.m_46472_().m_135782_(), requestedBounds, null);
        // Sizes are inclusive, so a box from x 0 to 9 is 10 wide.
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        // This intent blob becomes the Job's source, and finishChunkCaptureRemove later reads the
        // display name from it.
        CompoundTag intent = new CompoundTag();
        ListTag sizeTag = new ListTag();
        sizeTag.add(IntTag.m_128679_(sx));
        sizeTag.add(IntTag.m_128679_(sy));
        sizeTag.add(IntTag.m_128679_(sz));
        intent.m_128365_("size", sizeTag);
        intent.m_128359_("GoeticLegacyCaptureId", captureId);
        intent.m_128359_("GoeticLegacyDisplayName", displayName);
        StructureRef.Blob intentRef = blobs.put(intent);
        StructureTransform transform = StructureTransform.centered(
                min, Rotation.NONE, Rotation.NONE,
                new Vec3i(sx, sy, sz));
        // The Job starts PREPARED with FORCE_OVERWRITE and the intent as its source; its result is
        // filled in only when the capture is published.
        PrefabJobRecord record = new PrefabJobRecord(jobId, blueprintId, actorId, JobType.CAPTURE_REMOVE,
                JobPhase.PREPARED, level.m_46472_().m_135782_(), requestedBounds, intentRef, null, transform, 0L, 0, 0,
                profile, BlockPlacementPolicy.FORCE_OVERWRITE, settlement, List.of(),
                captureAllEntities, captureDecorativeEntities);
        PrefabJobCoordinator.BeginResult begun = coordinator.begin(record);
        if (!begun.started()) {
            throw new IOException("capture removal rejected: " + begun.reason());
        }
        // The per-chunk tasks are prepared after the coordinator accepts the Job; if this step
        // fails, a repeated request reaches the duplicate branch above and prepares them again.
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
        captureTasks.prepare(jobId, scopes);
        retractionResults.beginOrGet(jobId, 0L);
        return record;
    }

    /**
     * Moves one chunked capture/remove Job forward by at most one chunk step. The phases run
     * PREPARED, APPLYING, then COMMITTING, then the registry commit. Entity payload waits are
     * checked before any step, so a Job that cannot publish its entities makes no progress.
     */
    private void tickChunkCaptureRemove(ServerLevel level, PrefabJobRecord input, int callerBudget) throws IOException {
        // The Job is read again from the coordinator, because the scheduled snapshot may be older
        // than the latest transition.
        PrefabJobRecord job = coordinator.get(input.jobId());
        if (job == null) {
            return;
        }
        // Visuals only when the profile allows effects and the Job is neither
        // recovered nor suppressed.
        final boolean visualsEnabled = job.executionProfile().effectsEnabled()
                && !recoveredJobs.contains(job.jobId())
                && !suppressedVisualJobs.contains(job.jobId());

        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        // A Job saved in COMMITTING after a crash goes straight to the idempotent commit.
        if (job.phase() == JobPhase.COMMITTING) {
            finishChunkCaptureRemove(level, job);
            return;
        }
        if (job.phase() != JobPhase.APPLYING) {
            return;
        }
        List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(job.jobId());
        // Any task whose entity payload needs attention stops the Job for this tick and releases
        // its cached graph and read context.
        for (CaptureChunkTaskRecord task : all) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.releaseReadContext(job.jobId());
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        if (visualsEnabled) {
            manifestVisuals.beginCreate(level, job, all.size());
        }
        // Tasks are worked in stored order; the first one not DONE is the only one stepped on this
        // tick.
        CaptureChunkTaskRecord pending = all.stream()
                .filter(t -> t.phase() != CaptureChunkPhase.DONE)
                .findFirst().orElse(null);
        // With every task DONE, the manifest is built once, since a result already published is
        // kept. The Job then moves to COMMITTING and commits at once.
        if (pending == null) {
            RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
            if (intent == null) {
                throw new IOException("capture intent missing");
            }
            if (intent.result() == null) {
                retractionResults.publish(job.jobId(),
                        captureEngine.buildCreateManifest(job.transform(), all));
            }
            job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
            finishChunkCaptureRemove(level, job);
            return;
        }
        // Nothing is done unless the level check on the pending task's chunk coordinates passes;
        // the same task is tried again next tick.
        if (!level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_)) {
            return;
        }
        // The step budget is the caller's budget, at least 1, limited by the profile's share of
        // the configured manifest maximum.
        CurrentWorldRetractionEngine.StepResult stepped = captureEngine.stepCreate(
                level, pending,
                manifestBlockBudget(Math.max(1, callerBudget), job.executionProfile()),
                job.captureAllEntities(), job.captureDecorativeEntities(), job.actorId());
        if (!stepped.waitReason().isEmpty()) {
            captureTasks.releaseOperation(job.jobId());
            captureEngine.releaseReadContext(job.jobId());
            observeCaptureWait(job, stepped.task(), stepped.waitReason());
            return;
        }
        if (visualsEnabled) {
            manifestVisuals.created(level, job, pending, stepped.removedBlocks(), all.size());
        }
        // Records the task's new cursors, so a stalled chunk is reported after 60 s without
        // change.
        observeCaptureProgress(job, stepped.task());
    }

    /**
     * Commits a finished capture into the blueprint registry and cleans up. Re-running it is
     * harmless: when the registry already holds a READY record with the same structure, that
     * counts as committed.
     */
    private void finishChunkCaptureRemove(ServerLevel level, PrefabJobRecord job) throws IOException {
        for (CaptureChunkTaskRecord task : captureTasks.loadOperation(job.jobId())) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.releaseReadContext(job.jobId());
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
        CompoundTag metadata =
                job.source() instanceof StructureRef.Blob ref ? blobs.get(ref) : null;
        if (metadata == null) {
            throw new IOException("capture metadata missing");
        }
        // A missing blueprint is created READY at revision 0 with the captured result. An existing
        // one must already be READY with an equal structure, and any other state throws.
        boolean committed = current == null
                ? registry.create(new BlueprintRecord(job.blueprintId(), BlueprintLifecycle.READY,
                        intent.result(), metadata.m_128461_("GoeticLegacyDisplayName"),
                        job.actorId(), null, 0L))
                : current.lifecycle() == BlueprintLifecycle.READY && current.structure().equals(intent.result());
        if (!committed) {
            throw new IOException("capture blueprint commit changed");
        }
        LOGGER.info("[PrefabBlueprintSync] CREATE authority committed: playerUuid={}, jobId={}, " +
                "blueprintId={}, structureType={}, displayName={}, jobPhase={}",
                job.actorId(), job.jobId(), job.blueprintId(),
                intent.result().getClass().getSimpleName(),
                metadata.m_128461_("GoeticLegacyDisplayName"), job.phase());
        // Only a Job still in COMMITTING moves to COMPLETED; a Job that is already completed and
        // is being reconciled keeps its phase.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        quarantines.release(job.jobId());
        jobWaitReasons.remove(job.jobId());
        if (job.executionProfile().effectsEnabled() && !recoveredJobs.contains(job.jobId())) {
            manifestVisuals.end(level, job.jobId(), job.bounds().m_162394_(), PacketPrefabVisualEnd.Result.COMPLETED);
        }
        captureTasks.releaseOperation(job.jobId());
        captureEngine.releaseReadContext(job.jobId());
        syncCompletedCaptureRemove(level, job, metadata);
        reconciledTerminalJobs.add(job.jobId());
    }

    /**
     * Logs a legacy Job's wait when its phase or cursors change, when the reason changes, or once
     * per 60 s otherwise. The signature is phase ordinal shifted 48 bits, XOR quarantine cursor
     * shifted 24, XOR cursor.
     */
    private void observeLegacyWait(PrefabJobRecord job, String reason) {
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        long signature = (((long) job.phase().ordinal()) << 48)
                ^ (((long) job.quarantineCursor()) << 24)
                ^ job.cursor();
        if (previous == null || previous.fingerprint() != signature
                || !previous.waitReason().equals(reason)
                || now - previous.lastWarningNanos() >= 60_000_000_000L) {
            LOGGER.info("Legacy prefab {} waiting at {}/{}: {}",
                    job.jobId(), job.quarantineCursor(), job.cursor(), reason);
            captureProgress.put(job.jobId(), new CaptureProgressWatch(signature, now, now, reason));
        }
    }

    /**
     * Updates the progress watch first, so an entry exists, then logs only when the wait reason
     * differs from the one last recorded.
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
     * Builds a fingerprint of the task's phase, index, scan cursor and entry cursors. A changed
     * fingerprint counts as progress and resets both timestamps; otherwise a stall warning is
     * logged at most once every 60 s.
     */
    private void observeCaptureProgress(PrefabJobRecord job, CaptureChunkTaskRecord task) {
        long fingerprint = (((long) task.phase().ordinal()) << 56)
                ^ (((long) task.taskIndex()) << 40)
                ^ (((long) task.scanCursor()) << 16)
                ^ task.candidateEntryIndex()
                ^ (((long) task.cleanupEntryIndex()) << 24);
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        if (previous == null || previous.fingerprint() != fingerprint) {
            captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint, now, now));
            return;
        }
        if (now - previous.lastWarningNanos() < 60_000_000_000L) {
            return;
        }
        LOGGER.warn("Capture/remove {} stalled for {}s; jobPhase={}, task={}, chunk={}, taskPhase={}, " +
                        "scan={}/{}, candidate={}:{}, cleanup={}:{}, skippedSafe={}, lastError={}",
                job.jobId(), (now - previous.lastProgressNanos()) / 1_000_000_000L, job.phase(),
                task.taskIndex(), task.chunk(), task.phase(), task.scanCursor(), task.totalPositions(),
                task.candidatePartIndex(), task.candidateEntryIndex(), task.cleanupPartIndex(),
                task.cleanupEntryIndex(), task.skippedSafe(), task.lastError());
        captureProgress.put(job.jobId(), new CaptureProgressWatch(
                fingerprint, previous.lastProgressNanos(), now, previous.waitReason()));
    }


    /**
     * Starts a whole-box retraction of a blueprint's current placement. The result intent, the
     * per-chunk task graph and its validation are written before the journal record, so a saved
     * journal always has its intent and tasks. A replay with the same id and deployment returns
     * the existing record.
     */
    public synchronized ManifestRetractionRecord beginCurrentWorldRetraction(
            BlueprintRecord current, DeploymentRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement, JobExecutionProfile profile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        // Requires the server thread and no running step, so the registry read below cannot change
        // under it.
        if (!server.m_18695_() || advancing) throw new IOException("Retraction requires a safe server boundary");
        // Only an ordinary, non-one-use, non-system DEPLOYED blueprint qualifies. The given
        // deployment must match its dimension, transform and bounds, and must be identical to it
        // when the stored deployment records a source operation.
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYED || current.deployment() == null
                || deployment.sourceOperationId() == null || current.traits().oneUse()
                || current.traits().origin() == BlueprintOrigin.SYSTEM
                || !current.deployment().dimension().equals(deployment.dimension())
                || !current.deployment().transform().equals(deployment.transform())
                || !current.deployment().bounds().equals(deployment.bounds())
                || (current.deployment().sourceOperationId() != null
                && !current.deployment().equals(deployment))) {
            throw new IOException("Current deployment description is not an ordinary deployed blueprint");
        }
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, deployment.dimension()));
        // The caller's blueprint snapshot must still equal the registry entry, so a stale request
        // is refused.
        if (level == null || !current.equals(
                BlueprintRegistrySavedData.get(level).get(current.blueprintId()))) {
            throw new IOException("Current blueprint changed before retraction acceptance");
        }
        // When the stored placement has no source operation id, the given source must be a
        // completed plain operation that placed exactly this manifest, transform and visual tier.
        if (current.deployment().sourceOperationId() == null) {
            requireRunnable(deployment.sourceOperationId());
            DeploymentOperationRecord source = operations.getById(deployment.sourceOperationId());
            if (source == null || !source.blueprintId().equals(current.blueprintId())
                    || !source.manifest().equals(current.structure())
                    || !source.dimension().equals(deployment.dimension())
                    || !source.transform().equals(deployment.transform())
                    || source.visualTier() != deployment.visualTier()
                    || source.consumeOneUse() || isSystemPlatformOperation(source)
                    || EncounterPrefabService.isEncounterOperation(source)
                    || (source.phase() != DeploymentOperationPhase.COMPLETED
                    && source.phase() != DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)) {
                throw new IOException("Legacy placement cannot be identified from a completed source");
            }
        }
        // The same retraction id must describe the same blueprint, actor and deployment; a match
        // is resumed after its result intent is checked.
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (existing.retractionId().equals(retractionId)) {
                if (!existing.blueprintId().equals(current.blueprintId())
                        || !existing.actorId().equals(actorId)
                        || !deployment.equals(existing.currentDeployment())) {
                    throw new IOException("Request id collides with another retraction");
                }
                requireRunnable(existing.retractionId());
                ensureRetractionIntent(existing);
                return existing;
            }
            // An unfinished retraction of this blueprint, or a whole-box one that failed or
            // conflicted, must be resolved before a new one can start.
            if (existing.blueprintId().equals(current.blueprintId()) && (!existing.phase().terminal()
                    || (existing.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                    && (existing.phase() == ManifestRetractionPhase.FAILED
                    || existing.phase() == ManifestRetractionPhase.CONFLICTED)))) {
                throw new IOException("Previous retraction requires completion or reconciliation");
            }
        }
        if (hasActiveDeployment(current.blueprintId(), actorId)) {
            throw new IOException("Another prefab task is active");
        }
        requireRegionAvailable(deployment.dimension(), deployment.bounds(), null);
        int taskCount = WholeBoxRetractionScopes.taskCount(deployment.bounds());
        // A stored result without a journal record means an earlier attempt got further than
        // expected, so the request is refused instead of being overwritten.
        RetractionResultStore.Intent priorResult = retractionResults.load(retractionId);
        if (priorResult != null && priorResult.result() != null) {
            throw new IOException("Whole-box result exists without its retraction journal");
        }
        WholeBoxRetractionScopes.validateInitialization(retractionId, deployment.bounds(),
                captureTasks.loadOperation(retractionId));
        // The final argument marks the record as lifecycle contract version 1, which enables the
        // pause and permanent-abandonment rules instead of rollback.
        ManifestRetractionRecord created = new ManifestRetractionRecord(
                retractionId, deployment.sourceOperationId(), current.blueprintId(), actorId,
                deployment.dimension(), 0, 0, taskCount, downgradeSettlement,
                ManifestRetractionPhase.PREPARED, "", profile, PrefabVisualTier.forRetraction(
                current.traits().origin(), deployment.visualTier(),
                (long) deployment.bounds().m_71056_() * deployment.bounds().m_71057_()
                        * deployment.bounds().m_71058_(), taskCount),
                captureAllEntities, ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD,
                captureDecorativeEntities, deployment, 1);
        // The intent records the blueprint revision the retraction expects to replace; the commit
        // later requires exactly that revision.
        retractionResults.beginOrGet(retractionId, current.revision());
        captureTasks.prepare(retractionId,
                WholeBoxRetractionScopes.plan(retractionId, deployment.bounds()));
        WholeBoxRetractionScopes.validate(retractionId, deployment.bounds(), taskCount,
                captureTasks.loadOperation(retractionId));
        manifestRetractions.save(created);
        return created;
    }

    /**
     * Defaults to not capturing every entity.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement,
            JobExecutionProfile requestedExecutionProfile) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, downgradeSettlement,
                requestedExecutionProfile, false);
    }

    /**
     * Defaults to capturing decorative entities.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement,
            JobExecutionProfile requestedExecutionProfile,
            boolean captureAllEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId,
                downgradeSettlement, requestedExecutionProfile, captureAllEntities, true);
    }

    /**
     * Defaults to per-deployment capture instead of whole-box capture.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement, JobExecutionProfile requestedExecutionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId,
                downgradeSettlement, requestedExecutionProfile, captureAllEntities, captureDecorativeEntities,
                false);
    }

    /**
     * Starts or resumes a retraction of a manifest deployment. A whole-box request on a completed
     * ordinary deployment is redirected to beginCurrentWorldRetraction. Otherwise the same id or
     * an unfinished retraction of the same deployment is resumed, and a new record is checked
     * against locks and regions, given its result intent, and saved last.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement, JobExecutionProfile requestedExecutionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities, boolean captureWholeBox)
            throws IOException {
        if (EncounterPrefabService.isEncounterOperation(deployment)) {
            throw new IOException("Encounter source requires owned retraction adapter");
        }
        // A retraction that has no current-deployment record and is either this request or
        // unfinished for this deployment keeps the older per-deployment path, even when whole-box
        // capture is asked for.
        boolean legacyRetractionInFlight = manifestRetractions.all().stream().anyMatch(existing ->
                existing.currentDeployment() == null && (existing.retractionId().equals(retractionId)
                        || existing.deploymentOperationId().equals(deployment.operationId())
                        && !existing.phase().terminal()));
        if (captureWholeBox && !legacyRetractionInFlight && !deployment.consumeOneUse()
                && !isSystemPlatformOperation(deployment) && (deployment.phase()
                == DeploymentOperationPhase.COMPLETED || deployment.phase()
                == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, deployment.dimension()));
            BlueprintRecord current = level == null ? null
                    : BlueprintRegistrySavedData.get(level).get(deployment.blueprintId());
            // Redirection needs a registry blueprint that is neither one-use nor SYSTEM and still
            // holds the exact manifest that was deployed.
            if (current != null && !current.traits().oneUse()
                    && current.traits().origin() != BlueprintOrigin.SYSTEM) {
                if (!current.structure().equals(deployment.manifest())) {
                    throw new IOException("Legacy deployment content differs from current blueprint");
                }
                return beginCurrentWorldRetraction(current, new DeploymentRecord(
                        deployment.dimension(), deployment.transform(),
                        StructureBounds.transformed(deployment.transform()),
                        deployment.operationId(), deployment.visualTier()), retractionId,
                        actorId, downgradeSettlement, requestedExecutionProfile,
                        captureAllEntities, captureDecorativeEntities);
            }
        }
        // A rollback source may only be retracted when requireSafeClearRollback accepts it.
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
                requireRunnable(existing.retractionId());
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
            // An unfinished retraction of the same deployment is resumed instead of started again.
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && !existing.phase().terminal()) {
                requireRunnable(existing.retractionId());
                ensureRetractionIntent(existing);
                return existing;
            }
        }
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        BoundingBox bounds = StructureBounds.transformed(deployment.transform());
        requireRunnable(deployment.operationId());
        if (hasOtherActiveJob(actorId, deployment.operationId())) {
            throw new IOException("Another prefab task is active");
        }
        requireRegionAvailable(deployment.dimension(), bounds, deployment.operationId());
        // Whole-box capture plans one task per chunk scope of the box; the per-deployment path
        // reuses the deployment's own task count.
        int frozenTaskCount = captureWholeBox
                ? WholeBoxRetractionScopes.taskCount(bounds) : deployment.taskCount();
        // Any region lock in the same dimension that touches the box blocks the retraction.
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension())
                    && intersects(lock.bounds(), bounds)) {
                throw new IOException("retraction region overlaps active prefab Job " + lock.jobId());
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), bounds)) {
            throw new IOException("retraction region overlaps another active retraction");
        }
        var level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, deployment.dimension()));
        if (level == null) throw new IOException("retraction dimension is unavailable");
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(deployment.blueprintId());
        if (blueprint == null) throw new IOException("retraction blueprint is missing");
        ManifestRetractionRecord retraction = new ManifestRetractionRecord(retractionId,
                deployment.operationId(), deployment.blueprintId(), actorId,
                deployment.dimension(), 0, 0, frozenTaskCount, downgradeSettlement,
                ManifestRetractionPhase.PREPARED, "", requestedExecutionProfile,
                PrefabVisualTier.forRetraction(blueprint.traits().origin(),
                        deployment.visualTier(),
                        (long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_(),
                        frozenTaskCount), captureAllEntities,
                captureWholeBox ? ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                        : ManifestRetractionMode.CURRENT_WORLD, captureDecorativeEntities);
        // Whole-box mode checks that no orphan result exists and that no conflicting capture tasks
        // were left under this id before it prepares its own.
        if (captureWholeBox) {
            RetractionResultStore.Intent priorResult = retractionResults.load(retractionId);
            if (priorResult != null && priorResult.result() != null) {
                throw new IOException("Whole-box result exists without its retraction journal");
            }
            WholeBoxRetractionScopes.validateInitialization(retractionId, bounds,
                    captureTasks.loadOperation(retractionId));
        }
        // The result intent is keyed to the blueprint's current revision, which the commit later
        // compares against.
        retractionResults.beginOrGet(retraction.retractionId(), blueprint.revision());
        if (captureWholeBox) {
            captureTasks.prepare(retractionId,
                    WholeBoxRetractionScopes.plan(retractionId, bounds));
            WholeBoxRetractionScopes.validate(retractionId, bounds, frozenTaskCount,
                    captureTasks.loadOperation(retractionId));
        }
        manifestRetractions.save(retraction);
        LOGGER.info("Manifest retraction created: retraction={}, deployment={}, blueprint={}, actor={}, dimension={}, bounds=[{},{},{} -> {},{},{}], tasks={}, profile={}, visualTier={}",
                retraction.retractionId(), retraction.deploymentOperationId(),
                retraction.blueprintId(), retraction.actorId(), retraction.dimension(),
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_(),
                retraction.taskCount(), retraction.executionProfile(),
                retraction.visualTier());
        return retraction;
    }

    /**
     * Starts or resumes the encounter-owned top-down cleanup of an encounter deployment. The
     * request is accepted only on the server thread, when the encounter service permits it, and
     * when the deployment still equals its journal record. A new cleanup has a zero settlement and
     * LIGHT visuals and takes its region lock at once.
     */
    public synchronized ManifestRetractionRecord beginEncounterRetraction(
            DeploymentOperationRecord deployment, UUID retractionId,
            JobExecutionProfile executionProfile) throws IOException {
        if (!server.m_18695_() || deployment == null
                || !encounters.permitsRetraction(deployment, retractionId)
                || !deployment.equals(operations.getByKey(deployment.operationKey()))) {
            throw new IOException("Untrusted encounter retraction request");
        }
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            // An existing record that shares either the id or the deployment must match on every
            // identity field and be encounter-owned; a partial match is a collision.
            if (existing.retractionId().equals(retractionId)
                    || existing.deploymentOperationId().equals(deployment.operationId())) {
                if (!existing.retractionId().equals(retractionId)
                        || !existing.deploymentOperationId().equals(deployment.operationId())
                        || !existing.actorId().equals(deployment.actorId())
                        || !existing.blueprintId().equals(deployment.blueprintId())
                        || !existing.dimension().equals(deployment.dimension())
                        || existing.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                    throw new IOException("Encounter retraction identity collision");
                }
                // A terminal cleanup the encounter service does not see as settled is abandoned
                // again, saved, and its lock released, so the caller gets a settled record.
                if (existing.phase().terminal() && !encounters
                        .retractionSettled(deployment)) {
                    existing = encounters.abandonRetraction(deployment, existing,
                            existing.lastError());
                    manifestRetractions.save(existing);
                    coordinator.locks().release(retractionId);
                }
                if (!existing.phase().terminal()) ensureEncounterRetractionLock(existing);
                return existing;
            }
        }
        BoundingBox bounds = StructureBounds.transformed(deployment.transform());
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension())
                    && intersects(lock.bounds(), bounds)) {
                throw new IOException("Encounter cleanup overlaps active prefab job");
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), bounds)) {
            throw new IOException("Encounter cleanup overlaps retraction");
        }
        // Unlike player retractions, encounter cleanup also refuses any running deployment
        // overlapping its box, apart from the source itself.
        for (DeploymentOperationRecord active : operations.all()) {
            if (!active.operationId().equals(deployment.operationId())
                    && !active.phase().terminal()
                    && active.dimension().equals(deployment.dimension())
                    && intersects(StructureBounds.transformed(active.transform()), bounds)) {
                throw new IOException("Encounter cleanup overlaps active manifest deployment");
            }
        }
        ManifestRetractionRecord retraction = new ManifestRetractionRecord(
                retractionId, deployment.operationId(), deployment.blueprintId(),
                deployment.actorId(), deployment.dimension(), 0, 0, deployment.taskCount(),
                new SoulSettlement(retractionId, 0), ManifestRetractionPhase.PREPARED, "",
                executionProfile, PrefabVisualTier.LIGHT, false,
                ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN);
        manifestRetractions.save(retraction);
        ensureEncounterRetractionLock(retraction);
        return retraction;
    }

    /**
     * Returns false when the region lock is held by something else, so the caller waits. It throws
     * when the source no longer permits this retraction or when the lock it got describes another
     * blueprint, dimension or box.
     */
    private boolean ensureEncounterRetractionLock(ManifestRetractionRecord retraction)
            throws IOException {
        DeploymentOperationRecord source = Optional.ofNullable(
                operations.getById(retraction.deploymentOperationId()))
                .orElseThrow(() -> new IOException("Encounter cleanup source missing"));
        if (!encounters.permitsRetraction(source, retraction.retractionId())
                || !source.actorId().equals(retraction.actorId())
                || !source.blueprintId().equals(retraction.blueprintId())
                || !source.dimension().equals(retraction.dimension())) {
            throw new IOException("Encounter cleanup lock identity rejected");
        }
        BoundingBox bounds = StructureBounds.transformed(source.transform());
        PrefabRegionLockManager.AcquireResult acquired = coordinator.locks()
                .tryAcquire(retraction.retractionId(), source.blueprintId(),
                        source.dimension(), bounds);
        if (!acquired.acquired()) return false;
        PrefabRegionLockManager.RegionLock lock = acquired.lock();
        if (!lock.blueprintId().equals(source.blueprintId())
                || !lock.dimension().equals(source.dimension())
                || !lock.bounds().equals(bounds)) {
            throw new IOException("Encounter cleanup region lock changed");
        }
        return true;
    }

    /**
     * Makes sure a non-encounter retraction has a result intent. Encounter-owned cleanup needs
     * none, and an encounter source is refused. A current-world retraction must already have its
     * intent, since it was created before the journal. An older per-deployment retraction gets one
     * at the blueprint's current revision.
     */
    private void ensureRetractionIntent(ManifestRetractionRecord retraction) throws IOException {
        if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) return;
        DeploymentOperationRecord source = legacyRetractionSource(retraction);
        if (source != null && EncounterPrefabService.isEncounterOperation(source)) {
            throw new IOException("Encounter source cannot create player capture intent");
        }
        if (retractionResults.load(retraction.retractionId()) != null) return;
        if (retraction.currentDeployment() != null) {
            throw new IOException("Accepted current-world result intent is missing");
        }
        var level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, retraction.dimension()));
        if (level == null) throw new IOException("retraction dimension is unavailable");
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(retraction.blueprintId());
        if (blueprint == null) throw new IOException("retraction blueprint is missing");
        retractionResults.beginOrGet(retraction.retractionId(), blueprint.revision());
    }

    /**
     * Retractions whose bounds cannot be found are skipped here; tickManifestOperations isolates
     * those separately.
     */
    private boolean overlapsManifestRetraction(ResourceLocation dimension, BoundingBox bounds)
            throws IOException {
        for (ManifestRetractionRecord active : manifestRetractions.active()) {
            if (!active.dimension().equals(dimension)) continue;
            BoundingBox activeBounds = retractionBounds(active);
            if (activeBounds != null && intersects(activeBounds, bounds)) return true;
        }
        return false;
    }


    /**
     * Inclusive box test on all three axes. For example, boxes spanning x 0 to 5 and x 5 to 9
     * touch at x 5 and intersect, while x 0 to 4 and x 5 to 9 do not.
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
     * Every 20 ticks, settles up to 256 terminal retractions waiting for acknowledgement.
     * Version-1 failures are fenced again and left for abandonment. Others release their
     * quarantine, lease and watch, end their effects and, when completed, settle assets.
     * Acknowledgement happens only after asset settlement succeeds, so an unsettled one is seen
     * again on the next batch.
     */
    private void reconcilePendingRetractions() throws IOException {
        if (server.m_129921_() % 20 != 0) {
            return;
        }
        for (var snapshot : manifestRetractions.pendingBatch(256)) {
            var retraction = manifestRetractions.getById(snapshot.retractionId());
            // Retiring records belong to retireProcessRecords, and a retraction with a stop intent
            // belongs to the stop path.
            if (retraction != null && retraction.phase().terminal()
                    && retraction.phase() != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.RETIRING
                    && !pendingStops.containsKey(retraction.retractionId())) {
                try {
                    if (retraction.lifecycleContractVersion() == 1
                            && (retraction.phase() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.FAILED
                            || retraction.phase() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.CONFLICTED)) {
                        coordinator.locks().retain(
                                retraction.retractionId(),
                                retraction.blueprintId(),
                                retraction.dimension(),
                                retraction.currentDeployment().bounds()
                        );
                        quarantines.retain(
                                retraction.retractionId(),
                                retraction.dimension(),
                                retraction.currentDeployment().bounds()
                        );
                        jobWaitReasons.put(retraction.retractionId(), "Technical failure: retained for explicit abandonment");
                        continue;
                    }
                    jobWaitReasons.remove(retraction.retractionId());
                    jobWaitReasons.remove(retraction.deploymentOperationId());
                    quarantines.release(retraction.retractionId());
                    if (retraction.mode() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        coordinator.locks().release(retraction.retractionId());
                    }
                    manifestRetractionRuntime.suspend(retraction);
                    manifestRetractionProgress.remove(retraction.retractionId());
                    var terminalLevel = server.m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_,
                            retraction.dimension()
                    ));
                    var terminalSource = legacyRetractionSource(retraction);
                    if (retraction.executionProfile().effectsEnabled()
                            && !isRollbackRetraction(retraction)
                            && terminalLevel != null
                            && (terminalSource != null || retraction.currentDeployment() != null)) {
                        manifestVisuals.end(
                                terminalLevel,
                                retraction.retractionId(),
                                retractionVisualCenter(retraction, terminalSource),
                                retraction.phase() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.COMPLETED
                                        ? PacketPrefabVisualEnd.Result.COMPLETED
                                        : retraction.phase() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.FAILED
                                        ? PacketPrefabVisualEnd.Result.FAILED
                                        : PacketPrefabVisualEnd.Result.CONFLICTED
                        );
                    }
                    // Completed player retractions must settle refunds or returned items before
                    // acknowledgement; encounter-owned cleanup and encounter sources have no
                    // player assets.
                    if (retraction.phase() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.COMPLETED
                            && retraction.mode() != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        if (terminalSource == null && retraction.currentDeployment() == null) {
                            throw new IOException("Retraction asset source is missing");
                        }
                        if (terminalSource == null || !EncounterPrefabService.isEncounterOperation(terminalSource)) {
                            if (!reconcileManifestRetractionAssets(retraction)) {
                                continue;
                            }
                        }
                    }
                    manifestRetractions.acknowledge(retraction);
                } catch (IOException | RuntimeException failure) {
                    failManifestRetraction(retraction, failure);
                }
            }
        }
    }

    /**
     * Advances runnable retractions in rotated order and returns as soon as one of them does
     * assembly or world work, or changes its record. This keeps retraction cost to about one
     * working retraction per tick. For example, with runnable retractions A, B and C and cursor 1,
     * the order is B, C, A, and the cursor moves to 2.
     */
    private void tickManifestRetractions(int maxBlocks) {
        try {
            reconcilePendingRetractions();
            var retractionOrder = new ArrayList<>(manifestRetractions.runnable());
            if (retractionOrder.size() > 1) {
                Collections.rotate(
                        retractionOrder,
                        -Math.floorMod(retractionRoundRobinCursor, retractionOrder.size())
                );
                retractionRoundRobinCursor = Math.floorMod(
                        retractionRoundRobinCursor + 1,
                        retractionOrder.size()
                );
            }
            for (var snapshot : retractionOrder) {
                var retraction = manifestRetractions.getById(snapshot.retractionId());
                if (retraction == null || retraction.phase().terminal()) {
                    continue;
                }
                boolean assemblyWorkPerformed = false;
                boolean worldWorkPerformed = false;
                try {
                    // A retraction with a pending stop releases its lease and is left to the stop
                    // path.
                    if (pendingStops.containsKey(retraction.retractionId())) {
                        manifestRetractionRuntime.suspend(retraction);
                        continue;
                    }
                    // Observed before the timeout check, which guarantees the watch entry read on
                    // the next line exists.
                    observeManifestRetraction(retraction);
                    // Encounter cleanup that has not changed its fingerprint for 1200 server ticks
                    // is failed through the catch below.
                    if (retraction.mode() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && server.m_129921_() - manifestRetractionProgress.get(retraction.retractionId())
                                .lastProgressTick() >= 1_200L) {
                        throw new IOException(
                                "Encounter cleanup timed out without durable progress for 1200 server ticks"
                        );
                    }
                    var level = server.m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_,
                            retraction.dimension()
                    ));
                    // An unloaded dimension discards the in-memory assembly only; the durable
                    // record is left as it is.
                    if (level == null) {
                        manifestRetractionRuntime.discardAssembly(retraction.retractionId());
                        continue;
                    }
                    // A player-mode retraction whose source is an encounter deployment is failed
                    // without touching the blueprint.
                    var sourceOperation = legacyRetractionSource(retraction);
                    if (sourceOperation != null
                            && EncounterPrefabService.isEncounterOperation(sourceOperation)
                            && retraction.mode()
                            != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        manifestRetractionRuntime.discardAssembly(retraction.retractionId());
                        manifestRetractions.save(retraction.failed(
                                "Encounter source cannot use player capture mode"
                        ));
                        continue;
                    }
                    if (sourceOperation != null
                            && (sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK
                            || sourceOperation.phase() == DeploymentOperationPhase.ROLLED_BACK)) {
                        requireSafeClearRollback(sourceOperation);
                    }
                    if (retraction.mode() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && !ensureEncounterRetractionLock(retraction)) {
                        continue;
                    }
                    // The settlement is validated against the cost store on every pass, before any
                    // charge or world work.
                    retractionSoulCosts.validate(
                            retraction.retractionId(),
                            retraction.actorId(),
                            retraction.blueprintId(),
                            retraction.settlement()
                    );
                    // A charge needs either the online payer to apply it now, or a durable
                    // application when the payer is offline; until then the retraction waits.
                    if (retraction.settlement().delta() < 0) {
                        var payer = server.m_6846_().m_11259_(retraction.actorId());
                        var submitted = payer == null
                                ? settlementLedger.isDurablyApplied(
                                        retraction.settlement(),
                                        retraction.retractionId(),
                                        retraction.actorId()
                                )
                                : settlementLedger.apply(
                                        retraction.settlement(),
                                        retraction.retractionId(),
                                        retraction.actorId(),
                                        payer
                                ) == SoulSettlementLedger.ApplyResult.APPLIED;
                        if (!submitted) {
                            continue;
                        }
                    }
                    ensureRetractionIntent(retraction);
                    var profile = retraction.executionProfile();
                    // World work is allowed on every tick outside PREPARED and APPLYING, and
                    // inside them only on ticks that are a multiple of the profile's interval.
                    // Encounter cleanup still advances its data without the permit.
                    boolean worldPermit = (retraction.phase()
                            != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.PREPARED
                            && retraction.phase()
                            != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.APPLYING)
                            || server.m_129921_() % profile.processInterval() == 0;
                    if (!worldPermit
                            && retraction.mode() != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        continue;
                    }
                    if (worldPermit && profile.effectsEnabled()
                            && (sourceOperation != null || retraction.currentDeployment() != null)
                            && !isRollbackRetraction(retraction)) {
                        manifestVisuals.beginRetraction(level, sourceOperation, retraction);
                    }
                    ManifestRetractionRecord next;
                    try {
                        // Set before advance so that a failure in encounter world work still
                        // counts as work, which ends this tick's retraction pass.
                        worldWorkPerformed = worldPermit
                                && retraction.mode()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN;
                        retractionCalls++;
                        var advance = manifestRetractionRuntime.advance(
                                level,
                                retraction,
                                manifestBlockBudget(Math.max(8, Math.min(64, maxBlocks)), profile),
                                worldPermit
                        );
                        // An empty wait reason is stored too, which clears the menu text once the
                        // retraction moves again.
                        jobWaitReasons.put(retraction.retractionId(), advance.waitReason());
                        next = advance.record();
                        retainTechnicalFailure(next);
                        assemblyWorkPerformed = advance.assemblyWorkPerformed();
                        worldWorkPerformed = advance.worldWorkPerformed();
                        // A waiting retraction ends the pass if it did work and otherwise lets the
                        // next retraction try.
                        if (!advance.waitReason().isEmpty()) {
                            observeManifestRetractionWait(next, advance.waitReason());
                            if (assemblyWorkPerformed || worldWorkPerformed) {
                                return;
                            }
                            continue;
                        }
                    } catch (IOException | RuntimeException failure) {
                        // On failure the lease is released, and the record is reloaded so the
                        // failure is written onto the latest durable state, not the snapshot.
                        manifestRetractionRuntime.suspendAfterFailure(retraction, failure);
                        var current = manifestRetractions.load(retraction.retractionId());
                        // A record that vanished or is already terminal cannot be failed here, so
                        // the exception goes up to the outer catch and failManifestRetraction.
                        if (current == null || current.phase().terminal()) {
                            throw failure;
                        }
                        next = current.failed(
                                "retraction recovery failed: "
                                        + (failure.getMessage() == null
                                        ? failure.getClass().getSimpleName()
                                        : failure.getMessage())
                        );
                        // Encounter-owned cleanup is also abandoned through the encounter service
                        // and releases its region lock, so the encounter keeps control of its
                        // residual content.
                        if (next.mode()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                                && sourceOperation != null) {
                            next = encounters.abandonRetraction(
                                    sourceOperation,
                                    next,
                                    next.lastError()
                            );
                        }
                        manifestRetractions.save(next);
                        retainTechnicalFailure(next);
                        if (next.mode()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            coordinator.locks().release(next.retractionId());
                        }
                        LOGGER.error(
                                "Manifest retraction {} failed to advance",
                                retraction.retractionId(),
                                failure
                        );
                    }
                    observeManifestRetraction(next);
                    if (profile.effectsEnabled()
                            && (sourceOperation != null || retraction.currentDeployment() != null)
                            && !isRollbackRetraction(retraction)
                            && (next.phase()
                            == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.CONFLICTED
                            || next.phase()
                            == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.FAILED)) {
                        manifestVisuals.end(
                                level,
                                next.retractionId(),
                                retractionVisualCenter(retraction, sourceOperation),
                                next.phase()
                                        == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.FAILED
                                        ? PacketPrefabVisualEnd.Result.FAILED
                                        : PacketPrefabVisualEnd.Result.CONFLICTED
                        );
                    }
                    // Outside COMMITTING, any work or change to the record ends the pass. The
                    // exception is the first PREPARED or APPLYING to APPLYING update of encounter
                    // cleanup done without work, which lets the next retraction run on this tick.
                    if (next.phase() != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.COMMITTING) {
                        boolean ownedDataProgress = !assemblyWorkPerformed && !worldWorkPerformed
                                && retraction.mode()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                                && next.mode()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                                && (retraction.phase()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.PREPARED
                                || retraction.phase()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.APPLYING)
                                && next.phase()
                                == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.APPLYING;
                        if (assemblyWorkPerformed || worldWorkPerformed
                                || !next.equals(retraction) && !ownedDataProgress) {
                            return;
                        }
                        continue;
                    }
                    // Encounter cleanup commits through the encounter service rather than the
                    // blueprint registry, then releases its lock and ends its effects.
                    if (next.mode()
                            == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        if (sourceOperation == null) {
                            throw new IOException( "Encounter source missing at cleanup commit");
                        }
                        var finished = encounters.finishRetraction(sourceOperation, next);
                        manifestRetractions.save(finished);
                        coordinator.locks().release(finished.retractionId());
                        if (profile.effectsEnabled()) {
                            manifestVisuals.end(
                                    level,
                                    finished.retractionId(),
                                    visualCenter(sourceOperation),
                                    finished.phase()
                                            == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.COMPLETED
                                            ? PacketPrefabVisualEnd.Result.COMPLETED
                                            : PacketPrefabVisualEnd.Result.CONFLICTED
                            );
                        }
                        return;
                    }
                    var registry = BlueprintRegistrySavedData.get(level);
                    var record = registry.get(next.blueprintId());
                    // A rollback retraction restores the blueprint's existing structure instead of
                    // publishing the captured result.
                    boolean rollback = sourceOperation != null && (sourceOperation.phase()
                            == DeploymentOperationPhase.ROLLING_BACK
                            || sourceOperation.phase()
                            == DeploymentOperationPhase.ROLLED_BACK);
                    var resultIntent = retractionResults.load(next.retractionId());
                    var committedStructure = !rollback && resultIntent != null ? resultIntent.result() : null;
                    // A replay is detected by the blueprint already being READY with the captured
                    // structure at the expected revision plus 1, or READY at all for a rollback.
                    boolean alreadyReady = record != null
                            && record.lifecycle() == BlueprintLifecycle.READY
                            && (rollback || committedStructure != null
                            && record.structure().equals(committedStructure)
                            && record.revision() == resultIntent.expectedRevision() + 1L);
                    // A first commit needs a DEPLOYED or ROLLING_BACK blueprint at exactly the
                    // expected revision and a successful compare-and-set. For example, with
                    // expected revision 7, a blueprint at 7 moves to READY, while a blueprint at 8
                    // that is already READY with the same structure counts as a replay.
                    boolean committed = record != null
                            && (record.lifecycle() == BlueprintLifecycle.DEPLOYED
                            || record.lifecycle() == BlueprintLifecycle.ROLLING_BACK)
                            && (rollback || committedStructure != null
                            && record.revision() == resultIntent.expectedRevision())
                            && registry.compareAndSet(
                            record.revision(),
                            next.currentDeployment() != null
                                    ? record.withReadyStructure(committedStructure)
                                    : new BlueprintRecord(
                                    record.blueprintId(),
                                    BlueprintLifecycle.READY,
                                    rollback ? record.structure() : committedStructure,
                                    record.displayName(),
                                    record.ownerId(),
                                    null,
                                    record.revision() + 1L
                            )
                    );
                    if (alreadyReady || committed) {
                        next = next.phase(com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.COMPLETED);
                        manifestRetractions.save(next);
                        LOGGER.info(
                                "Manifest retraction completed: retraction={}, deployment={}, blueprint={}, dimension={}, rollback={}, tasks={}",
                                next.retractionId(),
                                next.deploymentOperationId(),
                                next.blueprintId(),
                                next.dimension(),
                                rollback,
                                next.taskCount()
                        );
                        // Only a source still ROLLING_BACK is moved to ROLLED_BACK, through the
                        // conditional phase update.
                        if (sourceOperation != null
                                && sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                            operations.updatePhase(
                                    sourceOperation.operationId(),
                                    DeploymentOperationPhase.ROLLING_BACK,
                                    DeploymentOperationPhase.ROLLED_BACK
                            );
                        }
                        var player = server.m_6846_().m_11259_(next.actorId());
                        var legacy = BlueprintSavedData.get(level);
                        if (legacy.get(next.blueprintId()) != null) {
                            legacy.retract(next.blueprintId());
                        }
                        // Asset reconciliation may need the actor online or may fail on its own;
                        // the retraction stays COMPLETED and reconcilePendingRetractions retries
                        // it before acknowledgement.
                        try {
                            reconcileManifestRetractionAssets(next);
                        } catch (IOException | RuntimeException assetFailure) {
                            LOGGER.error(
                                    "Retraction {} asset reconciliation deferred; terminal retry retained",
                                    next.retractionId(),
                                    assetFailure
                            );
                        }
                        if (player != null) {
                            syncPlayerBlueprints(player);
                        }
                        PacketSyncBlueprintStates.sendToAll(
                                next.blueprintId(),
                                PrefabBlueprintItem.BlueprintState.READY,
                                null,
                                null
                        );
                        if (profile.effectsEnabled()
                                && (sourceOperation != null || next.currentDeployment() != null)
                                && !rollback) {
                            manifestVisuals.end(
                                    level,
                                    next.retractionId(),
                                    retractionVisualCenter(next, sourceOperation),
                                    PacketPrefabVisualEnd.Result.COMPLETED
                            );
                        }
                        return;
                    }
                    // A failed compare-and-set that is not a replay means the blueprint changed
                    // during the commit, so the retraction conflicts and keeps its fence.
                    next = next.conflict("blueprint registry changed during retraction commit");
                    manifestRetractions.save(next);
                    retainTechnicalFailure(next);
                    if (assemblyWorkPerformed) {
                        return;
                    }
                } catch (IOException | RuntimeException failure) {
                    failManifestRetraction(retraction, failure);
                    if (assemblyWorkPerformed || worldWorkPerformed) {
                        return;
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Manifest retraction failed to advance", failure);
        }
    }

    /**
     * Isolates one failing retraction so other work continues. Only unfinished encounter-owned
     * cleanup gets a failed phase written; other modes keep their durable phase for later
     * reconciliation. The lease release, encounter lock release and watch removal each sit in
     * their own finally, so each still runs when an earlier one throws.
     */
    private void failManifestRetraction(ManifestRetractionRecord retraction, Exception exception) {
        String failure = "Retraction isolated: " + (
                exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()
        );
        try {
            ManifestRetractionRecord current = manifestRetractions.load(retraction.retractionId());
            if (current != null
                    && !current.phase().terminal()
                    && current.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                ManifestRetractionRecord next = current.failed(failure);
                try {
                    // When the encounter service can reconcile the instance, its record replaces
                    // the plain failed one; otherwise the plain failed record is saved.
                    next = encounters.abandonUnavailableRetraction(current, failure);
                } catch (IOException | RuntimeException reconcile) {
                    LOGGER.error("Retraction {} instance reconciliation failed; residual retained",
                            retraction.retractionId(), reconcile);
                }
                manifestRetractions.save(next);
                LOGGER.error("Retraction {} isolated; other prefab jobs may continue",
                        retraction.retractionId(), exception);
            } else {
                LOGGER.error("Retraction {} reconciliation deferred; durable phase retained",
                        retraction.retractionId(), exception);
            }
        } catch (IOException | RuntimeException failureSaveFailure) {
            LOGGER.error("Retraction {} reconciliation persistence failed; journal retained",
                    retraction.retractionId(), failureSaveFailure);
        } finally {
            try {
                manifestRetractionRuntime.suspend(retraction);
            } catch (RuntimeException cleanup) {
                LOGGER.error("Retraction {} lease/cache release failed; other jobs may continue",
                        retraction.retractionId(), cleanup);
            } finally {
                try {
                    if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        coordinator.locks().release(retraction.retractionId());
                    }
                } catch (RuntimeException cleanup) {
                    LOGGER.error("Retraction {} region lock release failed", retraction.retractionId(), cleanup);
                } finally {
                    manifestRetractionProgress.remove(retraction.retractionId());
                }
            }
        }
    }

    /**
     * Settles refunds and returned items for a completed retraction and returns false when that
     * has to wait, usually for the actor to come online. Current-world retractions settle only
     * their own refund. Rollbacks of full-box deployments refund the source's charge and one-use
     * item once. Other rollbacks also return the consumed one-use item.
     */
    private boolean reconcileManifestRetractionAssets(ManifestRetractionRecord retraction) throws IOException {
        if (retraction.currentDeployment() != null) {
            if (retraction.phase() != ManifestRetractionPhase.COMPLETED) {
                throw new IOException("Retraction assets cannot settle before completion");
            }
            ServerPlayer player = server.m_6846_().m_11259_(retraction.actorId());
            return player != null && reconcileManifestRetractionRefund(player, retraction);
        }

        DeploymentOperationRecord source = Optional.ofNullable(
                operations.getById(retraction.deploymentOperationId())
        ).orElseThrow(() -> new IOException("Retraction asset source is missing"));
        if (!source.blueprintId().equals(retraction.blueprintId())
                || !source.dimension().equals(retraction.dimension())
                || retraction.phase() != ManifestRetractionPhase.COMPLETED) {
            throw new IOException("Retraction asset identity mismatch");
        }
        // A rollback is identified by the source operation's phase, not by the retraction record.
        boolean rollback = source.phase() == DeploymentOperationPhase.ROLLING_BACK
                || source.phase() == DeploymentOperationPhase.ROLLED_BACK;
        if (rollback && source.blockPlacementPolicy().requiresFullBoxProtection()) {
            ServerPlayer payer = server.m_6846_().m_11259_(source.actorId());
            if (payer == null) {
                return false;
            }
            SoulSettlementLedger.RefundResult refunded = settlementLedger.refund(source, payer);
            // NOT_APPLIED is accepted as settled, since there was nothing to refund.
            if (refunded != SoulSettlementLedger.RefundResult.REFUNDED
                    && refunded != SoulSettlementLedger.RefundResult.NOT_APPLIED) {
                return false;
            }
            if (source.consumeOneUse()) {
                refundConsumedOneUseOnce(payer, retraction);
            }
            return true;
        }
        ServerPlayer player = server.m_6846_().m_11259_(retraction.actorId());
        if (player == null) {
            return false;
        }
        if (!reconcileManifestRetractionRefund(player, retraction)) {
            return false;
        }
        if (rollback) {
            refundConsumedOneUse(player, retraction);
        }
        return true;
    }

    /**
     * Two paths. When RetractionSoulCosts applies, the settlement is applied and the cost store
     * finishes it against the captured result. Otherwise a positive delta is paid once, guarded by
     * a retraction receipt list in the player's persistent data. For example, a second call for a
     * retraction whose id is already in the list returns true without paying again.
     */
    private boolean reconcileManifestRetractionRefund(
            ServerPlayer player,
            ManifestRetractionRecord retraction
    ) throws IOException {
        if (RetractionSoulCosts.applies(retraction.retractionId(), retraction.settlement())) {
            if (settlementLedger.apply(
                    retraction.settlement(), retraction.retractionId(), retraction.actorId(), player
            ) != SoulSettlementLedger.ApplyResult.APPLIED) return false;
            RetractionResultStore.Intent result = retractionResults.load(retraction.retractionId());
            if (result == null || result.result() == null) {
                throw new IOException("retraction cost result missing");
            }
            return retractionSoulCosts.finish(
                    retraction.retractionId(), retraction.actorId(), retraction.blueprintId(),
                    retraction.settlement(), result.result(), player
            );
        }
        // Receipts of already refunded retractions, as string tags (type 8)
        ListTag receipts = player.getPersistentData()
                .m_128437_("GoeticLegacyManifestRetractionRefunds", 8);
        String id = retraction.retractionId().toString();
        for (int index = 0; index < receipts.size(); index++) {
            if (id.equals(receipts.m_128778_(index))) {
                return true;
            }
        }
        // Soul energy is added before the receipt is written, all in memory on the player; the
        // retirement code later checks that the saved player data matches.
        if (retraction.settlement().delta() > 0) {
            GoetySoulEnergyHelper.addSoulEnergy(
                    player, retraction.settlement().delta()
            );
        }
        receipts.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestRetractionRefunds", receipts
        );
        return true;
    }

    /**
     * Refreshes the watch first, so an entry exists, then logs only when the reason differs from
     * the last one and stores the new reason.
     */
    private void observeManifestRetractionWait(
            ManifestRetractionRecord retraction,
            String reason
    ) {
        observeManifestRetraction(retraction);
        ManifestRetractionProgressWatch watch = manifestRetractionProgress
                .get(retraction.retractionId());
        if (watch != null && !watch.waitReason().equals(reason)) {
            LOGGER.info("Manifest retraction {} waiting: {}",
                    retraction.retractionId(), reason);
            manifestRetractionProgress.put(
                    retraction.retractionId(),
                    new ManifestRetractionProgressWatch(
                            watch.fingerprint(), watch.lastProgressNanos(),
                            watch.lastWarningNanos(), watch.lastProgressTick(), reason
                    )
            );
        }
    }

    /**
     * Fingerprint is phase ordinal shifted 48 bits, XOR task index shifted 32, XOR cursor. A new
     * value resets the times and records the current server tick for the encounter timeout; an
     * unchanged one warns at most once every 60 s.
     */
    private void observeManifestRetraction(ManifestRetractionRecord retraction) {
        long fingerprint = ((long) retraction.phase().ordinal() << 48)
                ^ ((long) retraction.taskIndex() << 32) ^ retraction.cursor();
        long now = System.nanoTime();
        ManifestRetractionProgressWatch watch = manifestRetractionProgress.get(retraction.retractionId());
        if (watch == null || watch.fingerprint() != fingerprint) {
            manifestRetractionProgress.put(retraction.retractionId(),
                    new ManifestRetractionProgressWatch(fingerprint, now, now, server.m_129921_()));
            return;
        }
        if (now - watch.lastWarningNanos() < 60_000_000_000L) {
            return;
        }

        LOGGER.warn(
                "Manifest retraction {} has made no durable progress for {}s; phase={}, task={}/{}, cursor={}, lastError={}",
                retraction.retractionId(), (now - watch.lastProgressNanos()) / 1_000_000_000L,
                retraction.phase(), retraction.taskIndex(), retraction.taskCount(),
                retraction.cursor(), retraction.lastError()
        );
        manifestRetractionProgress.put(retraction.retractionId(),
                new ManifestRetractionProgressWatch(fingerprint, watch.lastProgressNanos(), now,
                        watch.lastProgressTick(), watch.waitReason()));
    }

    /**
     * Passes the player's id and the result of the player's m_20310_(2) check as the administrator
     * flag to stopJob.
     */
    public synchronized void stopDeployment(ServerPlayer player, UUID operationId) throws IOException {
        stopJob(player.m_20148_(), player.m_20310_(2), operationId);
    }

    public record JobMenuStatus(String name, String waitReason) {}

    /**
     * Looks the id up as an operation, a retraction or a legacy Job, in that order, to find a
     * blueprint and dimension. Without a registry entry the name falls back to the first eight
     * characters of the id, for example 3f2a9c1d.
     */
    public JobMenuStatus jobMenuStatus(UUID id) throws IOException {
        var op = operations.getById(id);
        var r = manifestRetractions.getById(id);
        var job = coordinator.get(id);
        UUID blueprintId = op != null ? op.blueprintId() : r != null ? r.blueprintId()
                : job != null ? job.blueprintId() : null;
        ResourceLocation dim = op != null ? op.dimension() : r != null ? r.dimension()
                : job != null ? job.dimension() : null;
        ServerLevel level = dim == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        BlueprintRecord blueprint = level == null || blueprintId == null ? null
                : BlueprintRegistrySavedData.get(level).get(blueprintId);
        String name = blueprint == null ? id.toString().substring(0, 8) : blueprint.displayName();
        return new JobMenuStatus(name, jobWaitReasons.getOrDefault(id, ""));
    }

    /**
     * A missing intent gives false, since isAbandonment accepts null.
     */
    public boolean isAbandoning(UUID id) {
        return isAbandonment(pendingStops.get(id));
    }

    /**
     * Active means still holding the actor's attention. A task with an unfinished stop counts, and
     * so do version-1 failures, because they keep their fence until abandoned. A construction
     * transaction counts only while its Phase is CHECKING.
     */
    public boolean isTaskActive(UUID id) throws IOException {
        if (pendingStops.containsKey(id)) return true;
        DeploymentOperationRecord operation = operations.getById(id);
        if (operation != null) {
            return !operation.phase().terminal()
                    || operation.lifecycleContractVersion() == 1
                            && operation.phase() == DeploymentOperationPhase.FAILED;
        }
        ManifestRetractionRecord retraction = manifestRetractions.getById(id);
        if (retraction != null) {
            return !retraction.phase().terminal()
                    || retraction.lifecycleContractVersion() == 1
                            && (retraction.phase() == ManifestRetractionPhase.FAILED
                                    || retraction.phase() == ManifestRetractionPhase.CONFLICTED);
        }
        PrefabJobRecord legacy = coordinator.get(id);
        if (legacy != null) return !legacyTerminal(legacy);
        var tx = new ConstructionTransactionStore(worldRoot).load(id);
        return tx != null && "CHECKING".equals(tx.m_128461_("Phase"));
    }

    /**
     * Lists up to 256 tasks the actor can pause, stop or abandon, without duplicates. A deployment
     * that has an unfinished retraction is left out, since the retraction stands for it. Running
     * tasks sort before paused ones, then by id text.
     */
    public synchronized List<UUID> interruptibleJobs(UUID actor) throws IOException {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for (CompoundTag intent : pendingStops.values()) {
            if (isAbandonment(intent) && actor.equals(intent.m_128342_("Actor")))
                result.add(intent.m_128342_("Operation"));
        }
        for (var r : Stream.concat(manifestRetractions.active().stream(), manifestRetractions.pending().stream()).toList())
            if (isTaskActive(r.retractionId()) && r.actorId().equals(actor)
                    && r.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
                result.add(r.retractionId());
        for (var op : Stream.concat(operations.active().stream(), operations.pending().stream()).toList())
            if (isTaskActive(op.operationId()) && op.actorId().equals(actor)
                    && !isSystemPlatformOperation(op) && !EncounterPrefabService.isEncounterOperation(op)
                    && manifestRetractions.active().stream().noneMatch(active -> !active.phase().terminal()
                            && active.deploymentOperationId().equals(op.operationId())))
                result.add(op.operationId());
        for (PrefabJobRecord job : coordinator.all())
            if (job.actorId().equals(actor) && !legacyTerminal(job)) result.add(job.jobId());
        for (var tx : new ConstructionTransactionStore(worldRoot).all())
            if (actor.equals(tx.m_128342_("Actor")) && "CHECKING".equals(tx.m_128461_("Phase")))
                result.add(tx.m_128342_("Id"));
        return result.stream().sorted(Comparator.<UUID, Boolean>comparing(pausedOperations::contains)
                .thenComparing(UUID::toString)).limit(256).toList();
    }

/**
 * Which store a stop intent targets; the name is written into the intent's TargetKind.
 */
public enum StopKind {
    DEPLOYMENT,
    RETRACTION,
    LEGACY,
    ABANDONMENT
}

/**
 * noWorldWrites tells the caller whether the stop was recorded without world changes, which
 * decides whether payment can be refunded.
 */
public record StopResult(StopKind kind, UUID id, boolean noWorldWrites) {
}

/**
 * Rejects any id that is paused, has a pending stop, or whose deployment or retraction record is
 * ABANDONED or RETIRING, so such work is never restarted through an ordinary request.
 */
public synchronized void requireRunnable(UUID id) throws IOException {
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

/**
 * The same id is applied to all three stores, since the caller may not know which one holds the
 * task.
 */
private void excludeFromWork(UUID id, boolean excluded) throws IOException {
    operations.setRunnable(id, !excluded);
    manifestRetractions.setRunnable(id, !excluded);
    coordinator.setRunnable(id, !excluded);
}

/**
 * Builds a pause tag from whichever journal holds the id. System platform operations and encounter
 * cleanup are refused because they have their own recovery. Bounds are saved as six ints, minimum
 * corner then maximum corner. A retraction of an older deployment also records its
 * LinkedOperation, so pausing it isolates the source operation too.
 */
private CompoundTag suspensionFor(UUID id) throws IOException {
    DeploymentOperationRecord operation = operations.getById(id);
    ManifestRetractionRecord retraction = manifestRetractions.getById(id);
    PrefabJobRecord legacy = coordinator.get(id);
    CompoundTag tag = new CompoundTag();
    tag.m_128362_("Operation", id);
    tag.m_128379_("Paused", true);
    BoundingBox bounds;
    if (operation != null) {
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
        // A retraction whose source region cannot be found cannot be fenced, so it cannot be
        // paused here.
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
    tag.m_128385_("Bounds", new int[]{bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
            bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()});
    return tag;
}

/**
 * Applies a pause: saves the intent, fences the region, marks the id paused and not runnable,
 * suspends its leases and clears every in-memory cache and watch for it. A saved tag whose Version
 * is 1 is rebuilt from the current journals instead of being used as stored.
 */
private void restoreSuspension(CompoundTag saved) throws IOException {
    CompoundTag tag = saved.m_128451_("Version") == 1
            ? suspensionFor(saved.m_128342_("Operation"))
            : saved.m_6426_();
    UUID id = tag.m_128342_("Operation");
    int[] boundValues = tag.m_128465_("Bounds");
    BoundingBox bounds = new BoundingBox(boundValues[0], boundValues[1], boundValues[2],
            boundValues[3], boundValues[4], boundValues[5]);
    ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
    // A dimension text that cannot be parsed is rejected before any fence is applied.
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
    captureTasks.releaseOperation(id);
    captureEngine.releaseReadContext(id);
    captureProgress.remove(id);
    deployContexts.remove(id);
    deploymentProgress.remove(id);
    manifestWorkloads.remove(id);
    manifestRetractionProgress.remove(id);
    jobWaitReasons.remove(id);
    // The linked source operation is isolated as well, so it cannot advance while its retraction
    // is paused.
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
    if (level != null) {
        PrefabJobRecord legacy = coordinator.get(id);
        if (legacy != null) {
            visuals.stop(level, legacy);
        }
        // Effects end as INTERRUPTED even when nothing was running; this runs only while the
        // dimension is loaded.
        manifestVisuals.end(level, id, bounds.m_162394_(),
                PacketPrefabVisualEnd.Result.INTERRUPTED);
    }
}

/**
 * Pauses or resumes one task for its owner or an administrator, between steps on the server
 * thread. Pausing saves the intent to the pause store before applying it, so recovery replays it.
 * Resuming checks that the slot, dimension, blueprint, data and region are all still usable before
 * unpausing.
 */
public synchronized void setJobPaused(@Nullable UUID requester, boolean administrator, UUID id,
        boolean paused) throws IOException {
    if (!server.m_18695_()) {
        throw new IOException("Prefab controls require the server thread");
    }
    if (advancing) {
        throw new IOException("Wait for the current prefab step before controlling the task");
    }
    // An id found in no journal may be a construction site check; pausing one only cancels an
    // unpaid check, and any other request is refused.
    if (operations.getById(id) == null && manifestRetractions.getById(id) == null
            && coordinator.get(id) == null) {
        CompoundTag tx = new ConstructionTransactionStore(worldRoot).load(id);
        if (tx != null) {
            requireStopAccess(requester, administrator, tx.m_128342_("Actor"));
            ServerPlayer actor = server.m_6846_().m_11259_(tx.m_128342_("Actor"));
            if (paused && actor != null && ConstructionManufacturingService.cancelChecking(actor, id)) {
                return;
            }
            throw new IOException("Only unpaid site checks can be cancelled here");
        }
    }
    DeploymentOperationRecord source = operations.getById(id);
    if (source != null) {
        requireStopAccess(requester, administrator, source.actorId());
        // A deployment being retracted is controlled through its retraction
        for (ManifestRetractionRecord candidate : manifestRetractions.active()) {
            if (candidate.deploymentOperationId().equals(id)) {
                id = candidate.retractionId();
                break;
            }
        }
    }
    // The cached pause tag is preferred, so a task whose journal changed while paused still
    // resumes against the fence it was paused with.
    CompoundTag tag = suspensionIntents.containsKey(id)
            ? suspensionIntents.get(id).m_6426_() : suspensionFor(id);
    requireStopAccess(requester, administrator, tag.m_128342_("Actor"));
    // A task being permanently abandoned cannot be paused or resumed.
    if (isAbandoning(id)) {
        throw new IOException(
                "Permanent abandonment is finishing; this task cannot resume");
    }
    if (paused) {
        // Pausing an already paused task does nothing.
        if (pausedOperations.contains(id)) {
            return;
        }
        DeploymentOperationRecord op = operations.getById(id);
        ManifestRetractionRecord r = manifestRetractions.getById(id);
        PrefabJobRecord job = coordinator.get(id);
        // Finished tasks cannot be paused.
        if (op != null && op.phase().terminal()
                || r != null && r.phase().terminal()
                || job != null && legacyTerminal(job)) {
            throw new IOException("Task is already terminal");
        }
        new DeploymentPauseStore(worldRoot).save(tag);
        restoreSuspension(tag);
    } else {
        // Resuming a task that is not paused does nothing.
        if (!pausedOperations.contains(id)) {
            return;
        }
        if (pendingStops.containsKey(id)) {
            throw new IOException("Stopped task cannot be resumed; settlement review required");
        }
        // The task itself is still in pausedOperations at this point, so this only finds another
        // unpaused ordinary task of the same actor.
        if (hasActiveJob(tag.m_128342_("Actor"))) {
            throw new IOException("Another ordinary task is using your construction slot");
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                dimension));
        ServerPlayer actor = server.m_6846_().m_11259_(tag.m_128342_("Actor"));
        // The actor must be online and in the task's dimension, which lets the payment and
        // placement checks run for them.
        if (level == null || actor == null || actor.m_284548_() != level) {
            throw new IOException("Return to this task's dimension before resuming");
        }
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(
                tag.m_128342_("Blueprint"));
        PrefabJobRecord legacy = coordinator.get(id);
        // Only a capture/remove Job may resume without a registry blueprint, since it creates the
        // blueprint itself.
        if (blueprint == null && (legacy == null
                || legacy.type() != JobType.CAPTURE_REMOVE)) {
            throw new IOException("Blueprint is missing; task remains isolated");
        }
        // A legacy Job resumes only when its capture graph and source and result blobs are all
        // still present.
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
            // Deployments and the sources of older retractions must still pass the preparer's
            // acceptance checks.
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
        // Nothing else may have claimed the saved box while the task was paused; the task's own
        // locks and linked operation are ignored.
        int[] b = tag.m_128465_("Bounds");
        requireRegionAvailable(dimension, new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
                id, tag.m_128403_("LinkedOperation") ? tag.m_128342_("LinkedOperation") : null);
        // The unpaused state is saved before any in-memory fence is dropped, so a crash here
        // restores a running task instead of losing its pause.
        tag.m_128379_("Paused", false);
        new DeploymentPauseStore(worldRoot).save(tag);
        suspensionIntents.remove(id);
        pausedOperations.remove(id);
        excludeFromWork(id, false);
        if (tag.m_128403_("LinkedOperation")) {
            UUID linked = tag.m_128342_("LinkedOperation");
            pausedOperations.remove(linked);
            excludeFromWork(linked, false);
        }
        // A non-legacy task drops the region lock it held while paused; a legacy Job keeps its
        // lock here.
        if (coordinator.get(id) == null) {
            coordinator.locks().release(id);
        }
        // Only deployments, including legacy deploy Jobs, release the pause quarantine here.
        if (op != null || legacy != null && legacy.type() == JobType.DEPLOY) {
            quarantines.release(id);
        }
    }
}

/**
 * Public form without a related id.
 */
public void requireRegionAvailable(ResourceLocation dimension, BoundingBox bounds,
        @Nullable UUID excluded) throws IOException {
    requireRegionAvailable(dimension, bounds, excluded, null);
}

/**
 * Throws when the box touches any region lock, running deployment or active retraction in the same
 * dimension other than the excluded or related task. For example, resuming a retraction excludes
 * itself and its linked source operation.
 */
private void requireRegionAvailable(ResourceLocation dimension, BoundingBox bounds,
        @Nullable UUID excluded, @Nullable UUID related) throws IOException {
    for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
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
            BoundingBox protectedBounds = retractionBounds(r);
            if (protectedBounds != null && r.dimension().equals(dimension)
                    && intersects(protectedBounds, bounds)) {
                throw new IOException(
                        "Region overlaps prefab retraction " + r.retractionId());
            }
        }
    }
}

/**
 * Stops a task immediately between steps. Paused tasks must be resumed or reviewed first.
 * Version-1 deployments and retractions may only be stopped while they are unstarted; once started
 * they must be paused or abandoned. The id is looked up as a deployment, then a retraction, then a
 * legacy Job.
 */
public synchronized StopResult stopJob(@Nullable UUID requester, boolean administrator, UUID id)
        throws IOException {
    if (!server.m_18695_() || advancing) {
        throw new IOException("Prefab controls require a boundary between server steps");
    }
    if (pausedOperations.contains(id)) {
        throw new IOException("Task is isolated; resume or review before ending it");
    }
    DeploymentOperationRecord deployment = operations.getById(id);
    if (deployment != null) {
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

/**
 * Records a stop intent for a deployment, or reuses the saved one, and tries to finish it at once.
 * While it runs the id is queued and excluded from work. If finishing throws, the intent stays
 * queued and excluded, and advanceJobs retries it every 1200 ticks.
 */
private StopResult stopDeployment(@Nullable UUID requester, boolean administrator,
        DeploymentOperationRecord operation) throws IOException {
    requireStopAccess(requester, administrator, operation.actorId());
    if (isSystemPlatformOperation(operation)) {
        throw new IOException("Use the personal-court recovery command");
    }
    DeploymentStopStore store = new DeploymentStopStore(worldRoot);
    UUID id = operation.operationId();
    CompoundTag intent = store.get(id);
    if (intent == null) {
        // A terminal deployment can be stopped only when it is a version-1 FAILED operation that
        // never started, which lets its charge be released.
        if (operation.phase().terminal()
                && (operation.lifecycleContractVersion() != 1
                || operation.phase() != DeploymentOperationPhase.FAILED
                || !isUnstartedDeployment(operation))) {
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
        // Version-1 operations count as write-free only when unstarted; other operations use their
        // durable task facts.
        intent.m_128379_("NoWorldWrites",
                operation.lifecycleContractVersion() == 1
                        ? isUnstartedDeployment(operation)
                        : deploymentHasNoWorldWrites(operation));
        store.save(intent);
    }
    // A stop that already completed just reports its stored result.
    if (intent.m_128471_("Complete")) {
        return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
    }
    if (intent.m_128471_("NoWorldWrites")) {
        refundableStops.add(id);
    }
    pendingStops.put(id, intent);
    excludeFromWork(id, true);
    manifestRuntime.suspend(id);
    finishStopIntent(intent);
    pendingStops.remove(id);
    excludeFromWork(id, false);
    return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
}

/**
 * Operations without full-box protection are write-free only in PREPARED or BASELINING. Full-box
 * operations must pass acceptance, must not have a clearing pass that may have written, and must
 * have every task PENDING with no snapshot and zero cursors. Any read failure counts as written,
 * so the stop is never refundable on unknown facts.
 */
private boolean deploymentHasNoWorldWrites(DeploymentOperationRecord operation) {
    if (!operation.blockPlacementPolicy().requiresFullBoxProtection()) {
        return operation.phase() == DeploymentOperationPhase.PREPARED
                || operation.phase() == DeploymentOperationPhase.BASELINING;
    }
    try {
        manifestPreparer().validateAccepted(operation);
        if (operation.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD
                && new PermanentClearStore(worldRoot).load(operation).mayHaveWritten()) {
            return false;
        }
        return manifestTasks.loadOperation(operation.operationId()).stream().allMatch(task ->
                task.snapshot() == null && task.cursor() == 0 && task.finalizeCursor() == 0
                        && task.phase() == ChunkTaskPhase.PENDING);
    } catch (IOException | RuntimeException unknown) {
        LOGGER.error("Operation {} write facts unavailable; stop remains non-refundable and isolated",
                operation.operationId(), unknown);
        return false;
    }
}


	/**
	 * Records a retraction stop and finishes it at once. A terminal retraction is refused unless
	 * it is a version-1 FAILED or CONFLICTED one that never started. COMMITTING retractions and
	 * sources still ROLLING_BACK must finish first.
	 */
	private StopResult stopManifestRetraction(@Nullable UUID requester, boolean administrator, ManifestRetractionRecord retraction) throws IOException
	{
		requireStopAccess(requester, administrator, retraction.actorId());
		if(retraction.phase().terminal() && (retraction.lifecycleContractVersion() != 1 || (retraction.phase() != ManifestRetractionPhase.FAILED && retraction.phase() != ManifestRetractionPhase.CONFLICTED) || !isUnstartedRetraction(retraction)))
		{
			throw new IOException("Retraction is already terminal");
		}
		if(retraction.phase() == ManifestRetractionPhase.COMMITTING)
		{
			throw new IOException("Retraction commit must finish before stopping");
		}
		DeploymentOperationRecord source = operations.getById(retraction.deploymentOperationId());
		if(source != null && source.phase() == DeploymentOperationPhase.ROLLING_BACK)
		{
			throw new IOException("Rollback must finish before stopping");
		}
		// Version-1 retractions are write-free only when unstarted; others only while PREPARED.
		boolean noWorldWrites = retraction.lifecycleContractVersion() == 1 ? isUnstartedRetraction(retraction) : retraction.phase() == ManifestRetractionPhase.PREPARED;
		CompoundTag intent = new CompoundTag();
		intent.m_128362_("Operation", retraction.retractionId());
		intent.m_128362_("Actor", retraction.actorId());
		intent.m_128359_("TargetKind", StopKind.RETRACTION.name());
		intent.m_128379_("NoWorldWrites", noWorldWrites);
		new DeploymentStopStore(worldRoot).save(intent);
		pendingStops.put(retraction.retractionId(), intent);
		excludeFromWork(retraction.retractionId(), true);
		manifestRetractionRuntime.suspend(retraction);
		finishStopIntent(intent);
		pendingStops.remove(retraction.retractionId());
		excludeFromWork(retraction.retractionId(), false);
		return new StopResult(StopKind.RETRACTION, retraction.retractionId(), noWorldWrites);
	}

	/**
	 * Legacy stops are write-free only for non-retract Jobs that have not moved, either in
	 * PREPARING or PREPARED with both cursors at zero; a retraction is never counted as
	 * write-free.
	 */
	private StopResult stopLegacyJob(@Nullable UUID requester, boolean administrator, PrefabJobRecord job) throws IOException
	{
		requireStopAccess(requester, administrator, job.actorId());
		if(job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED || job.phase() == JobPhase.CONFLICTED)
		{
			throw new IOException("Job is already terminal: " + job.phase());
		}
		boolean noWorldWrites = (job.phase() == JobPhase.PREPARING && job.type() != JobType.RETRACT)
				|| (job.phase() == JobPhase.PREPARED && job.type() != JobType.RETRACT
				&& job.quarantineCursor() == 0 && job.cursor() == 0);
		CompoundTag intent = new CompoundTag();
		intent.m_128362_("Operation", job.jobId());
		intent.m_128362_("Actor", job.actorId());
		intent.m_128359_("TargetKind", StopKind.LEGACY.name());
		intent.m_128379_("NoWorldWrites", noWorldWrites);
		new DeploymentStopStore(worldRoot).save(intent);
		pendingStops.put(job.jobId(), intent);
		excludeFromWork(job.jobId(), true);
		finishStopIntent(intent);
		pendingStops.remove(job.jobId());
		excludeFromWork(job.jobId(), false);
		return new StopResult(StopKind.LEGACY, job.jobId(), noWorldWrites);
	}

	/**
	 * Intents with no TargetKind are treated as deployment stops.
	 */
	private void finishStopIntent(CompoundTag intent) throws IOException
	{
		String kind = intent.m_128441_("TargetKind")
				? intent.m_128461_("TargetKind")
				: StopKind.DEPLOYMENT.name();
		switch(StopKind.valueOf(kind))
		{
			case DEPLOYMENT -> finishDeploymentStop(intent);
			case RETRACTION -> finishManifestRetractionStop(intent);
			case LEGACY -> finishLegacyStop(intent);
			case ABANDONMENT -> finishAbandonment(intent);
		}
	}

	/**
	 * Finishes a retraction stop and returns early when already complete. Encounter cleanup is
	 * abandoned through the encounter service. A player-mode retraction of an encounter source is
	 * failed without a blueprint change. A version-1 write-free stop becomes CANCELLED and bumps
	 * the blueprint revision to release its preparation, and any other stop fails the retraction
	 * and marks the blueprint broken when world writes may exist.
	 */
	private void finishManifestRetractionStop(CompoundTag intent) throws IOException
	{
		if(intent.m_128471_("Complete")) return;
		UUID id = intent.m_128342_("Operation");
		jobWaitReasons.remove(id);
		ManifestRetractionRecord stopped = manifestRetractions.load(id);
		if(stopped == null) throw new IOException("Stopped retraction journal missing: " + id);
		UUID sourceId = stopped.deploymentOperationId();
		DeploymentOperationRecord source = operations.getById(sourceId);
		if(stopped.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
		{
			if(source == null) throw new IOException("Stopped encounter source missing");
			stopped = encounters.abandonRetraction(source, stopped,
					"Stopped by administrator; residual tower content retained");
			manifestRetractions.save(stopped);
			coordinator.locks().release(id);
			manifestRetractionRuntime.suspend(stopped);
			manifestRetractionProgress.remove(id);
			completeStopIntent(intent);
			return;
		}
		if(source != null && EncounterPrefabService.isEncounterOperation(source))
		{
			manifestRetractions.save(stopped
					.failed("Invalid player capture mode for encounter source; no blueprint mutation"));
			manifestRetractionRuntime.suspend(stopped);
			completeStopIntent(intent);
			return;
		}
		// A retraction that is already FAILED is accepted, so replaying a stop after a crash is
		// harmless; any other terminal phase throws.
		if(stopped.lifecycleContractVersion() == 1 && intent.m_128471_("NoWorldWrites"))
		{
			stopped = stopped.phase(ManifestRetractionPhase.CANCELLED);
			manifestRetractions.save(stopped);
		}
		else if(!stopped.phase().terminal())
		{
			stopped = stopped.failed("Stopped by player or administrator; partial world content retained");
			manifestRetractions.save(stopped);
		}
		else if(stopped.phase() != ManifestRetractionPhase.FAILED)
		{
			throw new IOException("Retraction is already terminal: " + stopped.phase());
		}
		manifestRetractionRuntime.suspend(stopped);
		manifestRetractionProgress.remove(id);
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
		if(level == null) throw new IOException("Stopped retraction dimension missing");
		if(!intent.m_128471_("NoWorldWrites")) markBlueprintBroken(level, stopped.blueprintId());
		if(stopped.phase() == ManifestRetractionPhase.CANCELLED)
		{
			BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
			BlueprintRecord blueprint = registry.get(stopped.blueprintId());
			RetractionResultStore.Intent result = retractionResults.load(id);
			if(result == null || blueprint == null) throw new IOException("Cancelled preparation identity missing");
			// Cancelling moves the blueprint from the expected revision to one above it without
			// other changes. On replay, a blueprint already one above is accepted. For example,
			// with expected 7, a blueprint at 7 is moved to 8, one at 8 is accepted, and one at 9
			// throws.
			if(blueprint.revision() == result.expectedRevision())
			{
				if(!matchesRetractionPlacement(stopped, blueprint) || !registry.compareAndSet(blueprint.revision(), new BlueprintRecord(blueprint.blueprintId(), blueprint.lifecycle(), blueprint.structure(), blueprint.displayName(), blueprint.ownerId(), blueprint.deployment(), blueprint.revision() + 1L, blueprint.activeOperationId(), blueprint.traits())))
				{
					throw new IOException("Cancelled preparation changed before release");
				}
			}
			else if(blueprint.revision() != result.expectedRevision() + 1L)
			{
				throw new IOException("Cancelled preparation revision changed");
			}
		}
		// The stop is saved as complete before the cancelled retraction releases its fence and is
		// acknowledged.
		completeStopIntent(intent);
		if(stopped.phase() == ManifestRetractionPhase.CANCELLED)
		{
			coordinator.locks().release(id);
			quarantines.release(id);
			captureTasks.releaseOperation(id);
			manifestRetractions.acknowledge(stopped);
		}
		LOGGER.warn("[PrefabManifest] Stopped retraction {} noWorldWrites={} partial content retained", id, Boolean.valueOf(intent.m_128471_("NoWorldWrites")));
	}

	/**
	 * Finishes a legacy stop: force-stops the Job unless it is already FAILED, clears its
	 * quarantine, capture graph and caches, stops effects and marks the blueprint broken when
	 * writes may exist. The intent completes only when the dimension is loaded, so otherwise the
	 * stop is retried later.
	 */
	private void finishLegacyStop(CompoundTag intent) throws IOException
	{
		if(intent.m_128471_("Complete")) return;
		UUID id = intent.m_128342_("Operation");
		jobWaitReasons.remove(id);
		PrefabJobRecord stopped = coordinator.get(id);
		if(stopped == null) throw new IOException("Stopped legacy job journal missing: " + id);
		if(stopped.phase() != JobPhase.FAILED)
		{
			stopped = coordinator.forceStop(id, intent.m_128471_("NoWorldWrites"), "Stopped by player or administrator; partial world content retained");
		}
		quarantines.release(stopped.jobId());
		captureTasks.releaseOperation(stopped.jobId());
		captureEngine.releaseReadContext(stopped.jobId());
		captureProgress.remove(stopped.jobId());
		deployContexts.remove(stopped.jobId());
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
		if(level != null)
		{
			visuals.stop(level, stopped);
			if(!intent.m_128471_("NoWorldWrites")) markBlueprintBroken(level, stopped.blueprintId());
			completeStopIntent(intent);
			LOGGER.warn("[PrefabJob] Stopped legacy job {} type={} noWorldWrites={} partial content retained", stopped.jobId(), stopped.type(), Boolean.valueOf(intent.m_128471_("NoWorldWrites")));
			return;
		}
		throw new IOException("Stopped legacy job dimension missing");
	}

	/**
	 * Saves the world first and writes the Complete version of the intent only when that save
	 * reports success, so a completed stop is never on disk ahead of the state it describes.
	 */
	private void completeStopIntent(CompoundTag intent) throws IOException
	{
		if(!server.m_195514_(false, true, true)) throw new IOException("Stop save incomplete");
		CompoundTag completed = intent.m_6426_();
		completed.m_128379_("Complete", true);
		new DeploymentStopStore(worldRoot).save(completed);
	}

	/**
	 * Administrators may stop anything; anyone else must be the task's owner, and a null requester
	 * is refused.
	 */
	private static void requireStopAccess(@Nullable UUID requester, boolean administrator, UUID owner) throws IOException
	{
		if(!administrator && (requester == null || !owner.equals(requester)))
		{
			throw new IOException("Not your prefab job");
		}
	}

	/**
	 * Already broken or missing blueprints are left alone; a failed compare-and-set throws so the
	 * stop is retried.
	 */
	private static void markBlueprintBroken(ServerLevel level, UUID blueprintId) throws IOException
	{
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord blueprint = registry.get(blueprintId);
		if(blueprint != null && blueprint.lifecycle() != BlueprintLifecycle.BROKEN
				&& !registry.compareAndSet(blueprint.revision(), blueprint.markBroken()))
		{
			throw new IOException("Stopped blueprint changed while marking it broken");
		}
	}

	private static boolean isAbandonment(@Nullable CompoundTag intent)
	{
		return intent != null
				&& "ABANDONMENT".equals(intent.m_128461_("TargetKind"));
	}

	/**
	 * A task can be abandoned when it is a version-1 task of this actor, has no stop intent and is
	 * unfinished or technically failed, but not COMMITTING. A deployment must also not be
	 * ROLLING_BACK or awaiting admission, and its start must be confirmed in the ledger. A
	 * retraction must have a zero settlement or a confirmed start.
	 */
	public boolean canAbandon(ServerPlayer actor, UUID id) throws IOException
	{
		if(pendingStops.containsKey(id)) return false;
		DeploymentOperationRecord op = operations.getById(id);
		if(op != null)
		{
			return op.lifecycleContractVersion() == 1
					&& actor.m_20148_().equals(op.actorId())
					&& (!op.phase().terminal() || op.phase() == DeploymentOperationPhase.FAILED)
					&& op.phase() != DeploymentOperationPhase.COMMITTING
					&& op.phase() != DeploymentOperationPhase.ROLLING_BACK
					&& !op.awaitingSiteAdmission()
					&& settlementLedger.hasConfirmedStart(op, actor);
		}
		ManifestRetractionRecord r = manifestRetractions.getById(id);
		return r != null && r.lifecycleContractVersion() == 1
				&& actor.m_20148_().equals(r.actorId())
				&& (!r.phase().terminal() || r.phase() == ManifestRetractionPhase.FAILED
						|| r.phase() == ManifestRetractionPhase.CONFLICTED)
				&& r.phase() != ManifestRetractionPhase.COMMITTING
				&& (r.settlement().delta() == 0
						|| settlementLedger.hasConfirmedStart(r.settlement(), r.retractionId(),
								r.actorId(), actor));
	}

	/**
	 * Permanently abandons a started version-1 task. The pause tag is reused as the abandonment
	 * intent with the expected blueprint revision, a residual placement and a cleanup cursor. The
	 * intent is saved, fenced and queued for finishAbandonment. A repeated request by the owner
	 * returns without change.
	 */
	public synchronized void abandonJob(ServerPlayer actor, UUID id) throws IOException
	{
		if(!server.m_18695_() || advancing) throw new IOException("Wait for a safe boundary between prefab steps");
		DeploymentStopStore store = new DeploymentStopStore(worldRoot);
		CompoundTag existing = store.get(id);
		if(isAbandonment(existing))
		{
			requireStopAccess(actor.m_20148_(), false, existing.m_128342_("Actor"));
			return;
		}
		if(existing != null || !canAbandon(actor, id))
		{
			throw new IOException(
					"Only a started operation accepting the new loss contract can be permanently abandoned");
		}
		CompoundTag intent = suspensionFor(id);
		DeploymentOperationRecord op = operations.getById(id);
		ManifestRetractionRecord r = manifestRetractions.getById(id);
		ResourceLocation dimension = op != null ? op.dimension() : r.dimension();
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
		if(level == null) throw new IOException("Operation dimension unavailable");
		BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(intent.m_128342_("Blueprint"));
		// A deployment must still be the blueprint's active DEPLOYING operation. A retraction's
		// blueprint must still be DEPLOYED at the placement the retraction accepted.
		if(blueprint == null
				|| (op != null && (!id.equals(blueprint.activeOperationId())
						|| blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING))
				|| (r != null && (blueprint.lifecycle() != BlueprintLifecycle.DEPLOYED
						|| !matchesRetractionPlacement(r, blueprint))))
		{
			throw new IOException("Current building no longer belongs to this task");
		}
		DeploymentRecord source = op != null
				? new DeploymentRecord(op.dimension(), op.transform(),
					StructureBounds.transformed(op.transform()), op.operationId(), op.visualTier())
				: r.currentDeployment();
		// Deterministic id so a replayed abandonment yields the same residual placement
		UUID residualId = UUID.nameUUIDFromBytes(
				("residual-placement/" + id).getBytes(StandardCharsets.UTF_8));
		DeploymentRecord residual = new DeploymentRecord(source.dimension(), source.transform(),
				source.bounds(), residualId, source.visualTier());
		intent.m_128359_("TargetKind", "ABANDONMENT");
		intent.m_128405_("ContractVersion", 1);
		intent.m_128356_("BlueprintRevision", blueprint.revision());
		intent.m_128365_("ResidualPlacement", PrefabDataCodec.writeDeployment(residual));
		// A deployment's cursor starts at the full volume, so finishAbandonment skips the
		// placeholder sweep; a retraction starts at 0 and sweeps every position of the box.
		intent.m_128356_("CleanupCursor", op != null ? abandonmentVolume(residual) : 0L);
		store.save(intent);
		pendingStops.put(id, intent);
		retainAbandonment(intent);
		manifestRuntime.suspend(id);
		if(r != null) manifestRetractionRuntime.suspend(r);
		deploymentProgress.remove(id);
		manifestRetractionProgress.remove(id);
		manifestWorkloads.remove(id);
		manifestVisuals.end(level, id, residual.bounds()
				.m_162394_(), PacketPrefabVisualEnd.Result.INTERRUPTED);
	}

	/**
	 * True when the result intent expects the blueprint's current revision, and the accepted
	 * placement either equals the current one or matches it in dimension, transform and bounds
	 * when the current one has no source operation.
	 */
	private boolean matchesRetractionPlacement(ManifestRetractionRecord r, BlueprintRecord blueprint) throws IOException
	{
		RetractionResultStore.Intent result = retractionResults.load(r.retractionId());
		DeploymentRecord accepted = r.currentDeployment();
		DeploymentRecord current = blueprint.deployment();
		return result != null && result.expectedRevision() == blueprint.revision()
				&& accepted != null && current != null && (accepted.equals(current) || (current.sourceOperationId() == null
						&& accepted.dimension().equals(current.dimension())
						&& accepted.transform().equals(current.transform())
						&& accepted.bounds().equals(current.bounds())));
	}


    /**
     * Unstarted means the actor is online and has no confirmed start in the ledger, the durable
     * task graph matches a fresh plan, no clearing write is possible, and every task is untouched.
     * Because an offline actor gives false, a stop is never treated as write-free without the
     * actor present.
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
            // The exact plan is rebuilt from the stored manifest, reading piece blobs through the
            // store; read failures come out as unchecked exceptions and reach the caller.
            List<ChunkTaskRecord> expected = ChunkTaskPlanner.planExact(op.operationId(), manifest,
                    op.transform(), ref -> {
                        try { return blobs.get(ref); }
                        catch (IOException failure) { throw new UncheckedIOException(failure); }
                    }, op.captureScopeBaseline());
            manifestTasks.releaseOperation(op.operationId());
            List<ChunkTaskRecord> durable = manifestTasks.loadOperation(op.operationId());
            // The planned count must equal both the operation's stored task count and the number
            // of durable rows, and each row must match its planned index, primary chunk and
            // pieces.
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
        return manifestTasks.loadOperation(op.operationId()).stream()
                .allMatch(task -> task.snapshot() == null && task.cursor() == 0
                        && task.finalizeCursor() == 0 && task.phase() == ChunkTaskPhase.PENDING);
    }

    /**
     * Volume of the residual box in blocks; multiplyExact throws on overflow instead of wrapping.
     * For example, 16 by 10 by 16 gives 2560.
     */
    private static long abandonmentVolume(DeploymentRecord placement) {
        BoundingBox bounds = placement.bounds();
        return Math.multiplyExact(Math.multiplyExact((long) bounds.m_71056_(), bounds.m_71057_()),
                bounds.m_71058_());
    }

    /**
     * Checks that a saved abandonment intent still describes its accepted journal before fencing.
     * The residual id must be the name-based id for this task, and placement, actor, blueprint,
     * contract version and kind must all match. Then the box is locked and quarantined and the id
     * is excluded from work.
     */
    private void retainAbandonment(CompoundTag intent) throws IOException {
        DeploymentRecord placement = PrefabDataCodec.readDeployment(intent.m_128469_("ResidualPlacement"));
        UUID id = intent.m_128342_("Operation");
        DeploymentOperationRecord op = operations.getById(id);
        ManifestRetractionRecord retraction = manifestRetractions.getById(id);
        DeploymentRecord source = op != null ? new DeploymentRecord(op.dimension(), op.transform(),
                StructureBounds.transformed(op.transform()), id, op.visualTier())
                : retraction != null ? retraction.currentDeployment() : null;
        UUID expectedId = UUID.nameUUIDFromBytes(("residual-placement/" + id)
                .getBytes(StandardCharsets.UTF_8));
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
     * Unstarted needs the actor online, a charge (negative delta) not yet confirmed as started, a
     * valid whole-box task graph, and every task still DISCOVERING or REMOVING with no pending or
     * included part.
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
     * Re-fences a version-1 FAILED deployment on each call; lock and quarantine retain are called
     * for the same id each time.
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
     * Version-1 retractions that FAILED or CONFLICTED keep the bounds of the placement they were
     * removing locked and quarantined.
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
     * Advances one abandonment by one bounded slice. The source is moved to ABANDONED, leftover
     * retract placeholders in the box are swept from the saved cursor, the residual placement is
     * published on the blueprint, the world is saved, and only then is the intent completed and
     * every fence released. Each slice saves the cursor, so a crash resumes where it stopped.
     */
    private void finishAbandonment(CompoundTag intent) throws IOException {
        if (intent.m_128471_("Complete")) return;
        UUID id = intent.m_128342_("Operation");
        DeploymentRecord placement = PrefabDataCodec.readDeployment(intent.m_128469_("ResidualPlacement"));
        DeploymentOperationRecord op = operations.getById(id);
        ManifestRetractionRecord retraction = manifestRetractions.getById(id);
        if (op != null && op.lifecycleContractVersion() == 1) {
            if (op.phase() != DeploymentOperationPhase.ABANDONED) {
                // Abandonment may begin from any running phase or from FAILED, but never from
                // another terminal phase, COMMITTING or ROLLING_BACK.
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
        // Published means the blueprint is one revision past the expected one and already DEPLOYED
        // at the residual placement. Anything other than that or the exact expected revision
        // throws.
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
        long deadline = System.nanoTime() + 2000000L;
        Block placeholder = ModBlocks.RETRACT_PLACEHOLDER.get();
        // Clear leftover placeholders in bounded slices, resuming from the saved cursor.
        while (cursor < total && cursor - start < 4096L
                && (cursor == start || System.nanoTime() < deadline)) {
            // The cursor walks x fastest, then y, then z. For example, with width 4 and height 3,
            // cursor 17 gives x offset 17 mod 4 = 1, y offset (17 / 4) mod 3 = 1 and z offset 17 /
            // 12 = 1.
            BlockPos pos = new BlockPos(bounds.m_162395_() + (int) (cursor % bounds.m_71056_()),
                    bounds.m_162396_() + (int) (cursor / bounds.m_71056_() % bounds.m_71057_()),
                    bounds.m_162398_() + (int) (cursor / ((long) bounds.m_71056_() * bounds.m_71057_())));
            // Unloaded positions stop the sweep with an error until the area is loaded; the cursor
            // up to this point is not saved on this path.
            if (!level.m_46805_(pos)) {
                throw new IOException("Load the residual building area to finish abandonment");
            }
            BlockState current = level.m_8055_(pos);
            if (current.m_60713_(placeholder)) {
                // Removing a placeholder can affect its neighbours, so each neighbour that passes
                // the level's m_151570_ test must also allow the actor to build.
                for (Direction direction : Direction.values()) {
                    BlockPos adjacent = pos.m_121945_(direction);
                    if (!level.m_151570_(adjacent)) {
                        requireAbandonmentPermission(level, adjacent, intent.m_128342_("Actor"));
                    }
                }
                requireAbandonmentPermission(level, pos, intent.m_128342_("Actor"));
                var result = PrefabWorldMutator.apply(level, id, List.of(new PrefabWorldMutator.BlockMutation(
                        pos, current, Blocks.f_50016_.m_49966_(), null)));
                // The placeholder counts as cleared only when the mutator reports success and the
                // position now reads as empty.
                if (!result.successful() || !level.m_8055_(pos).m_60795_()) {
                    throw new IOException("Placeholder cleanup was not confirmed");
                }
            }
            // The slice stops after 4096 positions or when the 2 ms deadline passes, but always
            // handles at least one position.
            cursor++;
        }
        intent.m_128356_("CleanupCursor", cursor);
        new DeploymentStopStore(worldRoot).save(intent);
        if (cursor < total) return;

        // Publishing happens once; on replay, published is already true and the compare-and-set is
        // skipped.
        if (!published && !registry.compareAndSet(expected, blueprint.withDeployment(placement))) {
            throw new IOException("Building changed while publishing residual placement");
        }
        if (!server.m_195514_(false, true, true)) {
            throw new IOException("Abandonment save incomplete");
        }
        // A pause record for the same id is saved unpaused, so start does not restore a pause for
        // a task that no longer exists.
        CompoundTag pause = suspensionIntents.get(id);
        if (pause != null) {
            CompoundTag released = pause.m_6426_();
            released.m_128379_("Paused", false);
            new DeploymentPauseStore(worldRoot).save(released);
        }
        intent.m_128379_("Complete", true);
        try {
            new DeploymentStopStore(worldRoot).save(intent);
        } catch (IOException failure) {
            // If saving the completed intent fails, the in-memory flag is reset, so the next pass
            // tries again instead of treating it as done.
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
        // Both journals are acknowledged from fresh reads so the records with the ABANDONED phase
        // are the ones settled.
        if (op != null) operations.acknowledge(operations.getById(id));
        if (retraction != null) manifestRetractions.acknowledge(manifestRetractions.getById(id));
    }

    /**
     * The position must pass the level's m_151570_ and border checks, be loaded, and be allowed by
     * claim protection for the actor; a refusal throws with the provider and detail.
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

    /**
     * Signature of one deployment runtime step, passed to tickManifestOperations as a parameter
     * instead of being called directly.
     */
    @FunctionalInterface
    private interface ManifestAdvance {
        ManifestDeploymentRuntime.TickResult tick(ServerLevel level,
                                                  DeploymentOperationRecord operation,
                                                  ChunkPos chunkPos, int index, long nanos,
                                                  ManifestDeploymentRuntime.OperationCommitter committer)
                throws IOException;
    }

    /**
     * Synchronized with the control methods, so it reads the paused set between their changes.
     */
    public synchronized boolean isDeploymentPaused(UUID operationId) {
        return pausedOperations.contains(operationId);
    }

    public synchronized void setDeploymentPaused(ServerPlayer actor, UUID operationId,
                                                 boolean paused) throws IOException {
        // Player requests are never treated as administrative.
        setJobPaused(actor.m_20148_(), false, operationId, paused);
    }

    /**
     * Finishes a deployment stop. A running deployment, or a version-1 write-free failure, is
     * moved to ABORTED. The blueprint returns to READY when nothing was written and is marked
     * broken otherwise. A construction transaction moves to REFUND_PENDING or STOPPED_REVIEW, and
     * effects end as conflicted.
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
            // The conditional update only succeeds from the phase just read, so a phase change in
            // between makes it fail rather than overwrite.
            operations.updatePhase(id, operation.phase(), DeploymentOperationPhase.ABORTED);
        }
        manifestRuntime.suspend(id);
        manifestWorkloads.remove(id);
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
        if (level == null) throw new IOException("Stopped operation dimension missing");
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        // Only a blueprint still locked by this operation is changed; a blueprint already moved on
        // is left as it is.
        if (blueprint != null && id.equals(blueprint.activeOperationId())) {
            BlueprintRecord updated = intent.m_128471_("NoWorldWrites")
                    ? blueprint.recoverReady(id)
                    : blueprint.markBroken();
            if (!registry.compareAndSet(blueprint.revision(), updated)) {
                throw new IOException("Stopped blueprint changed");
            }
        }
        // Construction operations carry their transaction id after the construction/ prefix of the
        // operation key.
        if (operation.operationKey().startsWith("construction/")) {
            UUID txId = UUID.fromString(operation.operationKey().substring("construction/".length()));
            ConstructionTransactionStore transactions = new ConstructionTransactionStore(worldRoot);
            CompoundTag tx = transactions.load(txId);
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


    /**
     * Every 20 ticks, settles up to 256 terminal deployments and acknowledges each only when its
     * settlement is done. Version-1 failures are fenced again and left for abandonment. Others
     * clear caches, recover platform locks, end effects, consume completed one-use items, and
     * refund failed, conflicted or write-free aborted charges, all of which need the actor online.
     */
    private void reconcilePendingDeployments() {
        if (this.server.m_129921_() % 20 != 0) {
            return;
        }
        for (DeploymentOperationRecord snapshot : this.operations.pendingBatch(256)) {
            DeploymentOperationRecord operation = this.operations.getById(snapshot.operationId());
            // Unfinished, retiring, stopping or paused operations are not settled here.
            if (operation == null || !operation.phase().terminal() || operation.phase() == DeploymentOperationPhase.RETIRING || this.pendingStops.containsKey(operation.operationId()) || this.pausedOperations.contains(operation.operationId())) continue;
            try {
                // Version 1 technical failures keep their locks until explicitly abandoned.
                if (operation.lifecycleContractVersion() == 1 && operation.phase() == DeploymentOperationPhase.FAILED) {
                    BoundingBox bounds = StructureBounds.transformed(operation.transform());
                    this.coordinator.locks().retain(operation.operationId(), operation.blueprintId(), operation.dimension(), bounds);
                    this.quarantines.retain(operation.operationId(), operation.dimension(), bounds);
                    this.jobWaitReasons.put(operation.operationId(), "Technical failure: retained for explicit abandonment");
                    continue;
                }
                boolean settled = true;
                this.manifestWorkloads.remove(operation.operationId());
                this.jobWaitReasons.remove(operation.operationId());
                this.deploymentProgress.remove(operation.operationId());
                ServerLevel terminalLevel = this.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
                // A platform operation whose dimension is not loaded cannot have its blueprint
                // lock recovered, so it waits.
                if (terminalLevel == null && PrefabJobRuntime.isSystemPlatformOperation(operation) && operation.phase() != DeploymentOperationPhase.COMPLETED) {
                    settled = false;
                }
                if (terminalLevel != null && PrefabJobRuntime.isSystemPlatformOperation(operation) && operation.phase() != DeploymentOperationPhase.COMPLETED) {
                    try {
                        settled &= this.recoverTerminalPlatformLock(terminalLevel, operation);
                    }
                    catch (IOException recoveryFailure) {
                        settled = false;
                        LOGGER.error("Could not recover terminal personal-court operation {}", operation.operationId(), recoveryFailure);
                    }
                }
                if (terminalLevel != null) {
                    this.manifestVisuals.end(terminalLevel, operation.operationId(), PrefabJobRuntime.visualCenter(operation), operation.phase() == DeploymentOperationPhase.COMPLETED || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS ? PacketPrefabVisualEnd.Result.COMPLETED : PacketPrefabVisualEnd.Result.CONFLICTED);
                }
                if (operation.phase() == DeploymentOperationPhase.COMPLETED && operation.consumeOneUse()) {
                    ServerPlayer actor = this.server.m_6846_().m_11259_(operation.actorId());
                    settled &= actor != null && PrefabJobRuntime.consumeManifestOneUse(actor, operation);
                }
                // A write-free abort of a full-box deployment refunds its charge and, when
                // refunded or never applied, returns the one-use item once.
                if (operation.blockPlacementPolicy().requiresFullBoxProtection() && operation.phase() == DeploymentOperationPhase.ABORTED && this.refundableStops.contains(operation.operationId())) {
                    ServerPlayer payer = this.server.m_6846_().m_11259_(operation.actorId());
                    if (payer != null) {
                        try {
                            SoulSettlementLedger.RefundResult refund = this.settlementLedger.refund(operation, payer);
                            settled &= refund == SoulSettlementLedger.RefundResult.REFUNDED || refund == SoulSettlementLedger.RefundResult.NOT_APPLIED;
                            if (operation.consumeOneUse() && (refund == SoulSettlementLedger.RefundResult.REFUNDED || refund == SoulSettlementLedger.RefundResult.NOT_APPLIED)) {
                                PrefabJobRuntime.refundConsumedOneUseOnce(payer, operation.operationId(), operation.blueprintId());
                            }
                        }
                        catch (IOException refundFailure) {
                            settled = false;
                            LOGGER.error("Could not reconcile unwritten manifest stop {}", operation.operationId(), refundFailure);
                        }
                    } else {
                        settled = false;
                    }
                } else if ((operation.phase() == DeploymentOperationPhase.FAILED || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS || operation.phase() == DeploymentOperationPhase.ABORTED && this.refundableStops.contains(operation.operationId())) && operation.soulSettlement().delta() != 0) {
                    ServerPlayer actor = this.server.m_6846_().m_11259_(operation.actorId());
                    if (actor != null) {
                        try {
                            SoulSettlementLedger.RefundResult refund = this.settlementLedger.refund(operation, actor);
                            settled &= refund == SoulSettlementLedger.RefundResult.REFUNDED || refund == SoulSettlementLedger.RefundResult.NOT_APPLIED;
                        }
                        catch (IOException refundFailure) {
                            settled = false;
                            LOGGER.error("Could not refund manifest operation {}", operation.operationId(), refundFailure);
                        }
                    } else {
                        settled = false;
                    }
                }
                // The quarantine is released whatever the settlement state; only acknowledgement
                // waits for settlement.
                this.quarantines.release(operation.operationId());
                if (!settled) continue;
                this.operations.acknowledge(operation);
            }
            catch (RuntimeException failure) {
                LOGGER.error("Deployment {} terminal reconciliation deferred", operation.operationId(), failure);
            }
        }
    }

    /**
     * Removes up to four finished deployments and four finished retractions per call, in stages so
     * nothing is deleted before its cleared state is on disk. The stages are: save the world and
     * confirm the blueprints, confirm the payers' saved data, mark records RETIRING and retire
     * their receipts, save and confirm the changed players, then delete task data and sidecars. A
     * failure in one record's stage defers that record only.
     */
    private void retireProcessRecords() {
        try {
            ArrayList<DeploymentOperationRecord> fencedOperations;
            // Deployments must be retirable, no longer needed as a retraction source, not stopping
            // or paused, and have either no settlement or the actor online.
            List<DeploymentOperationRecord> operationsToRetire = this.operations.retirementBatch(4).stream().filter(candidate -> this.retirableDeployment(candidate) && !this.sourceOperationStillNeeded(candidate) && !this.pendingStops.containsKey(candidate.operationId()) && !this.pausedOperations.contains(candidate.operationId()) && (candidate.soulSettlement().delta() == 0 || this.server.m_6846_().m_11259_(candidate.actorId()) != null)).toList();
            // Retractions always need their actor online, since retiring them edits that player's
            // receipts.
            List<ManifestRetractionRecord> retractionsToRetire = this.manifestRetractions.retirementBatch(4).stream().filter(candidate -> this.retirableRetraction(candidate) && !this.pendingStops.containsKey(candidate.retractionId()) && !this.pausedOperations.contains(candidate.retractionId()) && this.server.m_6846_().m_11259_(candidate.actorId()) != null).toList();

            Set<UUID> blueprintsToSave = new HashSet<>();
            for (DeploymentOperationRecord op : operationsToRetire) {
                if (op.phase() != DeploymentOperationPhase.RETIRING) {
                    blueprintsToSave.add(op.blueprintId());
                }
            }
            for (ManifestRetractionRecord r : retractionsToRetire) {
                if (r.phase() != ManifestRetractionPhase.RETIRING) {
                    blueprintsToSave.add(r.blueprintId());
                }
            }
            // Blueprints of records not yet RETIRING must be confirmed saved before their records
            // can go.
            if (!blueprintsToSave.isEmpty()) {
                if (!this.server.m_195514_(false, true, true)) {
                    throw new IOException("retirement save incomplete");
                }
                BlueprintRegistrySavedData.get(this.server.m_129783_()).requireSaved(this.server.m_129783_(), blueprintsToSave);
            }
            // Payers of deployments with a settlement must already have saved data matching the
            // live player before their receipts are changed.
            for (DeploymentOperationRecord operation : operationsToRetire) {
                if (operation.phase() == DeploymentOperationPhase.RETIRING || operation.soulSettlement().delta() == 0) continue;
                this.requireRetirementPlayerSaved(this.server.m_6846_().m_11259_(operation.actorId()));
            }
            for (ManifestRetractionRecord retraction : retractionsToRetire) {
                if (retraction.phase() == ManifestRetractionPhase.RETIRING) continue;
                this.requireRetirementPlayerSaved(this.server.m_6846_().m_11259_(retraction.actorId()));
            }
            fencedOperations = new ArrayList<DeploymentOperationRecord>();
            ArrayList<ManifestRetractionRecord> fencedRetractions = new ArrayList<ManifestRetractionRecord>();
            Set<ServerPlayer> changedPlayers = new HashSet<>();
            for (DeploymentOperationRecord operation : operationsToRetire) {
                try {
                    DeploymentOperationRecord fenced = this.fenceDeploymentRetirement(operation, changedPlayers);
                    if (fenced == null) continue;
                    fencedOperations.add(fenced);
                }
                catch (IOException | RuntimeException failure) {
                    LOGGER.warn("Deployment {} retirement fence deferred", operation.operationId(), failure);
                }
            }
            for (ManifestRetractionRecord retraction : retractionsToRetire) {
                try {
                    ManifestRetractionRecord fenced = this.fenceRetractionRetirement(retraction, changedPlayers);
                    if (fenced == null) continue;
                    fencedRetractions.add(fenced);
                }
                catch (IOException | RuntimeException failure) {
                    LOGGER.warn("Retraction {} retirement fence deferred", retraction.retractionId(), failure);
                }
            }
            if (!changedPlayers.isEmpty()) {
                // The host's player data lives in level.dat, so it needs a full save instead of a player-list save.
                if (changedPlayers.stream().anyMatch(changedActor -> this.server.m_7779_(changedActor.m_36316_()))) {
                    if (!this.server.m_195514_(false, false, true)) {
                        throw new IOException("host retirement save incomplete");
                    }
                } else {
                    this.server.m_6846_().m_11302_();
                }
                // After the save, each changed player's file is read back and compared again.
                for (ServerPlayer actor : changedPlayers) {
                    this.requireRetirementPlayerSaved(actor);
                }
            }
            for (DeploymentOperationRecord operation : fencedOperations) {
                try {
                    this.retireDeployment(operation);
                }
                catch (IOException | RuntimeException failure) {
                    LOGGER.warn("Deployment {} retirement deferred", operation.operationId(), failure);
                }
            }
            for (ManifestRetractionRecord retraction : fencedRetractions) {
                try {
                    this.retireRetraction(retraction);
                }
                catch (IOException | RuntimeException failure) {
                    LOGGER.warn("Retraction {} retirement deferred", retraction.retractionId(), failure);
                }
            }
        }
        catch (IOException | RuntimeException failure) {
            LOGGER.warn("Prefab process retirement deferred", failure);
        }
    }

    // Confirms that the player's data on disk matches the live player before records are retired.
    private void requireRetirementPlayerSaved(ServerPlayer actor) throws IOException {
        if (actor == null) {
            throw new IOException("retirement payer is not online");
        }
        boolean host = this.server.m_7779_(actor.m_36316_());
        Path path = host ? this.worldRoot.resolve("level.dat") : this.server.m_129843_(LevelResource.f_78176_).resolve(actor.m_20148_() + ".dat");
        CompoundTag actual = NbtIo.m_128937_(path.toFile());
        if (host && actual != null) {
            actual = actual.m_128469_("Data").m_128469_("Player");
        }
        CompoundTag expected = actor.m_20240_(new CompoundTag());
        for (String key : List.of("Inventory", "ForgeCaps", "ForgeData")) {
            if (actual != null && Objects.equals(expected.m_128423_(key), actual.m_128423_(key))) continue;
            throw new IOException("retirement player save not confirmed: " + actor.m_20148_() + " " + key);
        }
    }

    /**
     * Only version-1 full-box deployments that are not system or encounter work qualify, in
     * RETIRING, COMPLETED, COMPLETED_WITH_EXCEPTIONS or ABANDONED, or ABORTED when the stop was
     * refundable.
     */
    private boolean retirableDeployment(DeploymentOperationRecord operation) {
        return operation.lifecycleContractVersion() == 1 && operation.blockPlacementPolicy().requiresFullBoxProtection() && !PrefabJobRuntime.isSystemPlatformOperation(operation) && !EncounterPrefabService.isEncounterOperation(operation) && (operation.phase() == DeploymentOperationPhase.RETIRING || operation.phase() == DeploymentOperationPhase.COMPLETED || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS || operation.phase() == DeploymentOperationPhase.ABANDONED || operation.phase() == DeploymentOperationPhase.ABORTED && this.refundableStops.contains(operation.operationId()));
    }

    /**
     * Only version-1 current-world retractions in RETIRING, COMPLETED, ABANDONED or CANCELLED
     * qualify.
     */
    private boolean retirableRetraction(ManifestRetractionRecord retraction) {
        return retraction.lifecycleContractVersion() == 1 && retraction.currentDeployment() != null && (retraction.phase() == ManifestRetractionPhase.RETIRING || retraction.phase() == ManifestRetractionPhase.COMPLETED || retraction.phase() == ManifestRetractionPhase.ABANDONED || retraction.phase() == ManifestRetractionPhase.CANCELLED);
    }

    /**
     * A source is still needed when its level or blueprint is missing, when it is the blueprint's
     * active operation, when the blueprint's placement has no source id, or when an older
     * per-deployment retraction that is active or pending still points at it. A read failure
     * counts as needed.
     */
    private boolean sourceOperationStillNeeded(DeploymentOperationRecord operation) {
        ServerLevel level = this.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
        if (level == null) {
            return true;
        }
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(operation.blueprintId());
        if (blueprint == null || operation.operationId().equals(blueprint.activeOperationId()) || blueprint.deployment() != null && blueprint.deployment().sourceOperationId() == null) {
            return true;
        }
        try {
            for (ManifestRetractionRecord retraction : this.manifestRetractions.active()) {
                if (!retraction.deploymentOperationId().equals(operation.operationId()) || retraction.currentDeployment() != null) continue;
                return true;
            }
            for (ManifestRetractionRecord retraction : this.manifestRetractions.pending()) {
                if (!retraction.deploymentOperationId().equals(operation.operationId()) || retraction.currentDeployment() != null) continue;
                return true;
            }
        }
        catch (IOException failure) {
            return true;
        }
        return false;
    }

    /**
     * Returns null to defer. The record is read again and re-checked. A settlement not yet
     * retirable in the ledger, or an offline payer, defers it. Otherwise the record is moved to
     * RETIRING and its ledger receipt is removed from the player, whose data is then saved by the
     * caller.
     */
    @Nullable
    private DeploymentOperationRecord fenceDeploymentRetirement(DeploymentOperationRecord expected, Set<ServerPlayer> changedPlayers) throws IOException {
        DeploymentOperationRecord current = this.operations.getById(expected.operationId());
        if (current == null || !this.retirableDeployment(current) || this.sourceOperationStillNeeded(current)) {
            return null;
        }
        if (current.phase() != DeploymentOperationPhase.RETIRING && current.phase() != DeploymentOperationPhase.ABORTED && current.soulSettlement().delta() != 0 && !this.settlementLedger.isRetirable(current.soulSettlement().settlementId())) {
            return null;
        }
        ServerPlayer actor = this.server.m_6846_().m_11259_(current.actorId());
        if (current.soulSettlement().delta() != 0 && actor == null) {
            return null;
        }
        DeploymentOperationRecord retiring = current.phase() == DeploymentOperationPhase.RETIRING ? current : this.operations.retire(current);
        if (retiring.soulSettlement().delta() != 0) {
            this.settlementLedger.retireReceipt(actor, retiring.soulSettlement().settlementId());
            changedPlayers.add(actor);
        }
        return retiring;
    }

    /**
     * Clears the deployment's task, baseline and clear data; the record itself is removed only
     * when the sidecar cleanup reports it finished, so a partial cleanup is retried.
     */
    private void retireDeployment(DeploymentOperationRecord retiring) throws IOException {
        this.manifestRuntime.suspend(retiring.operationId());
        this.manifestTasks.releaseOperation(retiring.operationId());
        this.scopeBaselines.releaseOperation(retiring.operationId());
        new PermanentClearStore(this.worldRoot).releaseOperation(retiring.operationId());
        if (!PrefabProcessRetirement.deploymentSidecars(this.worldRoot, retiring.operationId(), retiring.soulSettlement().settlementId(), 64)) {
            return;
        }
        this.operations.removeRetired(retiring);
        this.refundableStops.remove(retiring.operationId());
    }

    /**
     * Returns null to defer. A RETIRING retraction with an unsettled quote first settles its
     * refund when there is no stop record, then saves and confirms the player; a stop record that
     * is not complete defers it. Then the ledger, cost and refund receipts are removed from the
     * player.
     */
    @Nullable
    private ManifestRetractionRecord fenceRetractionRetirement(ManifestRetractionRecord expected, Set<ServerPlayer> changedPlayers) throws IOException {
        ManifestRetractionRecord current = this.manifestRetractions.getById(expected.retractionId());
        if (current == null || !this.retirableRetraction(current)) {
            return null;
        }
        ServerPlayer actor = this.server.m_6846_().m_11259_(current.actorId());
        if (actor == null) {
            return null;
        }
        if (current.phase() == ManifestRetractionPhase.RETIRING && this.retractionSoulCosts.hasUnsettledQuote(current.retractionId(), current.settlement())) {
            DeploymentStopStore stopStore = new DeploymentStopStore(this.worldRoot);
            CompoundTag stop = stopStore.get(current.retractionId());
            if (stop == null) {
                if (!this.reconcileManifestRetractionRefund(actor, current)) {
                    return null;
                }
                if (!this.server.m_7779_(actor.m_36316_())) {
                    this.server.m_6846_().m_11302_();
                }
                this.requireRetirementPlayerSaved(actor);
            } else if (!stop.m_128471_("Complete")) {
                return null;
            }
        }
        ManifestRetractionRecord retiring = current.phase() == ManifestRetractionPhase.RETIRING ? current : this.manifestRetractions.retire(current);
        this.settlementLedger.retireReceipt(actor, retiring.settlement().settlementId());
        this.retractionSoulCosts.retireReceipt(retiring.retractionId(), actor);
        PrefabJobRuntime.removeRetractionRefundReceipt(actor, retiring.retractionId());
        changedPlayers.add(actor);
        return retiring;
    }

    /**
     * Releases the retraction's leases, capture graph, lock and quarantine, then removes the
     * record only when its sidecar cleanup finishes.
     */
    private void retireRetraction(ManifestRetractionRecord retiring) throws IOException {
        this.manifestRetractionRuntime.suspend(retiring);
        this.captureTasks.releaseOperation(retiring.retractionId());
        this.captureEngine.releaseReadContext(retiring.retractionId());
        this.coordinator.locks().release(retiring.retractionId());
        this.quarantines.release(retiring.retractionId());
        if (!PrefabProcessRetirement.retractionSidecars(this.worldRoot, retiring.retractionId(), retiring.settlement().settlementId(), 64)) {
            return;
        }
        this.manifestRetractions.removeRetired(retiring);
    }

    /**
     * Removes every matching receipt, walking backwards so removals do not shift unvisited
     * entries, and deletes the key entirely once the list is empty.
     */
    private static void removeRetractionRefundReceipt(ServerPlayer actor, UUID id) {
        ListTag receipts = actor.getPersistentData().m_128437_("GoeticLegacyManifestRetractionRefunds", 8);
        String value = id.toString();
        for (int i = receipts.size() - 1; i >= 0; --i) {
            if (!value.equals(receipts.m_128778_(i))) continue;
            receipts.remove(i);
        }
        if (receipts.isEmpty()) {
            actor.getPersistentData().m_128473_("GoeticLegacyManifestRetractionRefunds");
        } else {
            actor.getPersistentData().m_128365_("GoeticLegacyManifestRetractionRefunds", receipts);
        }
    }

    private void tickManifestOperations(int maxBlocks) {
        this.tickManifestOperations(maxBlocks, this.manifestRuntime::tick);
    }

    /** Shared MSPT throttle plus operation-type budget. */
    private void tickManifestOperations(int maxBlocks, ManifestAdvance advance) {
        reconcilePendingDeployments();
        AdaptiveDeploymentBudget.Budget budget = manifestBudget.update(
                server.m_129903_(),
                maxBlocks,
                Math.max(Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick),
                        Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick)),
                Config.read(Config.PREFAB_CONFIG.manifestMaxMicrosPerTick) * 1_000L,
                Config.read(Config.PREFAB_CONFIG.manifestPauseMspt),
                Config.read(Config.PREFAB_CONFIG.manifestResumeMspt));
        List<DeploymentOperationRecord> ordered =
                new ArrayList<>(operations.runnable());
        // Active retraction boxes are collected per dimension; a retraction whose box cannot be
        // found is isolated instead of blocking every deployment.
        Map<ResourceLocation, List<BoundingBox>> retractionBounds =
                new HashMap<>();
        try {
            for (ManifestRetractionRecord retraction :
                    manifestRetractions.active()) {
                BoundingBox protectedBounds =
                        retractionBounds(retraction);
                if (protectedBounds == null) {
                    failManifestRetraction(retraction,
                            new IOException("Active retraction source missing"));
                    continue;
                }
                retractionBounds.computeIfAbsent(retraction.dimension(),
                        ignored -> new ArrayList<>())
                        .add(protectedBounds);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Deployments await retraction journal reconciliation", failure);
            return;
        }
        long deadline = 0L;
        boolean workBudgetStarted = false;
        int remainingBlocks = budget.maxBlocks();
        // COMMITTING goes first, then FINALIZING and RECONCILING, then ordinary work, then
        // terminal. For example, priorities 0, 1, 2, 2, 2 rotate only the three entries with
        // priority 2.
        ordered.sort(Comparator.comparingInt(PrefabJobRuntime::manifestPriority));
        int applyingStart = 0;
        while (applyingStart < ordered.size()
                && manifestPriority(ordered.get(applyingStart)) < 2) {
            applyingStart++;
        }
        int applyingEnd = applyingStart;
        while (applyingEnd < ordered.size()
                && manifestPriority(ordered.get(applyingEnd)) == 2) {
            applyingEnd++;
        }
        int applyingCount = applyingEnd - applyingStart;
        if (applyingCount > 1) {
            Collections.rotate(ordered.subList(
                    applyingStart, applyingEnd),
                    -Math.floorMod(manifestRoundRobinCursor, applyingCount));
            manifestRoundRobinCursor =
                    Math.floorMod(manifestRoundRobinCursor + 1, applyingCount);
        }
        for (DeploymentOperationRecord snapshot : ordered) {
            DeploymentOperationRecord operation = operations.getById(snapshot.operationId());
            if (operation == null || operation.phase().terminal()) {
                continue;
            }
            // Encounter-owned deployments that the encounter service holds back release their
            // lease and wait.
            if (!encounters.canAdvance(operation)) {
                manifestRuntime.suspend(operation.operationId());
                continue;
            }
            // Read again after the encounter check, so a stop or pause set in between is seen.
            operation = operations.getById(snapshot.operationId());
            if (operation == null || operation.phase().terminal()
                    || pendingStops.containsKey(operation.operationId())
                    || pausedOperations.contains(operation.operationId())) {
                continue;
            }
            if (!operation.phase().terminal()) {
                BoundingBox requestedBounds =
                        StructureBounds.transformed(
                                operation.transform());
                // A deployment overlapping an active retraction releases its lease and waits for
                // the retraction to finish.
                if (retractionBounds.getOrDefault(
                        operation.dimension(), List.of()).stream()
                        .anyMatch(bounds -> intersects(
                                bounds, requestedBounds))) {
                    manifestRuntime.suspend(operation.operationId());
                    continue;
                }
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, operation.dimension()));
            if (level == null) {
                continue;
            }
            // Rolling-back deployments are driven by their retraction, so here they only release
            // their lease and end their effects.
            if (operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                manifestRuntime.suspend(operation.operationId());
                manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                        PacketPrefabVisualEnd.Result.INTERRUPTED);
                continue;
            }
            JobExecutionProfile profile = operation.executionProfile();
            // Preparing, baselining and applying work, plus locking and clearing for full-box
            // deployments, runs only on interval ticks; commit-side phases run on every tick.
            if ((operation.phase() == DeploymentOperationPhase.PREPARED
                    || operation.phase() == DeploymentOperationPhase.BASELINING
                    || operation.phase() == DeploymentOperationPhase.APPLYING
                    || (operation.blockPlacementPolicy().requiresFullBoxProtection()
                    && (operation.phase() == DeploymentOperationPhase.LOCKING
                    || operation.phase() == DeploymentOperationPhase.CLEARING)))
                    && server.m_129921_() % profile.processInterval() != 0) {
                continue;
            }
            try {
                BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                BlueprintRecord blueprint = registry.get(operation.blueprintId());
                // A READY blueprint is locked for the operation when the operation is contract
                // version 0, or when the revision and manifest still match; the compare-and-set
                // result is not checked, and the entry is read again instead.
                if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.READY
                        && (operation.lifecycleContractVersion() == 0
                        || (blueprint.revision() == operation.expectedBlueprintRevision()
                        && blueprint.structure().equals(operation.manifest())))) {
                    // Lock the ready blueprint for this operation.
                    registry.compareAndSet(blueprint.revision(),
                            blueprint.beginDeployment(operation.operationId()));
                    blueprint = registry.get(operation.blueprintId());
                }
                // A blueprint not locked by this operation stops it; system platform operations
                // are recovered or abandoned, and any other operation waits with a review message.
                if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
                        || !operation.operationId().equals(blueprint.activeOperationId())) {
                    if (recoverMismatchedPlatformOperation(level, operation, registry, blueprint)) {
                        continue;
                    }
                    jobWaitReasons.put(operation.operationId(), "Blueprint state needs review");
                    continue;
                }
                // Where placement permission is needed, a disabled policy suspends the operation
                // instead of failing it.
                if (requiresNewPlacementPermission(operation)) {
                    try {
                        PrefabServerPolicy.requireUnpaidPlacement(operation, worldRoot);
                    } catch (IllegalStateException disabled) {
                        manifestRuntime.suspend(operation.operationId());
                        continue;
                    }
                }
                // Payment happens only after site admission. An unpaid full-box operation must
                // pass payment readiness, the settlement must apply with the actor online, and a
                // one-use blueprint must be consumed, otherwise the operation waits.
                if (!operation.awaitingSiteAdmission()) {
                    if (operation.blockPlacementPolicy().requiresFullBoxProtection()
                            && !manifestDeploymentPaid(operation)) {
                        manifestPreparer().validatePaymentReady(operation);
                    }
                    if (operation.soulSettlement().delta() != 0
                            || operation.lifecycleContractVersion() == 1) {
                        ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                        if (actor == null) {
                            if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                                manifestRuntime.suspend(operation.operationId());
                            }
                            continue;
                        }
                        SoulSettlementLedger.ApplyResult settlementResult =
                                settlementLedger.apply(operation, actor);
                        // A REFUNDED result lets an operation without full-box protection go on;
                        // full-box operations need APPLIED.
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
                        ServerPlayer actor = server.m_6846_()
                                .m_11259_(operation.actorId());
                        if (actor == null
                                || !consumeManifestOneUse(actor, operation)) {
                            if (operation.blockPlacementPolicy()
                                    .requiresFullBoxProtection()) {
                                manifestRuntime.suspend(
                                        operation.operationId());
                            }
                            continue;
                        }
                    }
                }
                // The visual chunk is the chunk holding the transformed centre of the source
                // footprint at y 0.
                BlockPos center = operation.transform().transformBlock(new BlockPos(
                        operation.transform().sourceSize().m_123341_() / 2, 0,
                        operation.transform().sourceSize().m_123343_() / 2));
                ChunkPos visualChunk = new ChunkPos(center);
                manifestVisuals.begin(level, operation);
                if (operation.phase() == DeploymentOperationPhase.PREPARED
                        && manifestVisuals.awaitingPreroll(level, operation)) {
                    continue;
                }
                // A spent block budget ends the whole pass, not just this operation.
                if (remainingBlocks <= 0) {
                    return;
                }
                int operationBudget = manifestOperationBudget(
                        operation, profile, remainingBlocks);
                // The time deadline starts with the first operation that actually works, so
                // skipped operations use none of it.
                if (!workBudgetStarted) {
                    deadline = System.nanoTime() + budget.maxNanos();
                    workBudgetStarted = true;
                }
                deploymentCalls++;
                ManifestDeploymentRuntime.TickResult tickResult = advance.tick(
                        level, operation, visualChunk,
                        operationBudget, Math.max(1L, deadline - System.nanoTime()),
                        current -> commitManifestDeployment(level, current));
                jobWaitReasons.put(operation.operationId(), tickResult.permissionWait());
                platformAdvanceFailures.remove(operation.operationId());
                // Blocks used by this operation come out of what later operations can use on this
                // tick.
                remainingBlocks = Math.max(0, remainingBlocks - tickResult.blocksApplied());
                if (tickResult.complete()) {
                    manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                            PacketPrefabVisualEnd.Result.COMPLETED);
                }
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Manifest operation {} failed to advance", operation.operationId(),
                        failure);
                // Failed full-box operations release their lease, and system platform operations
                // count the failure, so only repeated failures abandon them.
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                    manifestRuntime.suspend(operation.operationId());
                }
                // System platform operations are abandoned after repeated failures.
                if (isSystemPlatformOperation(operation)) {
                    int failures = platformAdvanceFailures.merge(operation.operationId(), 1, Integer::sum);
                    if (failures >= 20) {
                        try {
                            abandonPlatformOperation(level, operation, "failed to advance repeatedly: "
                                    + failure.getClass().getSimpleName());
                        } catch (IOException recoveryFailure) {
                            LOGGER.error("Could not abandon failed personal-court operation {}",
                                    operation.operationId(), recoveryFailure);
                        }
                    }
                }
            }
            // Any operation that ended FAILED under contract version 1 on this pass is fenced at
            // once.
            retainTechnicalFailure(operations.getById(operation.operationId()));
            if (workBudgetStarted && System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    /**
     * Ordinary operations get their profile's share of the available blocks. Personal-court
     * platforms spread their total blocks over the configured target ticks, capped by the platform
     * maximum and the available budget. For example, 12 000 blocks with a 200-tick target give 60
     * per tick.
     */
    private int manifestOperationBudget(DeploymentOperationRecord operation,
            JobExecutionProfile profile, int available) throws IOException {
        if (!"personal_court_expansion".equals(operation.visualTheme())) {
            return Math.min(available, manifestBlockBudget(available, profile));
        }
        int workload = manifestWorkloads.getOrDefault(operation.operationId(), -1);
        if (workload < 0) {
            StructureManifest manifest = new StructureBundleImporter(blobs)
                    .load(operation.manifest());
            workload = Math.max(1, manifest.pieces().stream()
                    .mapToInt(StructurePiece::blockCount).sum());
            manifestWorkloads.put(operation.operationId(), workload);
        }
        int targetTicks = Config.read(Config.PREFAB_CONFIG.platformTargetTicks);
        int desired = Math.max(1, (int) Math.ceil((double) workload / targetTicks));
        return Math.max(1, Math.min(available, Math.min(desired,
                Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick))));
    }

    /**
     * Lower numbers run first: 0 for COMMITTING, 1 for FINALIZING or RECONCILING, 2 for other
     * running phases, 3 for terminal.
     */
    private static int manifestPriority(DeploymentOperationRecord operation) {
        if (operation.phase().terminal()) {
            return 3;
        }
        return switch (operation.phase()) {
            case COMMITTING -> 0;
            case FINALIZING, RECONCILING -> 1;
            default -> 2;
        };
    }

    /**
     * Integer midpoint of the transformed bounds; for example, x from 0 to 9 gives x 4.
     */
    private static BlockPos visualCenter(DeploymentOperationRecord operation) {
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        return new BlockPos((bounds.m_162395_() + bounds.m_162399_()) / 2,
                (bounds.m_162396_() + bounds.m_162400_()) / 2,
                (bounds.m_162398_() + bounds.m_162401_()) / 2);
    }

    /**
     * Publishes a finished deployment into the blueprint registry, or confirms an earlier publish
     * on replay, and then syncs items and platform levels. One-use, system platform and
     * SYSTEM-origin deployments get no source operation id, so they are not treated as ordinary
     * retractable placements.
     */
    private void commitManifestDeployment(ServerLevel level,
            DeploymentOperationRecord operation) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(operation.blueprintId());
        if (current == null) {
            throw new IOException("manifest blueprint is missing");
        }
        CompoundTag construction = ConstructionCarrierService.journal(this, operation);
        DeploymentRecord deployment = new DeploymentRecord(operation.dimension(),
                operation.transform(), StructureBounds.transformed(operation.transform()),
                !operation.consumeOneUse() && !isSystemPlatformOperation(operation)
                        && current.traits().origin() != BlueprintOrigin.SYSTEM
                        ? operation.operationId()
                        : null, operation.visualTier());
        // A blueprint already DEPLOYED means this commit is a replay; construction deployments
        // must still match in dimension, transform and recorded design.
        if (current.lifecycle() == BlueprintLifecycle.DEPLOYED
                && current.deployment() != null) {
            if (construction != null && (!current.deployment().dimension().equals(operation.dimension())
                    || !current.deployment().transform().equals(operation.transform())
                    || !registry.commitConstruction(current.revision(), current,
                    operation.operationId(), construction.m_128461_("Design")))) {
                throw new IOException("Construction deployment replay differs from its committed identity");
            }
            reconcileManifestDeployment(level, operation);
            commitPersonalCourtLevel(level, operation);
            return;
        }
        // A first commit needs the blueprint DEPLOYING under this operation and a successful
        // compare-and-set or construction commit; anything else throws.
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(current.activeOperationId())
                || !(construction == null ? registry.compareAndSet(current.revision(),
                current.withDeployment(deployment))
                : registry.commitConstruction(current.revision(), current.withDeployment(deployment),
                        operation.operationId(), construction.m_128461_("Design")))) {
            throw new IOException("manifest blueprint commit changed");
        }
        reconcileManifestDeployment(level, operation);
        commitPersonalCourtLevel(level, operation);
    }

    /**
     * Records the placement in the older saved data, stamps DEPLOYED on the actor's carried items,
     * consumes a one-use item when needed, and tells every client the new state.
     */
    private void reconcileManifestDeployment(ServerLevel level,
            DeploymentOperationRecord operation) {
        BlueprintSavedData.get(level).deploy(operation.blueprintId(), operation.transform().origin(),
                level.m_46472_(), operation.transform().placementRotation(),
                operation.transform().selfRotation(),
                operation.transform().sourceSize().m_123341_(),
                operation.transform().sourceSize().m_123342_(),
                operation.transform().sourceSize().m_123343_(), "manifest", "", null,
                operation.actorId());
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, operation.dimension());
        ServerPlayer player = server.m_6846_()
                .m_11259_(operation.actorId());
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

    /** Reads the platform level from a personal-court operation key and records it as committed. */
    private static void commitPersonalCourtLevel(ServerLevel level,
            DeploymentOperationRecord operation) {
        String prefix = "personal_court/" + operation.actorId() + "/platform_l";
        if (!operation.operationKey().startsWith(prefix)) {
            return;
        }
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
     * Handles system platform operations whose blueprint is no longer locked by them. A blueprint
     * already DEPLOYED means the commit happened, so the operation is completed. Otherwise the
     * operation is abandoned. Non-platform operations return false so the caller can report them.
     */
    private boolean recoverMismatchedPlatformOperation(ServerLevel level,
            DeploymentOperationRecord operation, BlueprintRegistrySavedData registry,
            @Nullable BlueprintRecord blueprint) throws IOException {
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
        abandonPlatformOperation(level, operation, blueprint == null
                ? "platform blueprint is missing"
                : "platform blueprint is no longer locked by this operation");
        return true;
    }

    /**
     * Ends a running platform operation: returns a blueprint still locked by it to READY, aborts
     * it, clears its caches and failure count, then re-syncs the owner's platforms when they are
     * online.
     */
    private void abandonPlatformOperation(ServerLevel level, DeploymentOperationRecord operation, String reason) throws IOException {
        if (operation.phase().terminal()) {
            return;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        if (blueprint != null
                && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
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
     * Returns false only when a still-locked blueprint cannot be returned to READY. A successful
     * release marks the expansion as retryable and re-syncs the owner; nothing to recover also
     * returns true.
     */
    private boolean recoverTerminalPlatformLock(ServerLevel level, DeploymentOperationRecord operation) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        if (blueprint != null
                && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                && operation.operationId().equals(blueprint.activeOperationId())) {
            if (!registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()))) {
                return false;
            }

            PersonalCourtSavedData.get(level)
                    .markExpansionRetryable(operation.actorId(), "Recovered terminal prefab operation");
            ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
            if (player != null) {
                PersonalCourtPlatforms.ensureAllLevels(player, level);
                PersonalCourtSyncEvents.sync(player);
            }
            return true;
        }

        return true;
    }

    /**
     * Aborts every running platform operation of the owner and returns how many; the expansion
     * becomes retryable only when at least one was cancelled.
     */
    public synchronized int cancelPersonalCourtOperations(ServerLevel level, UUID owner) throws IOException {
        int cancelled = 0;
        for (DeploymentOperationRecord operation : operations.all()) {
            if (isSystemPlatformOperation(operation)
                    && operation.actorId().equals(owner)
                    && !operation.phase().terminal()) {
                BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                BlueprintRecord blueprint = registry.get(operation.blueprintId());
                if (blueprint != null
                        && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                        && operation.operationId().equals(blueprint.activeOperationId())) {
                    registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()));
                }

                operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
                manifestRuntime.suspend(operation.operationId());
                manifestWorkloads.remove(operation.operationId());
                platformAdvanceFailures.remove(operation.operationId());
                cancelled++;
            }
        }

        if (cancelled > 0) {
            PersonalCourtSavedData.get(level)
                    .markExpansionRetryable(owner, "Job cancelled by administrator; payment retained");
        }
        return cancelled;
    }

    /**
     * Compiles the Job's source and collects the block states expected before placement from its
     * predeployment snapshot. A missing snapshot reference or blob throws, and the caller then
     * marks the blueprint broken.
     */
    private DeployExecutionContext createDeployContext(ServerLevel level, PrefabJobRecord job) throws IOException {
        CompoundTag source = DeployJobPreparer.resolve(job.source(),
                PrefabTemplateManager.getInstance(), blobs);
        HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
        PlacementPlan plan = StructurePlanCompiler.compile(source, blockLookup, job.transform());
        if (job.result() instanceof StructureRef.Blob snapshotRef) {
            CompoundTag snapshot = blobs.get(snapshotRef);
            if (snapshot == null) {
                throw new IOException("predeployment snapshot blob is missing");
            }
            return new DeployExecutionContext(plan,
                    PredeploymentSnapshot.expectedStates(snapshot, plan, blockLookup));
        }
        throw new IOException("deployment has no predeployment snapshot");
    }

    /**
     * Completes side effects for a legacy Job found COMPLETED, once per process. The settlement
     * must be applied and a retraction's cost finished first; any of those waiting returns early
     * for a later pass. Capture/remove syncs the blueprint; other types sync the online actor's
     * items and consume one-use deploy blueprints.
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
            if (job.soulSettlement().delta() != 0
                    && (actor == null || settlementLedger.apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED)) {
                return;
            }
            if (job.type() == JobType.RETRACT
                    && !retractionSoulCosts.finish(job.jobId(), job.actorId(), job.blueprintId(),
                    job.soulSettlement(), job.result(), actor)) {
                return;
            }
            quarantines.release(job.jobId());
            visuals.stop(level, job);
            if (job.type() == JobType.CAPTURE_REMOVE
                    && job.source() instanceof StructureRef.Blob capturedRef) {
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
     * Personal-court dimension Jobs spread placement over 40 to 300 calls at about 400 blocks per
     * call, between 8 and 2000 blocks. For example, 40 000 blocks give 100 calls of 400 each, and
     * 1000 blocks give 40 calls of 25 each. Other Jobs use batchSize.
     */
    private static int deployBatch(int totalBlocks, int callerLimit, PrefabJobRecord job) {
        if (job.dimension() != null && "personal_court".equals(job.dimension().m_135815_())) {
            int targetTicks = Math.max(40, Math.min(300, totalBlocks / 400));
            return Math.max(8, Math.min(2000, (int) Math.ceil((double) totalBlocks / targetTicks)));
        }
        return batchSize(totalBlocks, callerLimit, job.executionProfile());
    }

    /**
     * Aims to finish in the configured number of calls, at least 20 and at most one per 20 blocks.
     * A negative multiplier jumps to the configured maximum, and a multiplier above 1 scales up.
     * For example, 1000 blocks with a 200-call target give 50 calls of 20 blocks. The result never
     * exceeds the caller's limit or the configured maximum.
     */
    private static int batchSize(int totalBlocks, int callerLimit,
                                 JobExecutionProfile profile) {
        int targetCycles = Math.max(1, Config.read(Config.PREFAB_CONFIG.targetJobTicks));
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        int calculated = Math.max(1, (int) Math.ceil((double) totalBlocks / processingCycles));
        if (profile.blockMultiplier() < 0.0F) {
            calculated = Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick);
        } else if (profile.blockMultiplier() > 1.0F) {
            calculated = (int) Math.ceil(calculated * profile.blockMultiplier());
        }
        return Math.min(callerLimit, Math.min(Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick), calculated));
    }

    /**
     * The profile scales the configured manifest maximum, and the result is the smaller of that
     * and the caller's budget, never below 1.
     */
    private static int manifestBlockBudget(int baseBudget, JobExecutionProfile profile) {
        int configuredMaximum = Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick);
        int proportional = AdaptiveDeploymentBudget.profileBlockCeiling(configuredMaximum,
                profile.blockMultiplier());
        return Math.max(1, Math.min(baseBudget, proportional));
    }

    /**
     * Conflicts the Job first, then marks the blueprint broken only when it is still at the
     * revision the Job expected.
     */
    private void breakBlueprint(ServerLevel level, PrefabJobRecord job, String reason) {
        conflict(job, reason);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord record = registry.get(job.blueprintId());
        if (record != null
                && record.revision() == job.expectedBlueprintRevision()
                && record.lifecycle() != BlueprintLifecycle.BROKEN) {
            registry.compareAndSet(record.revision(), record.markBroken());
        }
    }

    /**
     * A conflict that cannot be saved becomes an IllegalStateException, so the caller's failure
     * handling sees that the Job could not be marked.
     */
    private void conflict(PrefabJobRecord job, String reason) {
        LOGGER.error("Prefab Job {} ({}) entered CONFLICTED during {}: {}",
                job.jobId(), job.type(), job.phase(), reason);
        try {
            coordinator.markConflicted(job.jobId(),
                    List.of(new JobConflict(job.bounds().m_162394_(), reason)));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist prefab Job conflict", exception);
        }
    }

    /**
     * Records the deployment in the older saved data, stamps carried items as DEPLOYED, tells all
     * clients, and consumes the actor's one-use items for this blueprint.
     */
    private void syncCompletedDeploy(ServerLevel level, PrefabJobRecord job) {
        BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(job.blueprintId());
        String sourceType = (job.source() instanceof StructureRef.Catalog) ? "prefab" : "captured";
        String templateName = (job.source() instanceof StructureRef.Catalog catalogRef) ? catalogRef.templateId().path() : "";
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

    /**
     * Clears the older saved data entry and stamps carried items READY with no position or
     * dimension.
     */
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
     * Records the capture in the older saved data, marks the item projection pending, then repairs
     * the actor's carriers and logs whether a matching item was found before and after.
     */
    private void syncCompletedCaptureRemove(ServerLevel level, PrefabJobRecord job,
                                            CompoundTag captured) {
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
                LOGGER.warn("[PrefabBlueprintSync] CREATE authority is READY but its item projection cannot be located: "
                                + "player={} (uuid={}), jobId={}, blueprintId={}, blueprintCarriers={}, carriersWithoutId={}. "
                                + "Projection remains pending.",
                        player.m_7755_().getString(), player.m_20148_(), job.jobId(),
                        job.blueprintId(), before.totalBlueprints(), before.withoutId());
            }
            Set<UUID> repaired = new HashSet<>();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                repaired.addAll(repairCarrier(level, stack, BlueprintRegistrySavedData.get(level)));
            }
            repaired.addAll(repairCarrier(level, player.m_21206_(), BlueprintRegistrySavedData.get(level)));
            // Push the repaired item projections to the client.
            player.f_36095_.m_38946_();
            settleRepairedProjections(player.m_20148_(), repaired);
            ProjectionScan after = scanPlayerBlueprints(player, job.blueprintId());
            LOGGER.info("[PrefabBlueprintSync] CREATE item projection pass finished: "
                            + "player={} (uuid={}), jobId={}, blueprintId={}, before={}, after={}, repaired={}",
                    player.m_7755_().getString(), player.m_20148_(), job.jobId(),
                    job.blueprintId(), before, after, repaired.contains(job.blueprintId()));
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.prefab.created", displayName), true);
        }
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    /**
     * Only the blueprint item holding this exact id is stamped; other blueprint items are left as
     * they are.
     */
    private static void syncStack(ItemStack stack, UUID blueprintId, BlockPos deployOrigin,
                                   ResourceKey<Level> dimension) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return;
        }
        // Only the item carrying this blueprint's id is updated.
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
     * Also stamps a blueprint held inside a staff and marks the staff changed, so the nested
     * update is picked up.
     */
    private static void syncDeployedAnywhere(ItemStack carrier, UUID blueprintId,
                                              BlockPos deployOrigin, ResourceKey<Level> dimension) {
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
     * Plain blueprint items are repaired in place. A staff's slot item is repaired on a copy,
     * which is written back only when it differs. Returns the repaired id or an empty set.
     */
    private Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier,
                                     BlueprintRegistry registry) {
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
        VoidShapingStaff.BlueprintSlotHandler handler =
                VoidShapingStaff.BlueprintSlotHandler.get(carrier);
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
     * Projects the registry record onto a carried blueprint item. Captured records held by starter
     * or templated one-use items first get their starter traits back. The structure is loaded from
     * a blob or manifest, and any missing or malformed data returns null without touching the
     * item.
     */
    @Nullable
    private UUID repairBlueprint(ServerLevel level, ItemStack stack, BlueprintRegistry registry) {
        UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        if (id == null) {
            return null;
        }
        BlueprintRecord record = registry.get(id);
        if (record == null) {
            LOGGER.warn("[PrefabBlueprintSync] Carried blueprint references missing authority record: dimension={}, blueprint={}",
                    level.m_46472_().m_135782_(), BlueprintItemDiagnostics.summarize(stack));
            return null;
        }
        if (record.traits().origin() == BlueprintOrigin.CAPTURED
                && record.structure() instanceof StructureRef.Blob
                && (PrefabBlueprintItem.isStarter(stack)
                || PrefabBlueprintItem.isOneUse(stack) && !PrefabBlueprintItem.getTemplateName(stack).isBlank())) {
            String templateName = PrefabBlueprintItem.getTemplateName(stack);
            BlueprintTraits recoveredTraits = BlueprintTraits.starter(
                    templateName,
                    PrefabBlueprintItem.isOneUse(stack));
            // A lost compare-and-set only reads the record again, since another writer may already
            // have changed the traits.
            if (registry.compareAndSet(record.revision(), record.withTraits(recoveredTraits))) {
                record = registry.get(id);
                LOGGER.info("[PrefabBlueprintSync] Recovered legacy starter traits: blueprintId={}, template={}, oneUse={}",
                        id, templateName, recoveredTraits.oneUse());
            } else {
                record = registry.get(id);
            }
            if (record == null) {
                return null;
            }
        }
        String before = BlueprintItemDiagnostics.summarize(stack);
        CompoundTag structure = null;
        if (record.structure() instanceof StructureRef.Blob blob) {
            try {
                structure = blobs.get(blob);
            } catch (IOException exception) {
                LOGGER.error("Could not project blueprint {} from blob {}", id, blob.blobId(), exception);
                return null;
            }
            if (structure == null) {
                return null;
            }
        } else if (record.structure() instanceof StructureRef.Manifest manifest) {
            try {
                structure = blobs.get(new StructureRef.Blob(manifest.blobId()));
            } catch (IOException exception) {
                LOGGER.error("Could not project blueprint {} from manifest {}",
                        id, manifest.blobId(), exception);
                return null;
            }
            if (structure == null) {
                LOGGER.error("Could not project blueprint {} because manifest {} is missing",
                        id, manifest.blobId());
                return null;
            }
        }
        try {
            BlueprintItemProjection.apply(stack, record, structure);
        } catch (IllegalArgumentException malformed) {
            LOGGER.error("Could not project blueprint {} because its {} metadata is malformed",
                    id, record.structure().getClass().getSimpleName(), malformed);
            return null;
        }
        String after = BlueprintItemDiagnostics.summarize(stack);
        if (!before.equals(after)) {
            LOGGER.debug("[PrefabBlueprintSync] Applied authority projection: origin={}, structureType={}, lifecycle={}, before=[{}], after=[{}]",
                    record.traits().origin(), record.structure().getClass().getSimpleName(),
                    record.lifecycle(), before, after);
        }
        // Manifest projections are expected to leave SourceType and positive sizes on the item; a
        // gap is only logged.
        if (record.structure() instanceof StructureRef.Manifest) {
            CompoundTag tag = stack.m_41783_();
            boolean missingLegacyProjection = tag == null
                    || tag.m_128461_("SourceType").isBlank()
                    || tag.m_128451_("SizeX") <= 0
                    || tag.m_128451_("SizeY") <= 0
                    || tag.m_128451_("SizeZ") <= 0;
            if (missingLegacyProjection) {
                LOGGER.warn("[PrefabBlueprintSync] Manifest authority projection remained incomplete after loading its metadata: blueprint={}", after);
            }
        }
        return id;
    }

    /**
     * A read failure is logged and treated as no pending projections.
     */
    private List<BlueprintProjectionSettlement> pendingProjections(UUID actorId) {
        try {
            return projectionSettlements.pendingFor(actorId);
        } catch (IOException exception) {
            LOGGER.error("[PrefabBlueprintSync] Could not read pending item projections for actor {}", actorId, exception);
            return List.of();
        }
    }

    /**
     * Adds up one count per main inventory stack and the offhand, each looking at the stack or the
     * blueprint nested in a staff.
     */
    private static ProjectionScan scanPlayerBlueprints(ServerPlayer player, UUID targetId) {
        int total = 0;
        int matching = 0;
        int withoutId = 0;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            ProjectionScan one = scanCarrier(carrier, targetId);
            total += one.totalBlueprints();
            matching += one.matching();
            withoutId += one.withoutId();
        }
        ProjectionScan offhand = scanCarrier(player.m_21206_(), targetId);
        return new ProjectionScan(
                total + offhand.totalBlueprints(),
                matching + offhand.matching(),
                withoutId + offhand.withoutId());
    }

    /**
     * Looks at the stack itself when it is a blueprint, otherwise at a staff's nested blueprint,
     * and counts at most one blueprint per carrier.
     */
    private static ProjectionScan scanCarrier(ItemStack carrier, UUID targetId) {
        ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem
                ? carrier : nestedBlueprint(carrier);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            return new ProjectionScan(0, 0, 0);
        }
        UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        return new ProjectionScan(
                1,
                targetId.equals(id) ? 1 : 0,
                id == null ? 1 : 0);
    }

    private static boolean carrierContainsBlueprint(ItemStack carrier, UUID targetId) {
        ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem
                ? carrier : nestedBlueprint(carrier);
        return blueprint.m_41720_() instanceof PrefabBlueprintItem
                && targetId.equals(LegacyBlueprintMigrator.getBlueprintId(blueprint));
    }

    /**
     * A pending record is written only when none exists for the blueprint or it belongs to another
     * Job, so a replay does not reset an applied one.
     */
    private void ensureProjectionPending(PrefabJobRecord job) {
        try {
            BlueprintProjectionSettlement current = projectionSettlements.load(job.blueprintId());
            if (current == null || !current.jobId().equals(job.jobId())) {
                projectionSettlements.save(new BlueprintProjectionSettlement(
                        job.blueprintId(), job.jobId(), job.actorId(),
                        BlueprintProjectionSettlement.State.PENDING));
            }
        } catch (IOException exception) {
            LOGGER.error("Could not persist pending item projection for blueprint {}", job.blueprintId(), exception);
        }
    }

    /**
     * With an actor, only that actor's pending records for repaired ids are settled; without one,
     * each id's record is settled when it is still PENDING.
     */
    private void settleRepairedProjections(@Nullable UUID actorId, Set<UUID> repaired) {
        if (repaired.isEmpty()) {
            return;
        }
        try {
            if (actorId != null) {
                for (BlueprintProjectionSettlement pending : projectionSettlements.pendingFor(actorId)) {
                    if (repaired.contains(pending.blueprintId())) {
                        projectionSettlements.save(pending.applied());
                    }
                }
            } else {
                for (UUID id : repaired) {
                    BlueprintProjectionSettlement pending = projectionSettlements.load(id);
                    if (pending != null
                            && pending.state() == BlueprintProjectionSettlement.State.PENDING) {
                        projectionSettlements.save(pending.applied());
                    }
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Could not settle repaired blueprint projections {}", repaired, exception);
        }
    }

    /**
     * Only a VoidShapingStaff can hold a nested blueprint; any other carrier yields the empty
     * stack.
     */
    private static ItemStack nestedBlueprint(ItemStack carrier) {
        if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            return ItemStack.f_41583_;
        }
        return VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
    }

    /**
     * Flips the flag, so the carrier's tag differs from before and the nested change shows up as a
     * change to the carrier.
     */
    private static void markCarrierDirty(ItemStack carrier) {
        CompoundTag tag = carrier.m_41784_();
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    /**
     * Removes one from every one-use stack of this blueprint, including nested ones, and notifies
     * the player once when anything was taken.
     */
    private static void consumeOneUseBlueprints(ServerPlayer player, UUID blueprintId) {
        boolean consumed = false;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeOneUse(carrier, blueprintId)) {
                consumed = true;
            }
            ItemStack nested = nestedBlueprint(carrier);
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

    private static boolean consumeOneUse(ItemStack stack, UUID blueprintId) {
        if (stack.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            stack.m_41774_(1);
            return true;
        }
        return false;
    }

    public boolean consumeManifestOneUseNow(
            ServerPlayer player, DeploymentOperationRecord operation) {
        return consumeManifestOneUse(player, operation);
    }

    /**
     * Consumes exactly one matching one-use blueprint for an operation, once. An operation id
     * already in the receipt list returns true without consuming again. Otherwise the first match
     * in the inventory, a staff or the offhand is reduced by one, and a one-item copy is stored so
     * it can be returned later.
     */
    private static boolean consumeManifestOneUse(
            ServerPlayer player, DeploymentOperationRecord operation) {
        ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestBlueprintConsumptions", 8);
        String receipt = operation.operationId().toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (receipt.equals(receipts.m_128778_(i))) {
                return true;
            }
        }
        boolean consumed = false;
        ItemStack consumedCopy = ItemStack.f_41583_;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            if (matchesOneUse(carrier, operation.blueprintId())) {
                consumedCopy = carrier.m_255036_(1);
                carrier.m_41774_(1);
                consumed = true;
                break;
            }
            ItemStack nested = nestedBlueprint(carrier);
            if (nested.m_41619_() || !matchesOneUse(nested, operation.blueprintId())) {
                continue;
            }
            consumedCopy = nested.m_255036_(1);
            nested.m_41774_(1);
            markCarrierDirty(carrier);
            consumed = true;
            break;
        }
        if (!consumed && matchesOneUse(player.m_21206_(), operation.blueprintId())) {
            consumedCopy = player.m_21206_().m_255036_(1);
            player.m_21206_().m_41774_(1);
            consumed = true;
        }
        // No matching item means the operation cannot be paid yet, and no receipt is written.
        if (!consumed) {
            return false;
        }

        ListTag itemReceipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        CompoundTag itemReceipt = new CompoundTag();
        itemReceipt.m_128362_("OperationId", operation.operationId());
        itemReceipt.m_128365_("Stack", consumedCopy.m_41739_(new CompoundTag()));
        itemReceipts.add(itemReceipt);
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestConsumedItems", itemReceipts);
        receipts.add(StringTag.m_129297_(receipt));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestBlueprintConsumptions", receipts);
        player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        return true;
    }

    private static boolean matchesOneUse(ItemStack stack, UUID blueprintId) {
        return stack.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack));
    }

    private static void refundConsumedOneUse(
            ServerPlayer player, ManifestRetractionRecord retraction) {
        refundConsumedOneUse(player, retraction.deploymentOperationId());
    }

    /**
     * Returns the first stored item for the operation, dropping it when the inventory cannot take
     * it, then removes that one entry.
     */
    private static void refundConsumedOneUse(ServerPlayer player, UUID operationId) {
        ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Stack"));
                if (!stack.m_41619_()
                        && !player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
                entries.remove(i);
                player.getPersistentData().m_128365_(
                        "GoeticLegacyManifestConsumedItems", entries);
                return;
            }
        }
    }

    private static void refundConsumedOneUseOnce(
            ServerPlayer player, ManifestRetractionRecord retraction) throws IOException {
        refundConsumedOneUseOnce(player, retraction.deploymentOperationId(), retraction.blueprintId());
    }

    /**
     * Returns a consumed one-use item once per operation. An existing refund receipt ends the
     * call, more than one stored entry or an entry that is not one matching item throws for
     * review, and a missing entry returns quietly.
     */
    private static void refundConsumedOneUseOnce(
            ServerPlayer player, UUID operationId, UUID blueprintId) throws IOException {
        ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumptionRefunds", 8);
        String id = operationId.toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (id.equals(receipts.m_128778_(i))) {
                return;
            }
        }
        ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                if (found >= 0) {
                    throw new IOException("Duplicate consumed blueprint payload; retained for review");
                }
                found = i;
            }
        }
        if (found < 0) {
            return;
        }
        ItemStack stack = ItemStack.m_41712_(entries.m_128728_(found).m_128469_("Stack"));
        if (stack.m_41613_() != 1 || !matchesOneUse(stack, blueprintId)) {
            throw new IOException("Consumed blueprint payload identity mismatch; retained for review");
        }
        refundConsumedOneUse(player, operationId);
        receipts.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestConsumptionRefunds", receipts);
    }

    /**
     * A retraction counts as a rollback only when its older per-deployment source is ROLLING_BACK
     * or ROLLED_BACK.
     */
    private boolean isRollbackRetraction(ManifestRetractionRecord retraction) {
        DeploymentOperationRecord operation = legacyRetractionSource(retraction);
        return operation != null
                && (operation.phase() == DeploymentOperationPhase.ROLLING_BACK
                || operation.phase() == DeploymentOperationPhase.ROLLED_BACK);
    }

    /**
     * Current-world retractions carry their own placement, so only older per-deployment
     * retractions have a source operation here.
     */
    @Nullable
    private DeploymentOperationRecord legacyRetractionSource(ManifestRetractionRecord retraction) {
        return retraction.currentDeployment() == null
                ? operations.getById(retraction.deploymentOperationId())
                : null;
    }

    /**
     * Null when neither a current placement nor a source operation exists; callers treat such a
     * retraction as unfenceable.
     */
    @Nullable
    private BoundingBox retractionBounds(ManifestRetractionRecord retraction) {
        if (retraction.currentDeployment() != null) {
            return retraction.currentDeployment().bounds();
        }
        DeploymentOperationRecord source = legacyRetractionSource(retraction);
        return source == null ? null : StructureBounds.transformed(source.transform());
    }

    private static BlockPos retractionVisualCenter(
            ManifestRetractionRecord retraction,
            @Nullable DeploymentOperationRecord source) {
        return retraction.currentDeployment() != null
                ? retraction.currentDeployment().bounds().m_162394_()
                : visualCenter(source);
    }

    /**
     * Consumes one-use items whose blueprint is already DEPLOYED, so items that missed their
     * commit-time consumption are corrected during a sync.
     */
    private static void consumeCommittedOneUseBlueprints(
            ServerPlayer player, BlueprintRegistry registry) {
        boolean consumed = false;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeIfCommittedOneUse(carrier, registry)) {
                consumed = true;
            }
            ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_() && consumeIfCommittedOneUse(nested, registry)) {
                markCarrierDirty(carrier);
                consumed = true;
            }
        }
        if (consumeIfCommittedOneUse(player.m_21206_(), registry)) {
            consumed = true;
        }
        if (consumed) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        }
    }

    private static boolean consumeIfCommittedOneUse(
            ItemStack stack, BlueprintRegistry registry) {
        if (stack.m_41720_() instanceof PrefabBlueprintItem
                && PrefabBlueprintItem.isOneUse(stack)) {
            UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
            BlueprintRecord record = id == null ? null : registry.get(id);
            if (record != null && record.lifecycle() == BlueprintLifecycle.DEPLOYED) {
                stack.m_41774_(1);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The cursor range is clamped to the plan size; each newly placed block gets an animation for
     * nearby players, particles and sounds at random.
     */
    private static void sendDeployVisuals(
            ServerLevel level, PlacementPlan plan, int fromCursor, int toCursor) {
        int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        for (int i = from; i < to; i++) {
            PlannedBlock block = plan.blocks().get(i);
            sendNear(level, block.worldPos(), new PacketBlockPlaceAnimation(
                    block.worldPos(), Block.m_49956_(block.state()), 6));
            level.m_8767_(ModParticles.SUMMON.get(),
                    block.worldPos().m_123341_() + 0.5D,
                    block.worldPos().m_123342_() + 0.5D,
                    block.worldPos().m_123343_() + 0.5D,
                    1, 0.2D, 0.2D, 0.2D, 0.01D);
            level.m_8767_(new MagicSmokeParticleOption(
                            13404415, 5911203, 30, 0.2F, -0.05F),
                    block.worldPos().m_123341_() + 0.5D,
                    block.worldPos().m_123342_() + 0.3D,
                    block.worldPos().m_123343_() + 0.5D,
                    0, 0.0D, 0.0D, 0.0D, 0.0D);
            if (level.f_46441_.m_188501_() < 0.33F) {
                level.m_5594_(null, block.worldPos(), ModSounds.DIRT_DEBRIS.get(),
                        SoundSource.BLOCKS, 0.4F, 1.0F + level.f_46441_.m_188501_() * 0.2F);
            }
            if (level.f_46441_.m_188501_() < 0.05F) {
                level.m_5594_(null, block.worldPos(), ModSounds.RADIANCE_WAVE.get(),
                        SoundSource.BLOCKS, 0.45F, 0.9F + level.f_46441_.m_188501_() * 0.3F);
            }
        }
    }

    /**
     * Same clamping; each removed block animates and sends a trail towards the centre of the
     * plan's bounds.
     */
    private static void sendRetractVisuals(
        ServerLevel level,
        PlacementPlan plan,
        int fromCursor,
        int toCursor
    ) {
        int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        double centerX = (plan.bounds().m_162395_() + plan.bounds().m_162399_()) / 2.0 + 0.5;
        double centerY = (plan.bounds().m_162396_() + plan.bounds().m_162400_()) / 2.0;
        double centerZ = (plan.bounds().m_162398_() + plan.bounds().m_162401_()) / 2.0 + 0.5;
        for (int i = from; i < to; i++) {
            PlannedBlock block = plan.blocks().get(i);

            sendNear(
                level,
                block.worldPos(),
                new PacketBlockRetractAnimation(
                    block.worldPos(),
                    Block.m_49956_(
                        block.state()
                    ),
                    8
                )
            );

            level.m_8767_(
                ModParticles.SUMMON.get(),

                block.worldPos().m_123341_() + 0.5,
                block.worldPos().m_123342_() + 0.5,
                block.worldPos().m_123343_() + 0.5,

                3,

                0.25,
                0.25,
                0.25,

                0.04
            );

            // Trail particle drawn from the block towards the centre of the plan's bounds
            level.m_8767_(
                new AbsorbTrailParticleOption(
                    new Vec3(
                        centerX,
                        centerY,
                        centerZ
                    ),
                    0x6600CC,
                    20
                ),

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
                null,
                block.worldPos(),
                ModSounds.DIRT_DEBRIS.get(),
                SoundSource.BLOCKS,
                0.35F,
                0.7F + level.f_46441_.m_188501_() * 0.15F
            );

            if (level.f_46441_.m_188501_() < 0.25F) {
                level.m_5594_(
                    null,
                    block.worldPos(),
                    ModSounds.WIND.get(),
                    SoundSource.BLOCKS,
                    0.25F,
                    1.3F + level.f_46441_.m_188501_() * 0.3F
                );
            }
        }
    }

    /**
     * Sends to players within 64 blocks of the position in the same dimension.
     */
    private static void sendNear(
        ServerLevel level,
        BlockPos pos,
        Object packet
    ) {
        PacketDistributor.PacketTarget target =
            PacketDistributor.NEAR.with(() ->
                new PacketDistributor.TargetPoint(
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_(),
                    64.0,
                    level.m_46472_()
                )
            );

        ModNetwork.INSTANCE.send(target, packet);
    }

    /**
     * COMMITTING is runnable so that a Job saved mid-commit is resumed by its runner.
     */
    private static boolean isRunnable(JobPhase phase) {
        return phase == JobPhase.PREPARED
            || phase == JobPhase.QUARANTINING
            || phase == JobPhase.QUARANTINED
            || phase == JobPhase.APPLYING
            || phase == JobPhase.COMMITTING;
    }

}
