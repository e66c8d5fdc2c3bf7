/*
 * Records soul-energy settlements for prefab jobs and deployment operations so each one takes
 * effect once. Every settlement id has one stored record that is bound to its job, actor and
 * delta, and the record moves from PENDING to APPLIED or REFUNDED. Applying or refunding first
 * changes the payer's energy, then writes a receipt into the player's persistent data, then saves
 * the record. On a later call either marker counts, and the one that lags is filled in. Every
 * public method is synchronized, and most of them create the PENDING record on first use, so even
 * reads can write to the store.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.SoulSettlementStore;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/** Durable, idempotent ledger for settlement attached to one immutable Job. */
public final class SoulSettlementLedger {
    /**
     * Player data key listing the settlement ids whose energy change was made, so a retry can see
     * the change even if the store save after it failed.
     */
    private static final String RECEIPTS = "GoeticLegacyPrefabSettlements";
    /**
     * Key for ids whose change was reversed; in the isApplied and hasAppliedDebit checks it
     * overrides an apply receipt.
     */
    private static final String REFUND_RECEIPTS = "GoeticLegacyPrefabRefunds";
    private final SoulSettlementStore store;

    public SoulSettlementLedger(SoulSettlementStore store) { this.store = store; }

    public synchronized SoulSettlementRecord ensureIntent(PrefabJobRecord job) throws IOException {
        return ensureIntent(job.soulSettlement(), job.jobId(), job.actorId());
    }

    public synchronized SoulSettlementRecord ensureIntent(DeploymentOperationRecord operation)
            throws IOException {
        return ensureIntent(operation.soulSettlement(), operation.jobId(), operation.actorId());
    }

    /**
     * A stored record is returned only if its job, actor and delta all equal the request's, so
     * reusing an id for other data throws IOException instead of rebinding the id. A new record
     * starts as PENDING and is saved before it is returned.
     */
    private SoulSettlementRecord ensureIntent(SoulSettlement settlement, UUID jobId, UUID actorId)
            throws IOException {
        SoulSettlementRecord existing = store.load(settlement.settlementId());
        if (existing != null) {
            if (existing.settlementId().equals(settlement.settlementId())
                    && existing.jobId().equals(jobId) && existing.actorId().equals(actorId)
                    && existing.delta() == settlement.delta()) return existing;
            throw new IOException("Settlement id is bound to different data: " + settlement.settlementId());
        }
        SoulSettlementRecord created = new SoulSettlementRecord(settlement.settlementId(),
                jobId, actorId, settlement.delta(), SoulSettlementState.PENDING);
        store.save(created);
        return created;
    }

    public synchronized ApplyResult apply(PrefabJobRecord job, ServerPlayer player) throws IOException {
        // A zero delta moves no energy, so this reports APPLIED without checking the player or
        // creating a record.
        if (job.soulSettlement().delta() == 0) return ApplyResult.APPLIED;
        return apply(job.soulSettlement(), job.actorId(), ensureIntent(job), player);
    }

    public synchronized ApplyResult apply(DeploymentOperationRecord operation, ServerPlayer player)
            throws IOException {
        if (operation.soulSettlement().delta() == 0) return ApplyResult.APPLIED;
        return apply(operation.soulSettlement(), operation.actorId(),
                ensureIntent(operation), player);
    }

    public synchronized ApplyResult apply(SoulSettlement settlement, UUID journalId, UUID actorId,
            ServerPlayer player) throws IOException {
        if (settlement.delta() == 0) return ApplyResult.APPLIED;
        return apply(settlement, actorId, ensureIntent(settlement, journalId, actorId), player);
    }

    /**
     * The public overloads have already created or validated the record, so record.delta() equals
     * settlement.delta() here.
     */
    private ApplyResult apply(SoulSettlement settlement, UUID actorId,
            SoulSettlementRecord record, ServerPlayer player)
            throws IOException {
        if (!player.m_20148_().equals(actorId)) return ApplyResult.WRONG_PLAYER;
        if (settlement.delta() == 0) return ApplyResult.APPLIED;
        // Only a refund recorded in the store blocks applying here; a refund receipt alone is not
        // checked on this path.
        if (record.state() == SoulSettlementState.REFUNDED) return ApplyResult.REFUNDED;
        // Neither the store nor a receipt shows the change, so energy moves here. Example: with
        // delta -50, a player holding 30 gets INSUFFICIENT, nothing is charged and the record
        // stays PENDING; a player holding 80 is left with 30.
        if (record.delta() != 0 && record.state() != SoulSettlementState.APPLIED
                && !hasReceipt(player, record.settlementId())) {
            if (record.delta() < 0) {
                int cost = -record.delta();
                if (!GoetySoulEnergyHelper.hasSoulEnergy(player, cost)) return ApplyResult.INSUFFICIENT;
                GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);
            } else GoetySoulEnergyHelper.addSoulEnergy(player, record.delta());
            // The receipt is written before the store save, so if the save throws, the next call
            // takes the reconcile branch below instead of charging again.
            addReceipt(player, record.settlementId());
            store.save(record.applied());
            return ApplyResult.APPLIED;
        }
        // The change is already shown by the store or a receipt, so no energy moves and only the
        // missing marker is written.
        if (record.state() != SoulSettlementState.APPLIED) store.save(record.applied());
        addReceipt(player, record.settlementId());
        return ApplyResult.APPLIED;
    }

    /**
     * Reading creates a PENDING intent if none is stored yet; either the store or a receipt counts
     * as applied, unless a refund is recorded in the store or as a receipt.
     */
    public synchronized boolean isApplied(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) return true;
        SoulSettlementRecord record = ensureIntent(job);
        if (record.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, record.settlementId())) return false;
        return record.state() == SoulSettlementState.APPLIED || hasReceipt(player, record.settlementId());
    }

    /**
     * Unlike the job overload, a player other than the actor gets false here before anything is
     * created.
     */
    public synchronized boolean isApplied(DeploymentOperationRecord operation, ServerPlayer player)
            throws IOException {
        if (!operation.actorId().equals(player.m_20148_())) return false;
        if (operation.soulSettlement().delta() == 0) return true;
        SoulSettlementRecord record = ensureIntent(operation);
        if (record.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, record.settlementId())) return false;
        return record.state() == SoulSettlementState.APPLIED || hasReceipt(player, record.settlementId());
    }

    /**
     * Credits and zero deltas give false. A payer mismatch or a refund throws IOException rather
     * than returning false.
     */
    public synchronized boolean hasAppliedDebit(SoulSettlement settlement, UUID journalId, UUID actorId,
            ServerPlayer player) throws IOException {
        if (!actorId.equals(player.m_20148_())) throw new IOException("Settlement payer does not match journal actor");
        if (settlement.delta() >= 0) return false;
        SoulSettlementRecord record = ensureIntent(settlement, journalId, actorId);
        if (record.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, record.settlementId()))
            throw new IOException("Refunded settlement cannot authorize delivery: "
                    + settlement.settlementId());
        return record.state() == SoulSettlementState.APPLIED
                || hasReceipt(player, record.settlementId());
    }

    /**
     * A zero delta reads as APPLIED with no stored record. Otherwise the stored state is returned,
     * and it is PENDING on the first call.
     */
    public synchronized SoulSettlementState state(PrefabJobRecord job) throws IOException {
        return job.soulSettlement().delta() == 0
                ? SoulSettlementState.APPLIED : ensureIntent(job).state();
    }

    public synchronized SoulSettlementState state(DeploymentOperationRecord operation)
            throws IOException {
        return operation.soulSettlement().delta() == 0
                ? SoulSettlementState.APPLIED : ensureIntent(operation).state();
    }

    public synchronized RefundResult refund(DeploymentOperationRecord operation, ServerPlayer player)
            throws IOException {
        if (operation.soulSettlement().delta() == 0) return RefundResult.REFUNDED;
        return refund(operation.soulSettlement(), operation.actorId(),
                ensureIntent(operation), player);
    }

    public synchronized RefundResult refund(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) return RefundResult.REFUNDED;
        return refund(job.soulSettlement(), job.actorId(), ensureIntent(job), player);
    }

    /**
     * A refund already present in the store or in the receipts only reconciles the two markers and
     * moves no energy.
     */
    private RefundResult refund(SoulSettlement settlement, UUID actorId,
            SoulSettlementRecord record, ServerPlayer player)
            throws IOException {
        if (!player.m_20148_().equals(actorId)) return RefundResult.WRONG_PLAYER;
        if (settlement.delta() == 0) return RefundResult.REFUNDED;
        if (record.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, record.settlementId())) {
            if (record.state() != SoulSettlementState.REFUNDED) store.save(record.refunded());
            addReceipt(player, REFUND_RECEIPTS, record.settlementId());
            return RefundResult.REFUNDED;
        }
        // There is nothing to reverse unless the store or an apply receipt shows that the change
        // was made.
        if (record.state() != SoulSettlementState.APPLIED
                && !hasReceipt(player, RECEIPTS, record.settlementId()))
            return RefundResult.NOT_APPLIED;
        // Reverses the sign: a delta of -50 gives back 50. A delta of +50 takes back 50, and
        // returns INSUFFICIENT with the state unchanged if the player now holds less.
        if (record.delta() < 0) GoetySoulEnergyHelper.addSoulEnergy(player, -record.delta());
        else if (record.delta() > 0) {
            int reverseCost = record.delta();
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, reverseCost)) return RefundResult.INSUFFICIENT;
            GoetySoulEnergyHelper.consumeSoulEnergy(player, reverseCost);
        }
        // Uses the same receipt-then-save order as apply, so a failed save is still seen as
        // refunded on retry.
        addReceipt(player, REFUND_RECEIPTS, record.settlementId());
        store.save(record.refunded());
        return RefundResult.REFUNDED;
    }

    /**
     * Consults only the store; receipts on the player are ignored.
     */
    public synchronized boolean isDurablyApplied(PrefabJobRecord job) throws IOException {
        return state(job) == SoulSettlementState.APPLIED;
    }

    public synchronized boolean isDurablyApplied(SoulSettlement settlement, UUID journalId,
            UUID actorId) throws IOException {
        return settlement.delta() == 0
                || ensureIntent(settlement, journalId, actorId).state() == SoulSettlementState.APPLIED;
    }

    /**
     * Only reads the store and never creates a record.
     */
    public synchronized boolean hasIntent(UUID settlementId) throws IOException {
        return store.load(settlementId) != null;
    }

    private static boolean hasReceipt(ServerPlayer player, UUID id) {
        return hasReceipt(player, RECEIPTS, id);
    }

    /**
     * Scans the string list under key in order; a missing key reads as an empty list.
     */
    private static boolean hasReceipt(ServerPlayer player, String key, UUID id) {
        ListTag list = player.getPersistentData().m_128437_(key, 8);
        String value = id.toString();
        for (int i = 0; i < list.size(); i++) if (value.equals(list.m_128778_(i))) return true;
        return false;
    }

    private static void addReceipt(ServerPlayer player, UUID id) {
        addReceipt(player, RECEIPTS, id);
    }

    private static void addReceipt(ServerPlayer player, String key, UUID id) {
        // Skipping ids that are already present keeps each list free of duplicates.
        if (hasReceipt(player, key, id)) return;
        ListTag list = player.getPersistentData().m_128437_(key, 8);
        list.add(StringTag.m_129297_(id.toString()));
        // Writing the list back stores it when the key was absent and a fresh list was returned.
        player.getPersistentData().m_128365_(key, list);
    }

    public enum ApplyResult { APPLIED, INSUFFICIENT, WRONG_PLAYER, REFUNDED }
    public enum RefundResult { REFUNDED, NOT_APPLIED, INSUFFICIENT, WRONG_PLAYER }
}
