package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerService;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionAdmissionRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private final EncounterPrefabService encounters;
    private final SageArcaneTowerService arcaneTowers;
    private final MinecraftServer server;
    private final StructureBlobStore blobs;
    private final ConstructionAdmissionRuntime constructionAdmission;
    private final PrefabJobCoordinator coordinator;
    private final CaptureChunkTaskStore captureTasks;
    private final CurrentWorldRetractionEngine captureEngine;
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final RetractQuarantineManager quarantines;
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    private final Set<UUID> recoveredJobs = new HashSet<>();
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    /**
     * Insertion order is the retry order. Failed or unfinished intents are re-inserted at the end,
     * so one stuck operation cannot keep the others from a turn.
     */
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();
    private long legacyCalls;
    /**
     * Set only while tick or prepareAtBoundary is running, so neither can nest inside the other.
     */
    private boolean advancing;

    @FunctionalInterface
    public interface SynchronousPreparation<T> {
        T prepare() throws IOException;
    }
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
    private final PrefabJobVisualController visuals = new PrefabJobVisualController();

    /**
     * Each pending settlement scans every stack in player.m_150109_().f_35974_ and the offhand.
     * Repairs from all carriers are merged into one set. player.f_36095_.m_38946_() is called only
     * when something was repaired. Settlement runs even with an empty set.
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
        if (!repaired.isEmpty()) {
            player.f_36095_.m_38946_();
        }
        settleRepairedProjections(player.m_20148_(), repaired);
    }

    /**
     * Repairs a single carrier and settles the repaired projections with no player, but only when
     * something was repaired.
     */
    public Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier) {
        Set<UUID> repaired = repairCarrier(level, carrier, BlueprintRegistrySavedData.get(level));
        if (!repaired.isEmpty()) {
            settleRepairedProjections(null, repaired);
        }
        return repaired;
    }

    /**
     * Runs the preparation only when server.m_18695_() is true and no advancement is in progress.
     * Any other call fails with an IOException and never runs the preparation. The flag is cleared
     * in finally, so a throwing preparation does not block later ticks.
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
     * The per-job block budget must be at least 1.
     */
    public void tick(int maxBlocksPerJob) {
        if (maxBlocksPerJob <= 0) {
            throw new IllegalArgumentException("maxBlocksPerJob must be positive");
        }
        if (advancing) {
            throw new IllegalStateException("Prefab advancement is already in progress");
        }
        // Set before advancing and cleared in finally, so an exception from any job still lets the
        // next tick run.
        advancing = true;
        try {
            advanceJobs(maxBlocksPerJob);
        } finally {
            advancing = false;
        }
    }

    private void advanceJobs(int maxBlocksPerJob) {
        // At most one abandonment per tick; unfinished intents move to the back of the queue.
        for (CompoundTag intent : List.copyOf(pendingStops.values()).stream()
                .filter(PrefabJobRuntime::isAbandonment).limit(1).toList()) {
            try {
                finishAbandonment(intent);
                // The Complete flag on the intent decides the outcome. If set, the operation
                // leaves the queue and is excluded from work. If not, it waits at the back for a
                // later tick.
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
        // Admission gets at most 4096 blocks and a deadline 2_000_000 ns (2 ms) after now.
        constructionAdmission.tick(Math.min(maxBlocksPerJob, 4096), System.nanoTime() + 2_000_000L);
        visuals.tick(server);
        if (server.m_129921_() % 20 == 0) {
            observeDeployments();
            // Ordinary stop intents are retried once a minute, a bounded number at a time.
            for (CompoundTag intent : server.m_129921_() % 1_200 == 0 ? List.copyOf(pendingStops.values()).stream().limit(16).toList() : List.<CompoundTag>of()) {
                // Abandonments are handled once per tick at the top of this method. Paused
                // operations wait until they are unpaused.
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
            retireProcessRecords();
        }
        int encounterCleanup = encounters.tick(maxBlocksPerJob);
        arcaneTowers.tick();
        // Encounter cleanup spends part of the block budget first. With a budget of 100 and a
        // cleanup of 130, manifest operations get max(0, -30) = 0. Retractions still get the full
        // budget.
        tickManifestOperations(Math.max(0, maxBlocksPerJob - encounterCleanup));
        tickManifestRetractions(maxBlocksPerJob);
        for (PrefabJobRecord job : coordinator.scheduled()) {
            // Jobs with a pending stop or a pause are skipped completely, including terminal
            // cleanup, until the stop or pause is gone.
            if (pausedOperations.contains(job.jobId()) || pendingStops.containsKey(job.jobId())) {
                continue;
            }
            // Legacy terminal jobs lose their quarantine and wait reason here, then go on through
            // the normal phase checks.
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
            // Failed and conflicted jobs drop their cached contexts. Capture jobs also end their
            // visuals with the matching result and release their capture task and read context. A
            // refund is tried only while the actor is online. A refund IOException is logged, and
            // the loop moves on.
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
            // A retraction still in PREPARING at this point did not finish its synchronous freeze,
            // so it is conflicted and never resumed.
            if (job.type() == JobType.RETRACT && job.phase() == JobPhase.PREPARING) {
                conflict(job, "Interrupted synchronous container freeze; retain snapshot and reconcile world");
                continue;
            }
            if ((job.type() != JobType.DEPLOY && job.type() != JobType.RETRACT && job.type() != JobType.CAPTURE_REMOVE) || !isRunnable(job.phase())) {
                continue;
            }
            legacyCalls++;
            // Quarantine cleanup of removals runs every tick, ignoring the profile's interval.
            boolean fastRetractCleanup = (job.type() == JobType.RETRACT || job.type() == JobType.CAPTURE_REMOVE)
                    && (job.phase() == JobPhase.QUARANTINED
                    || job.phase() == JobPhase.APPLYING);
            // The modulus runs outside the try below, so processInterval() must be non-zero or the
            // whole tick throws.
            if (!fastRetractCleanup && server.m_129921_() % job.executionProfile().processInterval() != 0) {
                continue;
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
            if (level == null) {
                conflict(job, "deployment dimension is unavailable");
                continue;
            }
            try {
                ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
                if (job.type() == JobType.RETRACT) {
                    retractionSoulCosts.validate(job.jobId(), job.actorId(), job.blueprintId(), job.soulSettlement());
                }
                boolean effectsEnabled = job.executionProfile().effectsEnabled();
                // Set.add returns true only on the first insert, so each recovered job has its
                // visuals stopped once.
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
                // A capture without a result blob is still capturing chunk by chunk; only once the
                // blob exists does it go through the removal path.
                if (job.type() == JobType.CAPTURE_REMOVE && job.result() == null) {
                    tickChunkCaptureRemove(level, job, maxBlocksPerJob);
                    continue;
                }
                final PlacementPlan plan;
                if (job.type() == JobType.DEPLOY) {
                    DeployExecutionContext context;
                    // The compiled plan is cached per job until completion or a terminal phase. An
                    // unreadable source breaks the blueprint instead of retrying every tick.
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
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId())) {
                        if (effectsEnabled) {
                            visuals.ensureStarted(level, job, plan, true);
                        } else {
                            suppressedVisualJobs.add(job.jobId());
                            if (visuals.hasActive(job.jobId())) visuals.stop(level, job);
                        }
                    }
                    // The cursor is read before the tick, so visuals cover exactly the blocks
                    // placed from visualStart up to the new cursor.
                    int visualStart = job.cursor();
                    DeployJobRunner.TickResult result = runner.tick(level, job, deployBatch(plan.blocks().size(), maxBlocksPerJob, job));
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId()) && effectsEnabled) {
                        sendDeployVisuals(level, plan, visualStart, result.job().cursor());
                        visuals.onProgress(level, result.job(), plan, visualStart, result.job().cursor(), true);
                    }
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
                    // Only a retraction blob whose protocol tag is an int (tag type 3) equal to 1
                    // may proceed. A missing tag, another type or another value conflicts the job
                    // and leaves the snapshot in place.
                    if (job.type() == JobType.RETRACT
                            && (!captured.m_128425_("GoeticLegacyRemovalProtocol", 3)
                            || captured.m_128451_("GoeticLegacyRemovalProtocol") != 1)) {
                        conflict(job, "Legacy in-flight retraction has no synchronous freeze proof; retain snapshot for reconciliation");
                        continue;
                    }
                    // An absent entities tag or an empty list passes. A non-list tag or a list
                    // with any entries blocks publication until reconciliation.
                    if (job.type() == JobType.CAPTURE_REMOVE && captured.m_128441_("entities")
                            && (!(captured.m_128423_("entities") instanceof ListTag entityList) || !entityList.isEmpty())) {
                        observeLegacyWait(job, "Legacy capture entity payload requires reconciliation before publication");
                        continue;
                    }
                    Vec3i size = StructurePlanCompiler.readSize(captured);
                    // The blob is compiled with no rotation around the job's minimum corner, so
                    // removal targets the same cells that were captured.
                    BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
                    StructureTransform captureTransform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE, size);
                    PlacementPlan compiledRemoval = StructurePlanCompiler.compile(captured, blockLookup, captureTransform);
                    // Removal works from the top down.
                    final PlacementPlan removalPlan = new PlacementPlan(compiledRemoval.blocksTopDown(), compiledRemoval.entities(), compiledRemoval.bounds());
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
                    // Recovered jobs take the whole plan in one batch, and Math.max keeps that at
                    // least 1 when the plan is empty. PREPARED and QUARANTINING use the profile's
                    // batchSize. Every other phase gets at least 4096: with maxBlocksPerJob 256
                    // and a configured 1000, the batch is max(4096, min(256, 1000)) = 4096.
                    int retractBatch = recovered
                            ? Math.max(1, removalPlan.blocks().size())
                            : (job.phase() == JobPhase.PREPARED || job.phase() == JobPhase.QUARANTINING
                            ? batchSize(removalPlan.blocks().size(), maxBlocksPerJob, job.executionProfile())
                            : Math.max(4_096, Math.min(maxBlocksPerJob,
                            Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick))));
                    final PrefabJobRecord resultJob;
                    final boolean resultQuarantining;
                    final boolean resultCompleted;
                    if (job.type() == JobType.CAPTURE_REMOVE) {
                        String displayName = captured.m_128461_("GoeticLegacyDisplayName");
                        CaptureRemoveJobRunner runner = new CaptureRemoveJobRunner(coordinator,
                                        BlueprintRegistrySavedData.get(level), removalPlan, capturedRef, displayName,
                                RetractJobRunner.readCapturedEntityIds(captured));
                        CaptureRemoveJobRunner.TickResult result = runner.tick(level, job, retractBatch);
                        resultJob = result.job();
                        resultQuarantining = result.status() == CaptureRemoveJobRunner.Status.QUARANTINING;
                        resultCompleted = result.status() == CaptureRemoveJobRunner.Status.COMPLETED;
                        // A non-empty wait reason skips visuals and completion for this tick.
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
                    captureProgress.remove(job.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(job.jobId())
                            && resultQuarantining && effectsEnabled) {
                        sendRetractVisuals(level, removalPlan, visualStart, resultJob.quarantineCursor());
                        visuals.onProgress(level, resultJob, removalPlan, visualStart,
                                resultJob.quarantineCursor(), false);
                    }
                    // Completion is ordered: release the quarantine, settle retraction costs,
                    // apply any refund, end the visuals, then sync. If the cost step or the refund
                    // does not go through, the steps after it are skipped for this tick.
                    if (resultCompleted) {
                        quarantines.release(job.jobId());
                        if (job.type() == JobType.RETRACT) {
                            try {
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
                // If the coordinator already records the job as COMPLETED, the failure came after
                // the commit. It is logged rather than turned into a conflict.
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
     * List.copyOf detaches the cached sources from the caller's list and throws on null elements.
     */
    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        private DeployExecutionContext {
            expectedSources = List.copyOf(expectedSources);
        }
    }
}
