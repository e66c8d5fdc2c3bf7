package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtDeploymentIds;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final MinecraftServer server;
    private final Path worldRoot;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final ChunkTaskStore manifestTasks;
    private final ScopeBaselineStore scopeBaselines;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final ManifestRetractionStore manifestRetractions;
    private final SoulSettlementLedger settlementLedger;
    private final RetractQuarantineManager quarantines;
    /**
     * Keyed by job id. Entries are removed when hasActiveJob sees the job COMPLETED.
     */
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
    /**
     * Counts for one blueprint id: all carried blueprints, those matching the id, and those
     * without any id.
     */
    private record ProjectionScan(
        int totalBlueprints,
        int matching,
        int withoutId) {}

    public boolean reconcileCompletedPersonalCourtPlatform(ServerLevel level, UUID owner, int platformLevel)
        throws java.io.IOException {
        UUID blueprintId = PersonalCourtDeploymentIds.platformBlueprint(owner, platformLevel);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(blueprintId);
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            return false;
        }
        // Only journals whose key is this prefix plus their own expected revision count, so for
        // revision 5 the key must end in "platform_l<level>/revision_5". The highest such revision
        // wins.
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
        if (latest == null || latest.phase() != DeploymentOperationPhase.COMPLETED
            && latest.phase() != DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS) {
            return false;
        }
        // An existing record is only taken over when it is READY and matches the journal in
        // revision, owner and structure. Any other state is left alone and reported as not
        // restored.
        if (blueprint != null && (
            blueprint.lifecycle() != BlueprintLifecycle.READY
                || blueprint.revision() != latest.expectedBlueprintRevision()
                || !owner.equals(blueprint.ownerId())
                || !blueprint.structure().equals(latest.manifest()))) {
            return false;
        }
        List<ChunkTaskRecord> tasks = manifestTasks.loadOperation(latest.operationId());
        // A journal marked completed whose chunk tasks are not all sealed is inconsistent, so this
        // throws instead of returning false.
        if (!completedPlatformTasksSealed(latest, tasks)) {
            throw new java.io.IOException("Completed platform journal has incomplete chunk tasks: "
                + latest.operationId());
        }
        // The manifest bundle is loaded before the registry is written, so a failed import leaves
        // the registry unchanged.
        new StructureBundleImporter(blobs).load(latest.manifest());
        DeploymentRecord deployment = new DeploymentRecord(
            latest.dimension(), latest.transform(),
            StructureBounds.transformed(latest.transform()));
        if (blueprint == null) {
            BlueprintRecord restored = new BlueprintRecord(blueprintId,
                BlueprintLifecycle.DEPLOYED, latest.manifest(),
                "Personal Court Platform L" + platformLevel, owner, deployment,
                latest.expectedBlueprintRevision() + 2L, null,
                BlueprintTraits.system());
            // create and compareAndSet both fail if another writer changed the record since it was
            // read. That is reported as an IOException, not as a silent false.
            if (!registry.create(restored)) {
                throw new java.io.IOException(
                    "Platform blueprint changed during recovery");
            }
        } else if (!registry.compareAndSet(blueprint.revision(),
            blueprint.withDeployment(deployment))) {
            throw new java.io.IOException("Platform blueprint changed during recovery");
        }
        // Manifest reconciliation runs only after the registry already shows the platform as
        // deployed.
        reconcileManifestDeployment(level, latest);
        LOGGER.warn("[PersonalCourt] restored platform L{} blueprint {} from completed operation {}",
            platformLevel, blueprintId, latest.operationId());
        return true;
    }

    /**
     * Sealed means there is at least one task, exactly taskCount tasks, indices 0..n-1 in list
     * order, every task belongs to this operation, and every task is SEALED. An empty list is
     * never sealed.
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

    public ManifestDeploymentPreparer manifestPreparer() {
        return new ManifestDeploymentPreparer(operations, manifestTasks, blobs, scopeBaselines,
            new PermanentClearStore(worldRoot));
    }

    /**
     * Once the settlement is applied, a reusable blueprint counts as paid. A one-use blueprint
     * also needs its consumption receipt on the actor, so an offline actor reads as unpaid.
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

    public boolean requiresNewPlacementPermission(DeploymentOperationRecord operation)
        throws java.io.IOException {
        // Only full-box-protected operations that are awaiting site admission or still LOCKING can
        // need permission.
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
        // A reusable blueprint whose soul charge was not already applied always needs permission.
        // A one-use blueprint needs it until the consumption is paid.
        return !operation.consumeOneUse() || !manifestDeploymentPaid(operation);
    }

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

    public boolean hasActiveJob(UUID blueprintId, UUID actorId) {
        for (PrefabJobRecord job : coordinator.all()) {
            // A job matches if it shares either the blueprint or the actor.
            if (!job.blueprintId().equals(blueprintId) && !job.actorId().equals(actorId)) continue;
            if (job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED
                || job.phase() == JobPhase.CONFLICTED) {
                // Completed jobs also drop their capture-progress watch here, so this query has a
                // side effect.
                if (job.phase() == JobPhase.COMPLETED) captureProgress.remove(job.jobId());
                // A completed job with a soul charge stays active until its settlement is durable.
                if (!requiresDurableSettlement(job)) continue;
                try {
                    if (settlementLedger.isDurablyApplied(job)) continue;
                } catch (java.io.IOException ex) {
                    // If the ledger cannot be read, the job counts as active.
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

    public boolean hasActiveDeployment(UUID blueprintId, UUID actorId,
        boolean systemPlatformRequest) {
        // System expansion does not queue behind the same owner's unrelated job.
        if (!systemPlatformRequest && hasActiveJob(blueprintId, actorId)) return true;
        // A system platform request is still blocked by any unfinished job on the same blueprint.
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
            // Actor matches are ignored for system requests and for system platform operations, so
            // the owner's own jobs and platform expansions do not block each other.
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
                    // If the ledger cannot be read, the operation counts as active.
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
            // If the retraction store cannot be read, a deployment counts as active.
            return true;
        }
        return false;
    }

    public static boolean isSystemPlatformOperation(DeploymentOperationRecord operation) {
        // Both the visual theme and the key prefix must match. Either one alone is not enough.
        return "personal_court_expansion".equals(operation.visualTheme())
            && operation.operationKey().startsWith("personal_court/");
    }

    /**
     * This matches by actor only. Unlike the two-argument overload, it leaves capture-progress
     * watches untouched.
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

    static boolean requiresDurableSettlement(PrefabJobRecord job) {
        return job.phase() == JobPhase.COMPLETED && job.soulSettlement().delta() != 0;
    }

    /**
     * Repairs and immediately synchronizes pending projections.
     */
    public void syncPlayerBlueprints(ServerPlayer player) {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        List<BlueprintProjectionSettlement> pendingBefore = pendingProjections(player.m_20148_());
        for (BlueprintProjectionSettlement pending : pendingBefore) {
            ProjectionScan scan = scanPlayerBlueprints(player, pending.blueprintId());
            // A projection can only be applied through a carried blueprint with that UUID. With no
            // match it stays pending and is only logged.
            if (scan.matching() == 0) {
                LOGGER.warn("[PrefabBlueprintSync] Pending projection cannot be applied on player sync: player={} (uuid={}), blueprintId={}, jobId={}, blueprintCarriers={}, carriersWithoutId={}. The authoritative record may exist, but no carried blueprint has the UUID needed to correlate it.",
                    player.m_7755_().getString(), player.m_20148_(), pending.blueprintId(),
                    pending.jobId(), scan.totalBlueprints(), scan.withoutId());
            }
        }
        Set<UUID> repaired = new HashSet<>();
        // The main inventory is scanned first, then the offhand. Repaired ids are collected into a
        // set, so a blueprint found in several carriers is settled once.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            repaired.addAll(repairCarrier(player.m_284548_(), stack, registry));
        }
        repaired.addAll(repairCarrier(player.m_284548_(), player.m_21206_(), registry));
        // This runs whether or not anything was repaired.
        player.f_36095_.m_38946_();
        settleRepairedProjections(player.m_20148_(), repaired);
        // One-use consumption runs after projections are settled, so it sees the repaired
        // carriers.
        consumeCommittedOneUseBlueprints(player, registry);
        LOGGER.debug("[PrefabBlueprintSync] Player projection sync finished: player={} (uuid={}), pendingBefore={}, repaired={}",
            player.m_7755_().getString(), player.m_20148_(), pendingBefore.size(), repaired);
    }

    /**
     * Repairs only the carried blueprints that hold a pending projection.
     */
    public void settlePendingBlueprintProjections(ServerPlayer player) {
        List<BlueprintProjectionSettlement> pending = pendingProjections(player.m_20148_());
        // With nothing pending, the registry is never loaded.
        if (pending.isEmpty()) return;
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        Set<UUID> repaired = new HashSet<>();
        for (BlueprintProjectionSettlement settlement : pending) {
            UUID id = settlement.blueprintId();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                // A carrier holding several pending ids is repaired once per id. The set keeps the
                // reported ids unique.
                if (carrierContainsBlueprint(stack, id)) {
                    repaired.addAll(repairCarrier(player.m_284548_(), stack, registry));
                }
            }
            ItemStack offhand = player.m_21206_();
            if (carrierContainsBlueprint(offhand, id)) {
                repaired.addAll(repairCarrier(player.m_284548_(), offhand, registry));
            }
        }
        // Unlike syncPlayerBlueprints, this call is skipped when no carrier was repaired.
        if (!repaired.isEmpty()) player.f_36095_.m_38946_();
        settleRepairedProjections(player.m_20148_(), repaired);
    }

    /**
     * Repairs one blueprint carrier and settles the projections it repaired.
     */
    public Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier) {
        Set<UUID> repaired = repairCarrier(
            level, carrier, BlueprintRegistrySavedData.get(level));
        // There is no player here, so settlement gets a null player id.
        if (!repaired.isEmpty()) settleRepairedProjections(null, repaired);
        return repaired;
    }
}
