package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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

/**
 * Starts encounter-owned cleanups and advances stored retractions within a block budget, with at
 * most one retraction doing work per tick. Only beginEncounterRetraction is synchronized.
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
    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();
    private int retractionRoundRobinCursor;

    public synchronized ManifestRetractionRecord beginEncounterRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, JobExecutionProfile profile) throws IOException {
        // The deployment must equal the stored record under its own key, so a stale or altered
        // copy is refused.
        if (!server.m_18695_() || deployment == null
                || !encounters.permitsRetraction(deployment, retractionId)
                || !deployment.equals(operations.getByKey(deployment.operationKey()))) {
            throw new IOException("Untrusted encounter retraction request");
        }
        // Any record sharing the retraction id or the deployment id must match on every identity
        // field. This gives each deployment at most one encounter cleanup, and a repeated request
        // returns the same record.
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
            // A terminal cleanup that the encounter service has not settled is abandoned, and its
            // lock released, before it is returned.
            if (existing.phase().terminal()
                    && !encounters.retractionSettled(deployment)) {
                existing = encounters.abandonRetraction(
                        deployment, existing, existing.lastError());
                manifestRetractions.save(existing);
                coordinator.locks().release(retractionId);
            }
            // The lock result is ignored here. If the region is held, the tick loop retries the
            // lock before doing any work.
            if (!existing.phase().terminal()) {
                ensureEncounterRetractionLock(existing);
            }
            return existing;
        }
        // Cleanup is refused if its bounds overlap any region lock, any non-terminal retraction's
        // source, or another non-terminal deployment in the same dimension.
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
        // Counters and the settlement delta start at zero, so the soul charge step in the tick
        // loop is skipped for these records.
        ManifestRetractionRecord created = new ManifestRetractionRecord(retractionId,
                deployment.operationId(), deployment.blueprintId(), deployment.actorId(),
                deployment.dimension(), 0, 0, deployment.taskCount(),
                new SoulSettlement(retractionId, 0), ManifestRetractionPhase.PREPARED,
                "", profile, PrefabVisualTier.LIGHT, false, ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN);
        manifestRetractions.save(created);
        // Saved before the lock is tried, so the record persists while the region is busy and the
        // tick loop picks it up later.
        ensureEncounterRetractionLock(created);
        return created;
    }

    /**
     * Rechecks the source deployment against the record on every call. Returns false when the
     * region is held elsewhere, and the caller then skips the tick. Throws when the granted lock
     * covers a different blueprint, dimension or region than the source's current bounds.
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
     * Fixes the blueprint revision the commit will expect, before any world change.
     * Encounter-owned cleanups skip this. An existing intent is kept, so the first call decides
     * the expected revision. A missing source deployment is not rejected here.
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

    private boolean overlapsManifestRetraction(ResourceLocation dimension, BoundingBox bounds)
            throws IOException {
        for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
            if (retraction.phase().terminal() || !retraction.dimension().equals(dimension)) {
                continue;
            }
            DeploymentOperationRecord source = operations.all().stream()
                    .filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
                    .findFirst().orElse(null);
            // A retraction whose source deployment is gone has no known bounds and never counts as
            // overlapping.
            if (source != null && intersects(StructureBounds.transformed(source.transform()), bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every comparison is inclusive, so boxes that share only a boundary value still intersect.
     */
    private static boolean intersects(BoundingBox first, BoundingBox second) {
        return first.m_162399_() >= second.m_162395_()
                && first.m_162395_() <= second.m_162399_()
                && first.m_162400_() >= second.m_162396_()
                && first.m_162396_() <= second.m_162400_()
                && first.m_162401_() >= second.m_162398_()
                && first.m_162398_() <= second.m_162401_();
    }

    private void tickManifestRetractions(int maxBlocks) {
        try {
            List<ManifestRetractionRecord> retractionOrder = new ArrayList<>(
                    manifestRetractions.all());
            // Rotate the order so each tick starts with a different retraction.
            if (retractionOrder.size() > 1) {
                // A negative distance moves the cursor-th entry to the front. With A, B, C the
                // order goes A,B,C, then B,C,A, then C,A,B. floorMod keeps the cursor in range
                // when the list shrinks.
                Collections.rotate(retractionOrder, -Math.floorMod(
                        retractionRoundRobinCursor, retractionOrder.size()));
                retractionRoundRobinCursor = Math.floorMod(
                        retractionRoundRobinCursor + 1, retractionOrder.size());
            }
            for (ManifestRetractionRecord retraction : retractionOrder) {
                boolean assemblyWorkPerformed = false;
                boolean worldWorkPerformed = false;
                try {
                    if (pendingStops.containsKey(retraction.retractionId())) {
                        manifestRetractionRuntime.suspend(retraction);
                        continue;
                    }
                    // Terminal records stay in the store and reach this branch on every tick.
                    // Releasing the lock, suspending, ending visuals and reconciling assets here
                    // must therefore be repeatable. Deferred asset reconciliation is retried here.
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
                        if (retraction.phase() == ManifestRetractionPhase.COMPLETED
                                && retraction.mode()
                                        != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            // A completed player retraction needs its source to rule out encounter
                            // operations. Without it, the exception goes to the outer handler.
                            if (terminalSource == null) {
                                throw new IOException("Retraction asset source is missing");
                            }
                            if (!EncounterPrefabService.isEncounterOperation(terminalSource)) {
                                reconcileManifestRetractionAssets(retraction);
                            }
                        }
                        continue;
                    }
                    observeManifestRetraction(retraction);
                    if (retraction.mode()
                            == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                        ManifestRetractionProgressWatch progress = manifestRetractionProgress
                                .get(retraction.retractionId());
                        // An encounter cleanup with no recorded progress for 1200 ticks throws,
                        // and the outer handler fails it.
                        if (server.m_129921_() - progress.lastProgressTick() >= 1200L) {
                            throw new IOException(
                                    "Encounter cleanup timed out without durable progress for 1200 server ticks");
                        }
                    }
                    ServerLevel level = server.m_129880_(
                            ResourceKey.m_135785_(Registries.f_256858_, retraction.dimension()));
                    if (level == null) {
                        // With the level not loaded, only in-memory assembly is dropped and the
                        // record stays unchanged, so work resumes once the level is available.
                        manifestRetractionRuntime.discardAssembly(retraction.retractionId());
                        continue;
                    }
                    DeploymentOperationRecord sourceOperation = operations.all().stream()
                            .filter(operation -> operation.operationId().equals(
                                    retraction.deploymentOperationId()))
                            .findFirst()
                            .orElse(null);
                    // A player-capture retraction may not run against an encounter deployment. It
                    // fails without touching the world.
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
                    // Costs are validated before any charge is attempted.
                    retractionSoulCosts.validate(retraction.retractionId(), retraction.actorId(),
                            retraction.blueprintId(), retraction.settlement());
                    // A negative delta charges the actor. If the actor is not found online, the
                    // retraction waits until the ledger shows the charge durably applied. If the
                    // actor is online, apply is called on each pass until it reports APPLIED.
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
                    // Runs before advance, so the expected revision exists before any block
                    // changes.
                    ensureRetractionIntent(retraction);
                    JobExecutionProfile profile = retraction.executionProfile();
                    // Outside PREPARED and APPLYING, world work is always permitted. Inside them
                    // it is permitted only on ticks divisible by processInterval, e.g. one tick in
                    // four for an interval of 4. A zero interval throws ArithmeticException, which
                    // fails the retraction.
                    boolean worldPermit = (retraction.phase() != ManifestRetractionPhase.PREPARED
                            && retraction.phase() != ManifestRetractionPhase.APPLYING)
                            || server.m_129921_() % profile.processInterval() == 0;
                    // Encounter cleanups still advance without a permit, but only with world work
                    // disabled.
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
                        // Set before advance, so a permitted encounter pass that throws still
                        // counts as having touched the world and ends the tick once the failure is
                        // handled.
                        worldWorkPerformed = worldPermit
                                && retraction.mode()
                                        == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN;
                        ManifestRetractionRuntime.AdvanceResult advance = manifestRetractionRuntime.advance(
                                level, retraction, manifestBlockBudget(Math.max(8, Math.min(64,
                                        maxBlocks)), profile), worldPermit);
                        next = advance.record();
                        assemblyWorkPerformed = advance.assemblyWorkPerformed();
                        worldWorkPerformed = advance.worldWorkPerformed();
                        // A waiting retraction ends the tick only if it already did work;
                        // otherwise the next retraction gets the tick.
                        if (!advance.waitReason().isEmpty()) {
                            observeManifestRetractionWait(next, advance.waitReason());
                            if (assemblyWorkPerformed || worldWorkPerformed) {
                                return;
                            }
                            continue;
                        }
                    } catch (IOException | RuntimeException failure) {
                        manifestRetractionRuntime.suspendAfterFailure(retraction, failure);
                        // Reloaded because advance may already have saved progress. A missing or
                        // terminal record is not overwritten; the failure goes to the outer
                        // handler instead.
                        ManifestRetractionRecord current = manifestRetractions.load(
                                retraction.retractionId());
                        if (current == null || current.phase().terminal()) {
                            throw failure;
                        }
                        // A failure without a message falls back to its class name, so the stored
                        // error never reads null.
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
                    if (next.phase() == ManifestRetractionPhase.COMMITTING) {
                        if (next.mode()
                                == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                            if (sourceOperation == null) {
                                throw new IOException("Encounter source missing at cleanup commit");
                            }
                            // Encounter cleanups commit through the encounter service, never the
                            // blueprint registry. The return ends the tick.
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
                        StructureRef.Manifest committedStructure = !rollback
                                && resultIntent != null ? resultIntent.result() : null;
                        // Covers a commit whose registry write landed on an earlier pass but whose
                        // COMPLETED phase was never saved. A READY record at expectedRevision + 1
                        // with the same structure counts as done, not as a conflict.
                        boolean alreadyReady = record != null
                                && record.lifecycle() == BlueprintLifecycle.READY
                                && (rollback || committedStructure != null
                                && record.structure().equals(committedStructure)
                                && record.revision() == resultIntent.expectedRevision() + 1L);
                        // Commits by compare-and-set against the revision stored in the result
                        // intent. For example, if the intent expects 7 and the registry holds
                        // DEPLOYED at 7, the record becomes READY at 8 with the captured
                        // structure. A rollback keeps the current structure and accepts any
                        // revision.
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
                        // A lost compare-and-set becomes a conflict. The tick ends only if
                        // assembly work was done.
                        if (!alreadyReady && !committed) {
                            manifestRetractions.save(next.conflict(
                                    "blueprint registry changed during retraction commit"));
                            if (assemblyWorkPerformed) {
                                return;
                            }
                            continue;
                        }
                        // COMPLETED is saved before the source deployment, legacy store and assets
                        // are touched. A failure after this point is retried from the terminal
                        // branch rather than re-running the commit.
                        next = next.phase(ManifestRetractionPhase.COMPLETED);
                        manifestRetractions.save(next);
                        LOGGER.info("Manifest retraction completed: retraction={}, deployment={}, blueprint={}, dimension={}, rollback={}, tasks={}",
                                next.retractionId(), next.deploymentOperationId(), next.blueprintId(),
                                next.dimension(), rollback, next.taskCount());
                        // Moves only from ROLLING_BACK, the phase passed as expected.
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
                        // An asset failure does not undo the commit. The terminal branch retries
                        // reconciliation on later ticks.
                        try {
                            reconcileManifestRetractionAssets(next);
                        } catch (IOException | RuntimeException assetFailure) {
                            LOGGER.error("Retraction {} asset reconciliation deferred; terminal retry retained",
                                    next.retractionId(), assetFailure);
                        }
                        if (player != null) {
                            syncPlayerBlueprints(player);
                        }
                        PacketSyncBlueprintStates.sendToAll(next.blueprintId(),
                                PrefabBlueprintItem.BlueprintState.READY, null, null);
                        // Rollback retractions show no completion effect.
                        if (profile.effectsEnabled() && sourceOperation != null && !rollback) {
                            manifestVisuals.end(level, next.retractionId(),
                                    visualCenter(sourceOperation), PacketPrefabVisualEnd.Result.COMPLETED);
                        }
                    }
                    boolean ownedDataProgress = !assemblyWorkPerformed && !worldWorkPerformed
                            && retraction.mode()
                                    == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && next.mode()
                                    == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                            && (retraction.phase() == ManifestRetractionPhase.PREPARED
                                    || retraction.phase() == ManifestRetractionPhase.APPLYING)
                            && next.phase() == ManifestRetractionPhase.APPLYING;
                    // At most one retraction does work per tick. The loop ends after block or
                    // assembly work, or after any record change. The exception is the data-only
                    // step of an encounter cleanup into APPLYING, which lets the next retraction
                    // run in the same tick.
                    if (assemblyWorkPerformed || worldWorkPerformed
                            || !next.equals(retraction) && !ownedDataProgress) {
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
}
