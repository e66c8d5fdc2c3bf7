/*
 * Records soul-energy settlements for prefab jobs and deployment operations in two layers: a
 * stored `SoulSettlementRecord` that is PENDING, APPLIED or REFUNDED, and per-player lists of
 * settlement id strings for payments and for refunds. `ensureIntent` creates the pending record,
 * or checks that an existing one is bound to the same journal, actor and delta. `apply` and
 * `refund` move energy, add a receipt, and only then save the new state. A receipt without the
 * matching stored state is therefore treated as proof that energy moved, and the next call just
 * persists the state. Public methods are synchronized on the ledger, so checks and transitions do
 * not interleave.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.SoulSettlementStore;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Binds payment and refund receipts to immutable journal facts before changing player persistent data.
 */
public final class SoulSettlementLedger {
    /**
     * Player persistent-data list of settlement ids whose payment has moved energy.
     */
    private static final String RECEIPTS = "GoeticLegacyPrefabSettlements";
    /**
     * Separate list of settlement ids whose payment has been reversed; it takes precedence over
     * the payment list.
     */
    private static final String REFUND_RECEIPTS = "GoeticLegacyPrefabRefunds";

    /**
     * REFUNDED tells the caller the settlement was already reversed, so `apply` will not charge it
     * again.
     */
    public enum ApplyResult {
        APPLIED, INSUFFICIENT, WRONG_PLAYER, REFUNDED
    }

    /**
     * NOT_APPLIED means nothing was paid, so there is nothing to reverse.
     */
    public enum RefundResult {
        REFUNDED, NOT_APPLIED, INSUFFICIENT, WRONG_PLAYER
    }

    private final SoulSettlementStore store;

    public SoulSettlementLedger(SoulSettlementStore store) {
        this.store = store;
    }

    public synchronized SoulSettlementRecord ensureIntent(PrefabJobRecord job) throws IOException {
        return ensureIntent(job.soulSettlement(), job.jobId(), job.actorId());
    }

    public synchronized SoulSettlementRecord ensureIntent(DeploymentOperationRecord operation) throws IOException {
        return ensureIntent(operation.soulSettlement(), operation.jobId(), operation.actorId());
    }

    /**
     * Returns an existing record only if every bound field matches. Any difference throws instead
     * of rebinding the id. Otherwise it saves a new PENDING record.
     */
    private SoulSettlementRecord ensureIntent(SoulSettlement settlement, UUID journalId, UUID actorId) throws IOException {
        SoulSettlementRecord existing = store.load(settlement.settlementId());
        if (existing != null) {
            if (!existing.settlementId().equals(settlement.settlementId()) || !existing.jobId().equals(journalId)
                    || !existing.actorId().equals(actorId) || existing.delta() != settlement.delta()) {
                throw new IOException("Settlement id is bound to different data: " + settlement.settlementId());
            }
            return existing;
        }
        SoulSettlementRecord created = new SoulSettlementRecord(settlement.settlementId(), journalId,
                actorId, settlement.delta(), SoulSettlementState.PENDING);
        store.save(created);
        return created;
    }

    public synchronized ApplyResult apply(PrefabJobRecord job, ServerPlayer player) throws IOException {
        // Zero-delta jobs report applied without creating a stored record.
        if (job.soulSettlement().delta() == 0) return ApplyResult.APPLIED;
        return apply(job.soulSettlement(), job.actorId(), ensureIntent(job), player);
    }

    public synchronized ApplyResult apply(DeploymentOperationRecord operation, ServerPlayer player) throws IOException {
        // Under lifecycle contract version 1, a zero-delta operation still gets a stored record
        // moved to APPLIED, and a refunded record blocks it. Other versions skip the store.
        if (operation.soulSettlement().delta() == 0) {
            if (operation.lifecycleContractVersion() == 1) {
                if (!operation.actorId().equals(player.m_20148_())) return ApplyResult.WRONG_PLAYER;
                SoulSettlementRecord intent = ensureIntent(operation);
                if (intent.state() == SoulSettlementState.REFUNDED) return ApplyResult.REFUNDED;
                // Persist the zero-delta transition as applied.
                if (intent.state() != SoulSettlementState.APPLIED) store.save(intent.applied());
            }
            return ApplyResult.APPLIED;
        }
        return apply(operation.soulSettlement(), operation.actorId(), ensureIntent(operation), player);
    }

    public synchronized ApplyResult apply(SoulSettlement settlement, UUID journalId, UUID actorId, ServerPlayer player)
            throws IOException {
        if (settlement.delta() == 0) return ApplyResult.APPLIED;
        return apply(settlement, actorId, ensureIntent(settlement, journalId, actorId), player);
    }

    /**
     * Checks run in this order: payer identity, zero delta, refunded state, then evidence of an
     * earlier payment.
     */
    private ApplyResult apply(SoulSettlement settlement, UUID actorId, SoulSettlementRecord intent,
                              ServerPlayer player) throws IOException {
        if (!player.m_20148_().equals(actorId)) return ApplyResult.WRONG_PLAYER;
        if (settlement.delta() == 0) return ApplyResult.APPLIED;
        if (intent.state() == SoulSettlementState.REFUNDED) return ApplyResult.REFUNDED;
        // An APPLIED state or an existing payment receipt means energy already moved. The call
        // only persists APPLIED and ensures the receipt, with no second charge.
        if (intent.delta() == 0 || intent.state() == SoulSettlementState.APPLIED || hasReceipt(player, intent.settlementId())) {
            if (intent.state() != SoulSettlementState.APPLIED) store.save(intent.applied());
            addReceipt(player, intent.settlementId());
            return ApplyResult.APPLIED;
        }
        // A debit checks the balance first and returns INSUFFICIENT with nothing changed; for
        // example, −40 with 25 available fails. Credits are always paid.
        if (intent.delta() < 0) {
            int cost = -intent.delta();
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, cost)) return ApplyResult.INSUFFICIENT;
            GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);
        } else {
            GoetySoulEnergyHelper.addSoulEnergy(player, intent.delta());
        }
        // The receipt is written before the store save, so if the save fails, a retry sees the
        // receipt and does not pay twice.
        addReceipt(player, intent.settlementId());
        store.save(intent.applied());
        return ApplyResult.APPLIED;
    }

    /**
     * A REFUNDED state or a refund receipt overrides any payment evidence.
     */
    public synchronized boolean isApplied(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) return true;
        SoulSettlementRecord intent = ensureIntent(job);
        if (intent.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, intent.settlementId())) return false;
        return intent.state() == SoulSettlementState.APPLIED || hasReceipt(player, intent.settlementId());
    }

    public synchronized boolean isApplied(DeploymentOperationRecord operation, ServerPlayer player) throws IOException {
        // Unlike the job variant, this rejects any player other than the operation's actor before
        // looking at the delta.
        if (!operation.actorId().equals(player.m_20148_())) return false;
        if (operation.soulSettlement().delta() == 0) return true;
        SoulSettlementRecord intent = ensureIntent(operation);
        if (intent.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, intent.settlementId())) return false;
        return intent.state() == SoulSettlementState.APPLIED || hasReceipt(player, intent.settlementId());
    }

    /**
     * Confirms that a debit settlement was already paid. Non-debits report false and refunded
     * settlements are rejected.
     */
    public synchronized boolean hasAppliedDebit(SoulSettlement settlement, UUID jobId,
                                                UUID actorId, ServerPlayer player) throws IOException {
        // Both a wrong payer and refund evidence throw rather than return false, because this
        // check authorizes delivery.
        if (!actorId.equals(player.m_20148_())) throw new IOException("Settlement payer does not match journal actor");
        if (settlement.delta() >= 0) return false;
        SoulSettlementRecord intent = ensureIntent(settlement, jobId, actorId);
        if (intent.state() == SoulSettlementState.REFUNDED || hasReceipt(player, REFUND_RECEIPTS, intent.settlementId())) {
            throw new IOException("Refunded settlement cannot authorize delivery: " + settlement.settlementId());
        }
        return intent.state() == SoulSettlementState.APPLIED || hasReceipt(player, intent.settlementId());
    }

    public synchronized SoulSettlementState state(PrefabJobRecord job) throws IOException {
        // Zero-delta settlements count as applied without a stored record.
        if (job.soulSettlement().delta() == 0) return SoulSettlementState.APPLIED;
        return ensureIntent(job).state();
    }

    public synchronized SoulSettlementState state(DeploymentOperationRecord operation) throws IOException {
        if (operation.soulSettlement().delta() == 0) return SoulSettlementState.APPLIED;
        return ensureIntent(operation).state();
    }

    public synchronized RefundResult refund(DeploymentOperationRecord operation, ServerPlayer player) throws IOException {
        // A zero-delta operation has nothing to reverse, so it reports refunded without creating a
        // record.
        if (operation.soulSettlement().delta() == 0) return RefundResult.REFUNDED;
        return refund(operation.soulSettlement(), operation.actorId(), ensureIntent(operation), player);
    }

    public synchronized RefundResult refund(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) return RefundResult.REFUNDED;
        return refund(job.soulSettlement(), job.actorId(), ensureIntent(job), player);
    }

    /**
     * The payer is checked first. Existing refund evidence is then finished idempotently: the
     * state is persisted and the receipt ensured without moving energy again.
     */
    private RefundResult refund(SoulSettlement settlement, UUID actorId, SoulSettlementRecord intent,
                                ServerPlayer player) throws IOException {
        if (!player.m_20148_().equals(actorId)) return RefundResult.WRONG_PLAYER;
        if (settlement.delta() == 0) return RefundResult.REFUNDED;
        if (intent.state() == SoulSettlementState.REFUNDED || hasReceipt(player, REFUND_RECEIPTS, intent.settlementId())) {
            if (intent.state() != SoulSettlementState.REFUNDED) store.save(intent.refunded());
            addReceipt(player, REFUND_RECEIPTS, intent.settlementId());
            return RefundResult.REFUNDED;
        }
        // Only settlements stored as APPLIED, or backed by a payment receipt, are reversed.
        if (intent.state() != SoulSettlementState.APPLIED && !hasReceipt(player, RECEIPTS, intent.settlementId())) {
            return RefundResult.NOT_APPLIED;
        }
        // The sign is reversed: a paid debit is credited back, while a received credit is taken
        // back only if the player still holds it, otherwise INSUFFICIENT.
        if (intent.delta() < 0) {
            GoetySoulEnergyHelper.addSoulEnergy(player, -intent.delta());
        } else if (intent.delta() > 0) {
            int reverse = intent.delta();
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, reverse)) return RefundResult.INSUFFICIENT;
            GoetySoulEnergyHelper.consumeSoulEnergy(player, reverse);
        }
        // As with payment, the refund receipt precedes the store save, so a failed save is
        // recognized on retry.
        addReceipt(player, REFUND_RECEIPTS, intent.settlementId());
        store.save(intent.refunded());
        return RefundResult.REFUNDED;
    }

    public synchronized boolean isDurablyApplied(PrefabJobRecord job) throws IOException {
        return state(job) == SoulSettlementState.APPLIED;
    }

    public synchronized boolean isDurablyApplied(SoulSettlement settlement, UUID jobId, UUID actorId) throws IOException {
        // Unlike the operation path, this may create a PENDING record, which then reports false.
        if (settlement.delta() == 0) return true;
        return ensureIntent(settlement, jobId, actorId).state() == SoulSettlementState.APPLIED;
    }

    /**
     * A start is confirmed once the stored intent is applied, or still pending while the player
     * holds the debit receipt.
     */
    public synchronized boolean hasConfirmedStart(DeploymentOperationRecord operation, ServerPlayer player) throws IOException {
        return hasConfirmedStart(operation.soulSettlement(), operation.jobId(), operation.actorId(), player);
    }

    /**
     * Reads the store without creating a record, so a missing record returns false, while a record
     * bound to other data throws. PENDING counts as confirmed when the payment receipt exists,
     * because receipts are written before the state is saved.
     */
    public synchronized boolean hasConfirmedStart(SoulSettlement settlement, UUID jobId,
                                                   UUID actorId, ServerPlayer player) throws IOException {
        if (!actorId.equals(player.m_20148_())) return false;
        SoulSettlementRecord intent = store.load(settlement.settlementId());
        if (intent == null) return false;
        if (!intent.jobId().equals(jobId) || !intent.actorId().equals(actorId) || intent.delta() != settlement.delta()) {
            throw new IOException("Settlement identity differs from operation");
        }
        return intent.state() == SoulSettlementState.APPLIED
                || intent.state() == SoulSettlementState.PENDING && hasReceipt(player, intent.settlementId());
    }

    public synchronized boolean hasIntent(UUID settlementId) throws IOException {
        return store.load(settlementId) != null;
    }

    /**
     * Only settlements stored as applied can be retired.
     */
    public synchronized boolean isRetirable(UUID settlementId) throws IOException {
        SoulSettlementRecord intent = store.load(settlementId);
        return intent != null && intent.state() == SoulSettlementState.APPLIED;
    }

    /**
     * Removes both the settlement and the refund receipt for this id.
     */
    public synchronized void retireReceipt(ServerPlayer player, UUID settlementId) {
        removeReceipt(player, RECEIPTS, settlementId);
        removeReceipt(player, REFUND_RECEIPTS, settlementId);
    }

    private static boolean hasReceipt(ServerPlayer player, UUID id) {
        return hasReceipt(player, RECEIPTS, id);
    }

    /**
     * Scans the string list under `key` linearly, comparing each entry to the id's string form.
     */
    private static boolean hasReceipt(ServerPlayer player, String key, UUID id) {
        ListTag receipts = player.getPersistentData().m_128437_(key, 8);
        String value = id.toString();
        for (int index = 0; index < receipts.size(); index++) {
            if (value.equals(receipts.m_128778_(index))) return true;
        }
        return false;
    }

    private static void addReceipt(ServerPlayer player, UUID id) {
        addReceipt(player, RECEIPTS, id);
    }

    /**
     * Skips ids already present, so each list holds an id at most once, then writes the appended
     * list back under the key.
     */
    private static void addReceipt(ServerPlayer player, String key, UUID id) {
        if (hasReceipt(player, key, id)) return;
        ListTag receipts = player.getPersistentData().m_128437_(key, 8);
        receipts.add(StringTag.m_129297_(id.toString()));
        player.getPersistentData().m_128365_(key, receipts);
    }

    /**
     * Iterates backwards so that removals do not shift entries not yet visited, dropping every
     * copy. An emptied list removes the key altogether.
     */
    private static void removeReceipt(ServerPlayer player, String key, UUID id) {
        ListTag receipts = player.getPersistentData().m_128437_(key, 8);
        String value = id.toString();
        for (int index = receipts.size() - 1; index >= 0; index--) {
            if (value.equals(receipts.m_128778_(index))) receipts.remove(index);
        }
        if (receipts.isEmpty()) player.getPersistentData().m_128473_(key);
        else player.getPersistentData().m_128365_(key, receipts);
    }
}
