package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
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
    private final ChunkTaskStore manifestTasks;
    private final RetractionResultStore retractionResults;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestRetractionRuntime manifestRetractionRuntime;
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    /**
     * Keyed by retraction id; holds the last fingerprint and timing used to detect stalls.
     */
    private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();
    private final Set<UUID> refundableStops = new HashSet<>();

    public enum StopKind {
        DEPLOYMENT, RETRACTION, LEGACY
    }

    public record StopResult(StopKind kind, UUID id, boolean noWorldWrites) {
    }

    private record ManifestRetractionProgressWatch(long fingerprint, long lastProgressNanos,
                                                  long lastWarningNanos, long lastProgressTick, String waitReason) {
        ManifestRetractionProgressWatch(long fingerprint, long progress, long warning, long tick) {
            this(fingerprint, progress, warning, tick, "");
        }
    }

    /**
     * Isolates one failing retraction so other jobs keep running. Only a non-terminal
     * ENCOUNTER_OWNED_TOP_DOWN record is marked failed. The nested finally blocks make suspend,
     * lock release and watch removal each run even when an earlier step throws.
     */
    private void failManifestRetraction(ManifestRetractionRecord retraction, Exception cause) {
        String reason = "Retraction isolated: " + (cause.getMessage() == null
                ? cause.getClass().getSimpleName() : cause.getMessage());
        try {
            var current = manifestRetractions.load(retraction.retractionId());
            if (current != null && !current.phase().terminal()
                    && current.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                // Built before reconciliation so the plain failed record is still saved if
                // abandonUnavailableRetraction throws.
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
                    // Dropping the watch makes any later observation start from a fresh
                    // fingerprint.
                    manifestRetractionProgress.remove(retraction.retractionId());
                }
            }
        }
    }

    /**
     * Accepts only a COMPLETED retraction whose blueprint and dimension match its source
     * operation; anything else throws. When the player lookup returns null, nothing is refunded.
     */
    private void reconcileManifestRetractionAssets(ManifestRetractionRecord retraction)
            throws IOException {
        var source = operations.all().stream()
                .filter(operation -> operation.operationId()
                        .equals(retraction.deploymentOperationId()))
                .findFirst().orElseThrow(() -> new IOException(
                        "Retraction asset source is missing"));
        if (!source.blueprintId().equals(retraction.blueprintId())
                || !source.dimension().equals(retraction.dimension())
                || retraction.phase() != ManifestRetractionPhase.COMPLETED) {
            throw new IOException("Retraction asset identity mismatch");
        }
        boolean rollback = source.phase() == DeploymentOperationPhase.ROLLING_BACK
                || source.phase() == DeploymentOperationPhase.ROLLED_BACK;
        if (rollback && source.blockPlacementPolicy().requiresFullBoxProtection()) {
            var payer = server.m_6846_().m_11259_(source.actorId());
            if (payer == null) return;
            var refunded = settlementLedger.refund(source, payer);
            // The one-use refund follows only a REFUNDED or NOT_APPLIED ledger result; any other
            // result skips it.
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
     * Settled costs go through the ledger. Otherwise a receipt list of retraction ids in the
     * player's persistent data makes the credit happen at most once per retraction.
     */
    private void reconcileManifestRetractionRefund(ServerPlayer player,
                                                   ManifestRetractionRecord retraction) throws IOException {
        if (RetractionSoulCosts.applies(retraction.retractionId(), retraction.settlement())) {
            if (settlementLedger.apply(retraction.settlement(), retraction.retractionId(),
                    retraction.actorId(), player) != SoulSettlementLedger.ApplyResult.APPLIED) {
                // If the settlement did not apply now, the cost result is not finished here.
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
        // Only a positive delta is credited, but the receipt is recorded for zero or negative
        // deltas too, so they are not rechecked.
        if (retraction.settlement().delta() > 0) {
            GoetySoulEnergyHelper.addSoulEnergy(player, retraction.settlement().delta());
        }
        receipts.add(StringTag.m_129297_(id));
        // Stores the list back under the same key so the new receipt stays with the player.
        player.getPersistentData().m_128365_("GoeticLegacyManifestRetractionRefunds", receipts);
    }

    private void observeManifestRetractionWait(ManifestRetractionRecord retraction, String reason) {
        observeManifestRetraction(retraction);
        var previous = manifestRetractionProgress.get(retraction.retractionId());
        // observeManifestRetraction always leaves an entry, so each change of reason is logged
        // once. A new fingerprint resets the reason to empty, so the same reason is logged again
        // after progress.
        if (previous != null && !previous.waitReason().equals(reason)) {
            LOGGER.info("Manifest retraction {} waiting: {}", retraction.retractionId(), reason);
            manifestRetractionProgress.put(retraction.retractionId(),
                    new ManifestRetractionProgressWatch(previous.fingerprint(),
                            previous.lastProgressNanos(), previous.lastWarningNanos(),
                            previous.lastProgressTick(), reason));
        }
    }

    private void observeManifestRetraction(ManifestRetractionRecord retraction) {
        // Any change to phase, task index or cursor counts as progress. Phase ordinal sits from
        // bit 48, task index from bit 32, cursor in the low bits; phase 2, task 3, cursor 10 gives
        // 0x000200030000000A. A task index of 2^16 or more, or a cursor of 2^32 or more, overlaps
        // the next field.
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
        // Warnings are throttled to one per 60 seconds. The watch starts with lastWarningNanos
        // equal to now, so the first warning comes only after 60 stalled seconds; the reported
        // time counts from the last progress.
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

    public synchronized void stopDeployment(ServerPlayer player,
                                            UUID operationId) throws IOException {
        stopJob(player.m_20148_(), player.m_20310_(2), operationId);
    }

    /**
     * Ids are resolved as deployment first, then retraction, then legacy job, so an id found in an
     * earlier store never reaches a later one. An id found nowhere throws.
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
     * The stop intent is saved before any suspension and reused when it already exists, so a
     * repeated call resumes it. The terminal, commit and rollback checks apply only when no intent
     * exists yet, and a Complete intent returns without further work.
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
            // Decided once when the intent is created; later calls read the stored flag, not the
            // current phase.
            intent.m_128379_("NoWorldWrites", deploymentHasNoWorldWrites(operation));
            store.save(intent);
        }
        if (intent.m_128471_("Complete")) {
            return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
        }
        if (intent.m_128471_("NoWorldWrites")) {
            // Only stops with no world writes are recorded as refundable.
            refundableStops.add(id);
        }
        // Kept in pendingStops while finishStopIntent runs. If it throws, the entry is not removed
        // here and the saved intent stays in the store, so a later call picks it up.
        pendingStops.put(id, intent);
        manifestRuntime.suspend(id);
        finishStopIntent(intent);
        pendingStops.remove(id);
        return new StopResult(StopKind.DEPLOYMENT, id, intent.m_128471_("NoWorldWrites"));
    }

    /**
     * Without full-box protection, only PREPARED and BASELINING count as write-free. With it,
     * validation must pass, a clear-area pass must not have written, and every chunk task must be
     * untouched. An empty task list counts as write-free.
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
     * Each call saves a new intent without reading an existing one. Only PREPARED counts as
     * write-free, and a missing source operation does not block the stop.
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

}
