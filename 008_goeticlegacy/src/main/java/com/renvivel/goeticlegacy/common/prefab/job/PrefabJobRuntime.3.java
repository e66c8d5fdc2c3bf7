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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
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
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final RetractQuarantineManager quarantines;
    /**
     * Maps and sets here are keyed by job id and kept only in memory.
     */
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    /**
     * Jobs in this set skip visuals, and a retraction restores its whole plan in one batch.
     */
    private final Set<UUID> recoveredJobs = new HashSet<>();
    /**
     * Holds jobs whose visuals were stopped or never started, so they are not started again.
     */
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();

    /**
     * List.copyOf gives an unmodifiable list, so the cached context cannot change later. It also
     * rejects null elements.
     */
    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        private DeployExecutionContext {
            expectedSources = List.copyOf(expectedSources);
        }
    }
    private final PrefabJobVisualController visuals = new PrefabJobVisualController();
    /**
     * maxBlocksPerJob must be positive. It is the per-job block budget shared by encounter cleanup
     * and manifest work on this pass.
     */
    public void tick(final int maxBlocksPerJob) {
        if (maxBlocksPerJob <= 0) {
            throw new IllegalArgumentException("maxBlocksPerJob must be positive");
        }
        // Admission gets at most 4096 blocks and a deadline 2,000,000 ns (2 ms) after now,
        // whatever budget the caller passes.
        constructionAdmission.tick(Math.min(maxBlocksPerJob, 4096), System.nanoTime() + 2_000_000L);
        visuals.tick(server);
        if (server.m_129921_() % 20 == 0) {
            observeDeployments();
            // Iterate a copy so finished stops can be removed from pendingStops inside the loop.
            // An intent is removed only after finishStopIntent succeeds, so one that throws
            // IOException stays queued and is retried on the next pass.
            List<CompoundTag> orderedStops = List.copyOf(pendingStops.values());
            for (CompoundTag intent : orderedStops) try {
                finishStopIntent(intent);
                pendingStops.remove(intent.m_128342_("Operation"));
            } catch (IOException failure) {
                // 1200 is a multiple of 20, so this logs on one stop pass in every 60 and a stuck
                // stop does not flood the log.
                if (server.m_129921_() % 1_200 == 0) {
                    LOGGER.error("Stopped operation {} is paused pending settlement", intent.m_128342_("Operation"), failure);
                }
            }
        }
        final int encounterCleanup = encounters.tick(maxBlocksPerJob);
        arcaneTowers.tick();
        // Encounter cleanup uses up part of the budget first, floored at zero: with 512 allowed
        // and 600 spent on cleanup, manifest operations get 0. Retractions below still get the
        // full budget.
        tickManifestOperations(Math.max(0, maxBlocksPerJob - encounterCleanup));
        tickManifestRetractions(maxBlocksPerJob);
        // Iterate a snapshot, because conflict(), the runners and the sync calls change
        // coordinator records during the loop.
        for (final PrefabJobRecord input : List.copyOf(coordinator.all())) {
            if (input.phase() == JobPhase.COMPLETED) {
                // Completed jobs drop their cached capture and deploy state on every pass before
                // journal reconciliation.
                captureProgress.remove(input.jobId()); deployContexts.remove(input.jobId()); reconcileCompletedJournal(input); continue;
            }
            if (input.phase() == JobPhase.FAILED || input.phase() == JobPhase.CONFLICTED) {
                captureProgress.remove(input.jobId()); deployContexts.remove(input.jobId());
                if (input.type() == JobType.CAPTURE_REMOVE) {
                    final ServerLevel terminalLevel = server.m_129880_(ResourceKey.m_135785_(
                            net.minecraft.core.registries.Registries.f_256858_, input.dimension()));
                    if (terminalLevel != null) manifestVisuals.end(terminalLevel, input.jobId(), input.bounds().m_162394_(),
                            input.phase() == JobPhase.FAILED ? PacketPrefabVisualEnd.Result.FAILED : PacketPrefabVisualEnd.Result.CONFLICTED);
                    // Only capture-remove jobs hold capture tasks and manifest visuals to end.
                    captureTasks.releaseOperation(input.jobId());
                }
                // A refund is attempted only while the actor is online; otherwise nothing is
                // refunded on this pass.
                if (input.soulSettlement().delta() != 0) {
                    final net.minecraft.server.level.ServerPlayer actor = server.m_6846_().m_11259_(input.actorId());
                    if (actor != null) try { settlementLedger.refund(input, actor); }
                    catch (IOException failure) { LOGGER.error("Could not refund terminal prefab Job {}", input.jobId(), failure); }
                }
                continue;
            }
            if (input.type() == JobType.RETRACT && input.phase() == JobPhase.PREPARING) {
                // An interrupted container freeze is never continued automatically.
                conflict(input, "Interrupted synchronous container freeze; retain snapshot and reconcile world"); continue;
            }
            // Only deploy, retract and capture-remove jobs in a runnable phase are executed here.
            if ((input.type() != JobType.DEPLOY && input.type() != JobType.RETRACT && input.type() != JobType.CAPTURE_REMOVE)
                    || !isRunnable(input.phase())) {
                continue;
            }
            final boolean fastRetractCleanup = (input.type() == JobType.RETRACT || input.type() == JobType.CAPTURE_REMOVE)
                    && (input.phase() == JobPhase.QUARANTINED || input.phase() == JobPhase.APPLYING);
            // Fast retract cleanup skips this throttle. Otherwise a job runs only when m_129921_()
            // is a multiple of processInterval. This check sits outside the try, so
            // processInterval must be non-zero or the modulo throws out of tick.
            if (!fastRetractCleanup && server.m_129921_() % input.executionProfile().processInterval() != 0) continue;
            final ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, input.dimension()
            ));
            // A missing dimension is treated as a conflict, not a transient skip.
            if (level == null) {
                conflict(input, "deployment dimension is unavailable");
                continue;
            }
            try {
                final net.minecraft.server.level.ServerPlayer actor = server.m_6846_().m_11259_(input.actorId());
                if (input.type() == JobType.RETRACT) {
                    retractionSoulCosts.validate(input.jobId(), input.actorId(), input.blueprintId(), input.soulSettlement());
                }
                final boolean effectsEnabled = input.executionProfile().effectsEnabled();
                // add() returns true only the first time, so a recovered job's visuals are stopped
                // once rather than on every pass.
                if (recoveredJobs.contains(input.jobId()) && suppressedVisualJobs.add(input.jobId())) {
                    visuals.stop(level, input);
                }
                // A negative delta is a charge. It must be applied before any block work, so the
                // job makes no progress on this pass until the charge is applied.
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
                // Without a result the capture is still in progress, so chunk capture runs instead
                // of removal.
                if (input.type() == JobType.CAPTURE_REMOVE && input.result() == null) {
                    tickChunkCaptureRemove(level, input, maxBlocksPerJob);
                    continue;
                }
                if (input.type() == JobType.DEPLOY) {
                    DeployExecutionContext context;
                    // The plan is compiled once per job and cached. Any read or compile failure
                    // breaks the blueprint instead of conflicting the job.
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
                    // Cursor before the tick; visuals are sent for blocks from here to the cursor
                    // the runner returns.
                    final int visualStart = input.cursor();
                    final DeployJobRunner.TickResult result = runner.tick(
                            level, input, deployBatch(plan.blocks().size(), maxBlocksPerJob, input));
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId()) && effectsEnabled) {
                        sendDeployVisuals(level, plan, visualStart, result.job().cursor());
                        visuals.onProgress(level, result.job(), plan, visualStart, result.job().cursor(), true);
                    }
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
                    // Retract and capture-remove both need a stored Blob result to rebuild what
                    // they remove.
                    if (!(input.result() instanceof StructureRef.Blob capturedRef)) {
                        conflict(input, "retraction has no captured result blob");
                        continue;
                    }
                    final CompoundTag captured = blobs.get(capturedRef);
                    if (captured == null) {
                        conflict(input, "captured retraction blob is missing");
                        continue;
                    }
                    // A retraction is continued only when its blob carries an int (NBT type 3)
                    // GoeticLegacyRemovalProtocol equal to 1.
                    if (input.type() == JobType.RETRACT
                            && (!captured.m_128425_("GoeticLegacyRemovalProtocol", 3)
                            || captured.m_128451_("GoeticLegacyRemovalProtocol") != 1)) {
                        conflict(input, "Legacy in-flight retraction has no synchronous freeze proof; retain snapshot for reconciliation");
                        continue;
                    }
                    // Only an absent key or an empty entities list lets the capture publish. A
                    // non-list value counts as malformed.
                    if (input.type() == JobType.CAPTURE_REMOVE && captured.m_128441_("entities")
                            && (!(captured.m_128423_("entities") instanceof ListTag entityList)
                            || !entityList.isEmpty())) {
                        // A capture with a non-empty or malformed entity payload waits for reconciliation.
                        observeLegacyWait(input,
                                "Legacy capture entity payload requires reconciliation before publication");
                        continue;
                    }
                    // The removal plan is rebuilt each pass from the captured blob, placed at the
                    // job's minimum corner with no rotation.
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
                    // The quarantine is installed before the runner runs on every pass, and it is
                    // released only on completion.
                    quarantines.install(input, removalPlan);
                    final boolean recovered = recoveredJobs.contains(input.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId())) {
                        if (effectsEnabled) visuals.ensureStarted(level, input, removalPlan, false);
                        else {
                            suppressedVisualJobs.add(input.jobId());
                            if (visuals.hasActive(input.jobId())) visuals.stop(level, input);
                        }
                    }
                    // The cursor is read before the runner advances it, so visuals cover the range
                    // from this start to the new quarantineCursor. In later phases the batch can
                    // exceed maxBlocksPerJob: with 256 allowed and a configured 1000, min gives
                    // 256 and max raises it to 4096.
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
                        // A wait reason returns before completion handling, so captureProgress and
                        // the quarantine are left as they are.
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
                    captureProgress.remove(input.jobId());
                    if (!recovered && !suppressedVisualJobs.contains(input.jobId())
                            && resultQuarantining && effectsEnabled) {
                        sendRetractVisuals(level, removalPlan, visualStart, resultJob.quarantineCursor());
                        visuals.onProgress(level, resultJob, removalPlan, visualStart, resultJob.quarantineCursor(), false);
                    }
                    // Completion order matters. The quarantine is released, then the retraction
                    // cost is finished, then any positive delta is paid. Only after that are
                    // visuals and completion published. Returning early at either settlement step
                    // leaves the completion unpublished, and it is attempted again on a later
                    // pass.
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
                // If the coordinator already holds COMPLETED, the world change is committed. A
                // late failure is only logged and must not turn the job into a conflict.
                final PrefabJobRecord current = coordinator.get(input.jobId());
                if (current != null && current.phase() == JobPhase.COMPLETED) {
                    LOGGER.error("Prefab Job {} completed; post-commit reconciliation pending", input.jobId(), exception);
                } else {
                    conflict(input, "recovery failed: " + exception.getMessage());
                }
            }
        }
    }

    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            final ServerLevel level, final UUID jobId, final UUID blueprintId, final UUID actorId,
            final String captureId, final String displayName, final BlockPos min, final BlockPos max,
            final SoulSettlement settlement, final JobExecutionProfile profile) throws IOException {
        // Defaults captureAllEntities to false.
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName, min, max, settlement, profile, false);
    }

    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            final ServerLevel level, final UUID jobId, final UUID blueprintId, final UUID actorId,
            final String captureId, final String displayName, final BlockPos min, final BlockPos max,
            final SoulSettlement settlement, final JobExecutionProfile profile,
            final boolean captureAllEntities) throws IOException {
        // Always passes true as the final argument.
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName, min, max, settlement, profile, captureAllEntities, true);
    }

}
