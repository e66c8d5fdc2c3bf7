package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advances manifest retractions from the server tick. Each call first settles terminal records,
 * then walks the runnable ones. It returns as soon as one retraction does assembly or world work,
 * so each call spends its work on at most one of them.
 */
public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final EncounterPrefabService encounters;
    private final MinecraftServer server;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final RetractionResultStore retractionResults;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestRetractionRuntime manifestRetractionRuntime;
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final RetractQuarantineManager quarantines;
    /**
     * Keyed by retraction id. The entries are read for the encounter timeout check.
     */
    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
    /**
     * A retraction whose id is present here is suspended in the tick loop and is not settled by
     * the reconcile pass.
     */
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    /**
     * Holds entries under both retraction ids and deployment operation ids; the reconcile pass
     * clears both keys.
     */
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();
    private long retractionCalls;
    /**
     * Always kept in [0, size) of the last runnable list that had more than one entry.
     */
    private int retractionRoundRobinCursor;

    private static boolean intersects(BoundingBox first, BoundingBox second) {
        return first.m_162399_() >= second.m_162395_()
                && first.m_162395_() <= second.m_162399_()
                && first.m_162400_() >= second.m_162396_()
                && first.m_162396_() <= second.m_162400_()
                && first.m_162401_() >= second.m_162398_()
                && first.m_162398_() <= second.m_162401_();
    }

    /**
     * Settles at most 256 terminal retractions per pass; RETIRING records are skipped. A failure
     * in one record goes to failManifestRetraction and the loop moves on to the next.
     */
    private void reconcilePendingRetractions() throws IOException {
        // Runs only when m_129921_() is a multiple of 20, so this pass happens on one value in
        // twenty.
        if (server.m_129921_() % 20 != 0) {
            return;
        }
        for (var snapshot : manifestRetractions.pendingBatch(256)) {
            var retraction = manifestRetractions.getById(snapshot.retractionId());
            if (retraction != null && retraction.phase().terminal()
                    && retraction.phase() != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.RETIRING
                    && !pendingStops.containsKey(retraction.retractionId())) {
                try {
                    // Contract version 1 FAILED or CONFLICTED records keep their lock and
                    // quarantine over the deployment bounds. They are not acknowledged, so they
                    // stay retained until explicitly abandoned.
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
                    // Only encounter-owned top-down retractions drop their coordinator lock in
                    // this pass.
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
                    // The end visual needs effects enabled, a non-rollback retraction, a loaded
                    // level, and either a legacy source or a current deployment to centre on.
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
                    // A completed non-encounter retraction must reconcile its assets before it is
                    // acknowledged. A false result leaves it unacknowledged, so a later pass
                    // retries it.
                    if (retraction.phase() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.COMPLETED
                            && retraction.mode() != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        // With neither a source nor a deployment there is nothing to reconcile
                        // against. The IOException routes the record to failManifestRetraction.
                        if (terminalSource == null && retraction.currentDeployment() == null) {
                            throw new IOException("Retraction asset source is missing");
                        }
                        if (terminalSource == null || !EncounterPrefabService.isEncounterOperation(terminalSource)) {
                            if (!reconcileManifestRetractionAssets(retraction)) {
                                continue;
                            }
                        }
                    }
                    // Acknowledge only after locks, visuals and assets are settled; any throw
                    // above skips this.
                    manifestRetractions.acknowledge(retraction);
                } catch (IOException | RuntimeException failure) {
                    failManifestRetraction(retraction, failure);
                }
            }
        }
    }

    /**
     * Each retraction's block budget is maxBlocks clamped to 8..64 before the profile adjusts it.
     * For example, 200 becomes 64 and 3 becomes 8.
     */
    private void tickManifestRetractions(int maxBlocks) {
        try {
            reconcilePendingRetractions();
            // Rotate a copy so the store's own ordering is untouched.
            var retractionOrder = new ArrayList<>(manifestRetractions.runnable());
            if (retractionOrder.size() > 1) {
                // Round robin start. With [A, B, C] and cursor 1 the order becomes [B, C, A] and
                // the cursor moves to 2. An early return therefore does not starve later entries.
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
                // The snapshot may be stale, so reload by id and skip records that are gone or
                // already terminal.
                if (retraction == null || retraction.phase().terminal()) {
                    continue;
                }
                boolean assemblyWorkPerformed = false;
                boolean worldWorkPerformed = false;
                try {
                    if (pendingStops.containsKey(retraction.retractionId())) {
                        manifestRetractionRuntime.suspend(retraction);
                        continue;
                    }
                    observeManifestRetraction(retraction);
                    // Encounter cleanup fails once 1200 or more m_129921_() values have passed
                    // since its last recorded progress.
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
                    // With the dimension not loaded, only the in-memory assembly is dropped. The
                    // record stays non-terminal and is retried on a later call.
                    if (level == null) {
                        manifestRetractionRuntime.discardAssembly(retraction.retractionId());
                        continue;
                    }
                    var sourceOperation = legacyRetractionSource(retraction);
                    // An encounter source in any other mode is failed permanently, not retried.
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
                    // A rollback source must pass requireSafeClearRollback; if it throws, the
                    // per-retraction catch fails this retraction.
                    if (sourceOperation != null
                            && (sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK
                            || sourceOperation.phase() == DeploymentOperationPhase.ROLLED_BACK)) {
                        requireSafeClearRollback(sourceOperation);
                    }
                    // Without the encounter lock the retraction waits for a later call.
                    if (retraction.mode() == com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && !ensureEncounterRetractionLock(retraction)) {
                        continue;
                    }
                    retractionSoulCosts.validate(
                            retraction.retractionId(),
                            retraction.actorId(),
                            retraction.blueprintId(),
                            retraction.settlement()
                    );
                    // A negative delta means the actor owes souls. An online actor is charged now.
                    // An offline actor proceeds only if the charge was already durably applied;
                    // otherwise the retraction waits.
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
                    // In PREPARED and APPLYING, world work is permitted only when m_129921_() is a
                    // multiple of processInterval. With interval 5 that is 0, 5, 10 and so on.
                    // Other phases are always permitted.
                    boolean worldPermit = (retraction.phase()
                            != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.PREPARED
                            && retraction.phase()
                            != com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase.APPLYING)
                            || server.m_129921_() % profile.processInterval() == 0;
                    // Non-encounter retractions simply wait for a permitted value. Encounter ones
                    // still advance with worldPermit false.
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
                        // Preset before advance so that, if the inner catch rethrows, the outer
                        // catch still counts a permitted encounter step as world work and ends the
                        // call.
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
                        jobWaitReasons.put(retraction.retractionId(), advance.waitReason());
                        next = advance.record();
                        retainTechnicalFailure(next);
                        assemblyWorkPerformed = advance.assemblyWorkPerformed();
                        worldWorkPerformed = advance.worldWorkPerformed();
                        // A waiting retraction ends the call only if it did work; otherwise the
                        // next retraction gets a turn.
                        if (!advance.waitReason().isEmpty()) {
                            observeManifestRetractionWait(next, advance.waitReason());
                            if (assemblyWorkPerformed || worldWorkPerformed) {
                                return;
                            }
                            continue;
                        }
                    } catch (IOException | RuntimeException failure) {
                        // Advance failed: suspend first, then reload. A record that is missing or
                        // already terminal is rethrown to the outer catch. Otherwise it is failed,
                        // using the exception class name when there is no message.
                        manifestRetractionRuntime.suspendAfterFailure(retraction, failure);
                        var current = manifestRetractions.load(retraction.retractionId());
                        if (current == null || current.phase().terminal()) {
                            throw failure;
                        }
                        next = current.failed(
                                "retraction recovery failed: "
                                        + (failure.getMessage() == null
                                        ? failure.getClass().getSimpleName()
                                        : failure.getMessage())
                        );
                        // Encounter retractions are also abandoned through the encounter service
                        // and lose their lock.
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
                    // Failed and conflicted outcomes end the visual here; the completed visual is
                    // sent from the commit paths below.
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
                    // Outside COMMITTING, the call ends if work was done or the record changed.
                    // The exception is an encounter step from PREPARED or APPLYING to APPLYING
                    // with no work, which lets the loop reach the next retraction.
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
                    // Encounter retractions commit through the encounter service, drop their lock
                    // and end the call.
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
                    boolean rollback = sourceOperation != null && (sourceOperation.phase()
                            == DeploymentOperationPhase.ROLLING_BACK
                            || sourceOperation.phase()
                            == DeploymentOperationPhase.ROLLED_BACK);
                    var resultIntent = retractionResults.load(next.retractionId());
                    // Only non-rollback retractions use the stored result intent's structure.
                    var committedStructure = !rollback && resultIntent != null ? resultIntent.result() : null;
                    // A record already READY with the intended structure at expectedRevision + 1
                    // counts as committed. For example, expected 4 with the record at 5. A
                    // repeated commit step therefore does not report a conflict.
                    boolean alreadyReady = record != null
                            && record.lifecycle() == BlueprintLifecycle.READY
                            && (rollback || committedStructure != null
                            && record.structure().equals(committedStructure)
                            && record.revision() == resultIntent.expectedRevision() + 1L);
                    // Compare-and-set on the current revision from DEPLOYED or ROLLING_BACK.
                    // Without a current deployment, a READY record is built at revision + 1; a
                    // rollback keeps the existing structure.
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
                        // The source moves from ROLLING_BACK to ROLLED_BACK only after the
                        // retraction is saved as COMPLETED.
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
                        // Also clears the entry from BlueprintSavedData when it exists there.
                        if (legacy.get(next.blueprintId()) != null) {
                            legacy.retract(next.blueprintId());
                        }
                        // An asset failure is only logged. The record is already COMPLETED, so the
                        // reconcile pass retries the assets before acknowledging.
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
                        // Every client is told the blueprint is READY, not only the actor.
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
                    // Reached when the registry record matched neither the completed state nor the
                    // compare-and-set, so the commit is recorded as a conflict.
                    next = next.conflict("blueprint registry changed during retraction commit");
                    manifestRetractions.save(next);
                    retainTechnicalFailure(next);
                    if (assemblyWorkPerformed) {
                        return;
                    }
                } catch (IOException | RuntimeException failure) {
                    // Per-retraction failure; the call ends only if this retraction had already
                    // done work.
                    failManifestRetraction(retraction, failure);
                    if (assemblyWorkPerformed || worldWorkPerformed) {
                        return;
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Failures from the reconcile pass or from listing runnable retractions end this call
            // after logging.
            LOGGER.error("Manifest retraction failed to advance", failure);
        }
    }
}
