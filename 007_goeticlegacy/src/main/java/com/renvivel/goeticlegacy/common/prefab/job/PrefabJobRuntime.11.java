package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabProcessRetirement;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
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
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side driver that settles and retires prefab deployment and retraction records; the maps
 * and sets below are in-memory state keyed by operation or retraction id, next to the stores under
 * worldRoot.
 */
public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private final MinecraftServer server;
    private final Path worldRoot;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final ChunkTaskStore manifestTasks;
    private final ScopeBaselineStore scopeBaselines;
    private final CaptureChunkTaskStore captureTasks;
    private final CurrentWorldRetractionEngine captureEngine;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestRetractionRuntime manifestRetractionRuntime;
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final RetractQuarantineManager quarantines;
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    /**
     * An id here blocks both terminal reconciliation and retirement for that operation or
     * retraction.
     */
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    /**
     * An ABORTED operation is refunded and retirable only while its id is in this set;
     * retireDeployment removes it only after the record itself is removed.
     */
    private final Set<UUID> refundableStops = new HashSet<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();

    private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();

    /**
     * Acknowledges a terminal deployment only when every settlement step succeeded; any unsettled
     * step leaves it pending for a later pass, so each step below must tolerate being repeated.
     */
    private void reconcilePendingDeployments() {
        // Runs only when m_129921_() is a multiple of 20, so at most one batch of up to 256 per 20
        // counts.
        if (this.server.m_129921_() % 20 != 0) {
            return;
        }
        for (DeploymentOperationRecord snapshot : this.operations.pendingBatch(256)) {
            // Re-read by id because the batch holds snapshots; missing, non-terminal, RETIRING,
            // paused or stop-pending records are left alone.
            DeploymentOperationRecord operation = this.operations.getById(snapshot.operationId());
            if (operation == null || !operation.phase().terminal() || operation.phase() == DeploymentOperationPhase.RETIRING || this.pendingStops.containsKey(operation.operationId()) || this.pausedOperations.contains(operation.operationId())) continue;
            try {
                // Version 1 technical failures keep their locks until explicitly abandoned.
                if (operation.lifecycleContractVersion() == 1 && operation.phase() == DeploymentOperationPhase.FAILED) {
                    // Locks and quarantine are retained again on every pass, and the record is
                    // never acknowledged here, so it stays in later batches.
                    BoundingBox bounds = StructureBounds.transformed(operation.transform());
                    this.coordinator.locks().retain(operation.operationId(), operation.blueprintId(), operation.dimension(), bounds);
                    this.quarantines.retain(operation.operationId(), operation.dimension(), bounds);
                    this.jobWaitReasons.put(operation.operationId(), "Technical failure: retained for explicit abandonment");
                    continue;
                }
                boolean settled = true;
                // In-memory state is dropped before settling, even if the operation comes back
                // unsettled next pass.
                this.manifestWorkloads.remove(operation.operationId());
                this.jobWaitReasons.remove(operation.operationId());
                this.deploymentProgress.remove(operation.operationId());
                ServerLevel terminalLevel = this.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
                // Without a loaded level, a non-completed system platform lock cannot be
                // recovered, so the operation stays unsettled.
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
                    // COMPLETED and COMPLETED_WITH_EXCEPTIONS end as COMPLETED; every other
                    // terminal phase ends as CONFLICTED. This repeats on each pass until
                    // acknowledged.
                    this.manifestVisuals.end(terminalLevel, operation.operationId(), PrefabJobRuntime.visualCenter(operation), operation.phase() == DeploymentOperationPhase.COMPLETED || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS ? PacketPrefabVisualEnd.Result.COMPLETED : PacketPrefabVisualEnd.Result.CONFLICTED);
                }
                if (operation.phase() == DeploymentOperationPhase.COMPLETED && operation.consumeOneUse()) {
                    // An offline actor leaves the one-use consumption, and so the operation,
                    // unsettled.
                    ServerPlayer actor = this.server.m_6846_().m_11259_(operation.actorId());
                    settled &= actor != null && PrefabJobRuntime.consumeManifestOneUse(actor, operation);
                }
                // Full-box protected stops refund the soul cost and then the one-use item, the
                // latter only when the refund came back REFUNDED or NOT_APPLIED; an offline payer
                // keeps it unsettled.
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
                // Quarantine is released even when acknowledgement is deferred below.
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
     * Retires up to 4 deployments and 4 retractions per call in a fixed order: save the world and
     * blueprint registry, confirm payer saves, fence each record and retire its receipts on the
     * player, save and confirm those players again, then release runtime state and remove records.
     * No record is removed while a receipt change is unsaved.
     */
    private void retireProcessRecords() {
        try {
            ArrayList<DeploymentOperationRecord> fencedOperations;
            // A nonzero soul delta needs the actor online because its receipt lives in player
            // data.
            List<DeploymentOperationRecord> operationsToRetire = this.operations.retirementBatch(4).stream().filter(candidate -> this.retirableDeployment(candidate) && !this.sourceOperationStillNeeded(candidate) && !this.pendingStops.containsKey(candidate.operationId()) && !this.pausedOperations.contains(candidate.operationId()) && (candidate.soulSettlement().delta() == 0 || this.server.m_6846_().m_11259_(candidate.actorId()) != null)).toList();
            List<ManifestRetractionRecord> retractionsToRetire = this.manifestRetractions.retirementBatch(4).stream().filter(candidate -> this.retirableRetraction(candidate) && !this.pendingStops.containsKey(candidate.retractionId()) && !this.pausedOperations.contains(candidate.retractionId()) && this.server.m_6846_().m_11259_(candidate.actorId()) != null).toList();

            Set<UUID> blueprintsToSave = new HashSet<>();
            for (DeploymentOperationRecord op : operationsToRetire) {
                // Records already RETIRING were saved and confirmed when first fenced, so they
                // skip the first save.
                if (op.phase() != DeploymentOperationPhase.RETIRING) {
                    blueprintsToSave.add(op.blueprintId());
                }
            }
            for (ManifestRetractionRecord r : retractionsToRetire) {
                if (r.phase() != ManifestRetractionPhase.RETIRING) {
                    blueprintsToSave.add(r.blueprintId());
                }
            }
            if (!blueprintsToSave.isEmpty()) {
                // A failed save aborts the whole pass; nothing has been fenced yet.
                if (!this.server.m_195514_(false, true, true)) {
                    throw new IOException("retirement save incomplete");
                }
                BlueprintRegistrySavedData.get(this.server.m_129783_()).requireSaved(this.server.m_129783_(), blueprintsToSave);
            }
            for (DeploymentOperationRecord operation : operationsToRetire) {
                // Zero-delta operations carry no player receipt to confirm.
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
            // Fence failures are per record; only records fenced here go on to retirement.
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
                    // Non-host players are saved through the player list only.
                    this.server.m_6846_().m_11302_();
                }
                for (ServerPlayer actor : changedPlayers) {
                    this.requireRetirementPlayerSaved(actor);
                }
            }
            // Runtime state is released only after every changed player's save was confirmed
            // above.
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
        // Only these three keys are compared; other player fields may differ from disk.
        for (String key : List.of("Inventory", "ForgeCaps", "ForgeData")) {
            if (actual != null && Objects.equals(expected.m_128423_(key), actual.m_128423_(key))) continue;
            throw new IOException("retirement player save not confirmed: " + actor.m_20148_() + " " + key);
        }
    }

    /**
     * Only contract version 1, full-box protected, non-platform, non-encounter operations in a
     * finished phase qualify; ABORTED also needs a refundable stop.
     */
    private boolean retirableDeployment(DeploymentOperationRecord operation) {
        return operation.lifecycleContractVersion() == 1 && operation.blockPlacementPolicy().requiresFullBoxProtection() && !PrefabJobRuntime.isSystemPlatformOperation(operation) && !EncounterPrefabService.isEncounterOperation(operation) && (operation.phase() == DeploymentOperationPhase.RETIRING || operation.phase() == DeploymentOperationPhase.COMPLETED || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS || operation.phase() == DeploymentOperationPhase.ABANDONED || operation.phase() == DeploymentOperationPhase.ABORTED && this.refundableStops.contains(operation.operationId()));
    }

    private boolean retirableRetraction(ManifestRetractionRecord retraction) {
        // A retraction qualifies only once it has a currentDeployment, in RETIRING, COMPLETED,
        // ABANDONED or CANCELLED.
        return retraction.lifecycleContractVersion() == 1 && retraction.currentDeployment() != null && (retraction.phase() == ManifestRetractionPhase.RETIRING || retraction.phase() == ManifestRetractionPhase.COMPLETED || retraction.phase() == ManifestRetractionPhase.ABANDONED || retraction.phase() == ManifestRetractionPhase.CANCELLED);
    }

    /**
     * Any doubt keeps the operation: unloaded level, missing blueprint, blueprint still pointing
     * at it, a deployment without a source id, an active or pending retraction of it lacking
     * currentDeployment, or a store read failure.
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

    @Nullable
    private DeploymentOperationRecord fenceDeploymentRetirement(DeploymentOperationRecord expected, Set<ServerPlayer> changedPlayers) throws IOException {
        // Re-checked from the store because state may have changed since the batch was filtered
        // and saved.
        DeploymentOperationRecord current = this.operations.getById(expected.operationId());
        if (current == null || !this.retirableDeployment(current) || this.sourceOperationStillNeeded(current)) {
            return null;
        }
        // A settlement with nonzero delta must be retirable in the ledger unless the record is
        // already RETIRING or ABORTED.
        if (current.phase() != DeploymentOperationPhase.RETIRING && current.phase() != DeploymentOperationPhase.ABORTED && current.soulSettlement().delta() != 0 && !this.settlementLedger.isRetirable(current.soulSettlement().settlementId())) {
            return null;
        }
        ServerPlayer actor = this.server.m_6846_().m_11259_(current.actorId());
        if (current.soulSettlement().delta() != 0 && actor == null) {
            return null;
        }
        // A RETIRING record is reused so a repeated fence never retires twice; the receipt
        // retirement below repeats.
        DeploymentOperationRecord retiring = current.phase() == DeploymentOperationPhase.RETIRING ? current : this.operations.retire(current);
        if (retiring.soulSettlement().delta() != 0) {
            this.settlementLedger.retireReceipt(actor, retiring.soulSettlement().settlementId());
            changedPlayers.add(actor);
        }
        return retiring;
    }

    private void retireDeployment(DeploymentOperationRecord retiring) throws IOException {
        // Releases run before the sidecar step; if that returns false the record stays RETIRING
        // and the next pass retries through the fence.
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
        // An unsettled quote on a RETIRING retraction with no stop record is refunded, saved and
        // confirmed here; with a stop record not marked Complete, retirement waits.
        if (current.phase() == ManifestRetractionPhase.RETIRING && this.retractionSoulCosts.hasUnsettledQuote(current.retractionId(), current.settlement())) {
            DeploymentStopStore stopStore = new DeploymentStopStore(this.worldRoot);
            CompoundTag stop = stopStore.get(current.retractionId());
            if (stop == null) {
                if (!this.reconcileManifestRetractionRefund(actor, current)) {
                    return null;
                }
                if (!this.server.m_7779_(actor.m_36316_())) {
                    // Non-host players are saved through the player list before confirmation.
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

    private void retireRetraction(ManifestRetractionRecord retiring) throws IOException {
        // Suspension, task, read-context, lock and quarantine releases come first; the record is
        // removed only when the sidecar step returns true.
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

    private static void removeRetractionRefundReceipt(ServerPlayer actor, UUID id) {
        ListTag receipts = actor.getPersistentData().m_128437_("GoeticLegacyManifestRetractionRefunds", 8);
        String value = id.toString();
        // Walks backward so removing an entry does not shift indexes still to be visited; every
        // matching entry is removed.
        for (int i = receipts.size() - 1; i >= 0; --i) {
            if (!value.equals(receipts.m_128778_(i))) continue;
            receipts.remove(i);
        }
        // An empty list drops the key rather than storing an empty tag.
        if (receipts.isEmpty()) {
            actor.getPersistentData().m_128473_("GoeticLegacyManifestRetractionRefunds");
        } else {
            actor.getPersistentData().m_128365_("GoeticLegacyManifestRetractionRefunds", receipts);
        }
    }

    private void tickManifestOperations(int maxBlocks) {
        this.tickManifestOperations(maxBlocks, this.manifestRuntime::tick);
    }
}
