package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final EncounterPrefabService encounters;
    private final MinecraftServer server;
    private final Path worldRoot;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final RetractionResultStore retractionResults;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestRetractionRuntime manifestRetractionRuntime;
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();

    private record ManifestRetractionProgressWatch(
            long fingerprint,
            long lastProgressNanos,
            long lastWarningNanos,
            long lastProgressTick,
            String waitReason) {
        ManifestRetractionProgressWatch(
                long fingerprint, long lastProgressNanos, long lastWarningNanos, long lastProgressTick
        ) {
            // Starts with an empty wait reason, so the first non-empty reason always differs and
            // gets logged.
            this(fingerprint, lastProgressNanos, lastWarningNanos, lastProgressTick, "");
        }
    }

    /**
     * Only a non-terminal ENCOUNTER_OWNED_TOP_DOWN retraction is marked failed. Other modes keep
     * their stored phase so they can resume. The nested finally blocks make sure the suspend, the
     * lock release and the removal of the watch each run even if an earlier step throws.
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
                // Used as the fallback, so a plain failed record is still saved if abandoning the
                // instance throws.
                ManifestRetractionRecord next = current.failed(failure);
                try {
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
                        // Region locks are released only for encounter-owned retractions, matching
                        // the mode check above.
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
     * Returns false without settling when the player who pays is offline. Identity or phase
     * mismatches throw instead.
     */
    private boolean reconcileManifestRetractionAssets(ManifestRetractionRecord retraction) throws IOException {
        // A retraction with a current deployment settles only its own refund, and only after it
        // has completed.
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
        boolean rollback = source.phase() == DeploymentOperationPhase.ROLLING_BACK
                || source.phase() == DeploymentOperationPhase.ROLLED_BACK;
        // A rolled-back full-box deployment refunds its original settlement to the deployment's
        // actor. That actor can differ from the retraction's actor. Both REFUNDED and NOT_APPLIED
        // count as settled.
        if (rollback && source.blockPlacementPolicy().requiresFullBoxProtection()) {
            ServerPlayer payer = server.m_6846_().m_11259_(source.actorId());
            if (payer == null) {
                return false;
            }
            SoulSettlementLedger.RefundResult refunded = settlementLedger.refund(source, payer);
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
        // Outside full-box rollback, the retraction refund must succeed before any one-use refund.
        if (!reconcileManifestRetractionRefund(player, retraction)) {
            return false;
        }
        if (rollback) {
            refundConsumedOneUse(player, retraction);
        }
        return true;
    }

    private boolean reconcileManifestRetractionRefund(
            ServerPlayer player,
            ManifestRetractionRecord retraction
    ) throws IOException {
        // Ledger-backed costs must be APPLIED and have a stored result before they are finished. A
        // missing result is an error, not a retry.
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
        // The receipt makes the refund idempotent: a retraction id pays a player at most once.
        for (int index = 0; index < receipts.size(); index++) {
            if (id.equals(receipts.m_128778_(index))) {
                return true;
            }
        }
        // Only positive deltas pay, but the receipt is still recorded for zero or negative deltas.
        // This marks them as done.
        if (retraction.settlement().delta() > 0) {
            GoetySoulEnergyHelper.addSoulEnergy(
                    player, retraction.settlement().delta()
            );
        }
        receipts.add(StringTag.m_129297_(id));
        // Writes the list back under the same key so the new receipt persists.
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestRetractionRefunds", receipts
        );
        return true;
    }

    private void observeManifestRetractionWait(
            ManifestRetractionRecord retraction,
            String reason
    ) {
        observeManifestRetraction(retraction);
        ManifestRetractionProgressWatch watch = manifestRetractionProgress
                .get(retraction.retractionId());
        // Logs a wait reason only when it changes, not on every tick. The watch exists here
        // because the call above always creates one.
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

    private void observeManifestRetraction(ManifestRetractionRecord retraction) {
        // Packs phase ordinal into bits 48 and up, task index into bits 32 and up, and XORs the
        // cursor into the low bits. For example, phase ordinal 2, task 3 and cursor 10 give
        // 0x000200030000000A. Any change in phase, task or cursor counts as durable progress.
        long fingerprint = ((long) retraction.phase().ordinal() << 48)
                ^ ((long) retraction.taskIndex() << 32) ^ retraction.cursor();
        long now = System.nanoTime();
        ManifestRetractionProgressWatch watch = manifestRetractionProgress.get(retraction.retractionId());
        // A new or changed fingerprint restarts every clock and clears the wait reason, so the
        // same reason is logged again after the next progress.
        if (watch == null || watch.fingerprint() != fingerprint) {
            manifestRetractionProgress.put(retraction.retractionId(),
                    new ManifestRetractionProgressWatch(fingerprint, now, now, server.m_129921_()));
            return;
        }
        // Warns at most once per 60 seconds while the fingerprint stays the same. The reported
        // stall time is measured from lastProgressNanos, which warnings never reset.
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

    public synchronized void stopDeployment(ServerPlayer player, UUID operationId) throws IOException {
        stopJob(player.m_20148_(), player.m_20310_(2), operationId);
    }

    public record JobMenuStatus(String name, String waitReason) {}

    public JobMenuStatus jobMenuStatus(UUID id) throws IOException {
        var op = operations.getById(id);
        var r = manifestRetractions.getById(id);
        var job = coordinator.get(id);
        // Resolution order is deployment, then retraction, then legacy job.
        UUID blueprintId = op != null ? op.blueprintId() : r != null ? r.blueprintId()
                : job != null ? job.blueprintId() : null;
        ResourceLocation dim = op != null ? op.dimension() : r != null ? r.dimension()
                : job != null ? job.dimension() : null;
        ServerLevel level = dim == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        BlueprintRecord blueprint = level == null || blueprintId == null ? null
                : BlueprintRegistrySavedData.get(level).get(blueprintId);
        // Falls back to the first 8 characters of the id when the blueprint cannot be resolved,
        // for example "123e4567".
        String name = blueprint == null ? id.toString().substring(0, 8) : blueprint.displayName();
        return new JobMenuStatus(name, jobWaitReasons.getOrDefault(id, ""));
    }

    public boolean isAbandoning(UUID id) {
        return isAbandonment(pendingStops.get(id));
    }

    public boolean isTaskActive(UUID id) throws IOException {
        // A queued stop keeps the task active until it is processed.
        if (pendingStops.containsKey(id)) return true;
        DeploymentOperationRecord operation = operations.getById(id);
        if (operation != null) {
            // Records with lifecycle contract version 1 still count a FAILED deployment as active.
            return !operation.phase().terminal()
                    || operation.lifecycleContractVersion() == 1
                            && operation.phase() == DeploymentOperationPhase.FAILED;
        }
        ManifestRetractionRecord retraction = manifestRetractions.getById(id);
        if (retraction != null) {
            // For version 1 retractions, FAILED and CONFLICTED also stay active.
            return !retraction.phase().terminal()
                    || retraction.lifecycleContractVersion() == 1
                            && (retraction.phase() == ManifestRetractionPhase.FAILED
                                    || retraction.phase() == ManifestRetractionPhase.CONFLICTED);
        }
        PrefabJobRecord legacy = coordinator.get(id);
        if (legacy != null) return !legacyTerminal(legacy);
        var tx = new ConstructionTransactionStore(worldRoot).load(id);
        // As a last resort, only a stored transaction in phase CHECKING counts as active.
        return tx != null && "CHECKING".equals(tx.m_128461_("Phase"));
    }

    public synchronized List<UUID> interruptibleJobs(UUID actor) throws IOException {
        // The set removes duplicates when the same id comes from more than one source.
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for (CompoundTag intent : pendingStops.values()) {
            if (isAbandonment(intent) && actor.equals(intent.m_128342_("Actor")))
                result.add(intent.m_128342_("Operation"));
        }
        // Encounter-owned retractions are never offered for interruption.
        for (var r : Stream.concat(manifestRetractions.active().stream(), manifestRetractions.pending().stream()).toList())
            if (isTaskActive(r.retractionId()) && r.actorId().equals(actor)
                    && r.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
                result.add(r.retractionId());
        // Skips system-platform and encounter deployments, and any deployment that a non-terminal
        // retraction is already undoing.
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
        // Unpaused jobs sort first because false orders before true. Ties are broken by the UUID
        // string, and the list is capped at 256 entries.
        return result.stream().sorted(Comparator.<UUID, Boolean>comparing(pausedOperations::contains)
                .thenComparing(UUID::toString)).limit(256).toList();
    }
}
