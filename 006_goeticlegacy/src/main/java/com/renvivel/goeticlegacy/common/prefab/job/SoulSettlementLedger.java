/*
 * Applies a job's signed soul energy change to its player once per settlement id, and can later
 * reverse it once. The change is tracked twice: as a record in the settlement store moving from
 * PENDING to APPLIED or REFUNDED, and as receipt ids in the player's persistent data. Each path
 * adds the receipt before saving the record, so if the save fails, a retry sees the receipt, marks
 * the record and charges nothing again. All public methods share the ledger's lock, and zero
 * deltas short-circuit without touching the store.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.SoulSettlementStore;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

public final class SoulSettlementLedger {
    /**
     * Names of the player persistent-data lists holding applied and refunded settlement ids.
     */
    private static final String RECEIPTS = "GoeticLegacyPrefabSettlements";
    private static final String REFUND_RECEIPTS = "GoeticLegacyPrefabRefunds";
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
     * A stored record is reused only if its job, actor and delta match, so one settlement id can
     * never be bound to two different charges; a new id is saved as PENDING.
     */
    private SoulSettlementRecord ensureIntent(SoulSettlement settlement, UUID jobId, UUID actorId) throws IOException {
        SoulSettlementRecord existing = store.load(settlement.settlementId());
        if (existing != null) {
            if (!existing.jobId().equals(jobId) || !existing.actorId().equals(actorId)
                    || existing.delta() != settlement.delta()) {
                throw new IOException("Settlement id is bound to different data: " + settlement.settlementId());
            }
            return existing;
        }

        SoulSettlementRecord created = new SoulSettlementRecord(settlement.settlementId(), jobId, actorId,
                settlement.delta(), SoulSettlementState.PENDING);
        store.save(created);
        return created;
    }

    public synchronized ApplyResult apply(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) {
            return ApplyResult.APPLIED;
        }
        return apply(job.soulSettlement(), job.actorId(), ensureIntent(job), player);
    }

    public synchronized ApplyResult apply(DeploymentOperationRecord operation, ServerPlayer player) throws IOException {
        if (operation.soulSettlement().delta() == 0) {
            return ApplyResult.APPLIED;
        }
        return apply(operation.soulSettlement(), operation.actorId(), ensureIntent(operation), player);
    }

    private ApplyResult apply(SoulSettlement settlement, UUID actorId, SoulSettlementRecord record,
                              ServerPlayer player) throws IOException {
        // Only the actor who owns the settlement can settle it; any other player gets WRONG_PLAYER
        // with no change.
        if (!player.m_20148_().equals(actorId)) {
            return ApplyResult.WRONG_PLAYER;
        }
        if (settlement.delta() == 0) {
            return ApplyResult.APPLIED;
        }
        if (record.state() == SoulSettlementState.REFUNDED) {
            return ApplyResult.REFUNDED;
        }
        // When the record or a receipt shows the change already happened, the stored state is
        // brought up to APPLIED and the receipt ensured, without moving energy again.
        if (record.delta() == 0 || record.state() == SoulSettlementState.APPLIED
                || hasReceipt(player, record.settlementId())) {
            if (record.state() != SoulSettlementState.APPLIED) {
                store.save(record.applied());
            }
            addReceipt(player, record.settlementId());
            return ApplyResult.APPLIED;
        }
        // A negative delta is a cost: delta -50 needs 50 energy, and with less the call returns
        // INSUFFICIENT and nothing is saved.
        if (record.delta() < 0) {
            int cost = -record.delta();
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, cost)) {
                return ApplyResult.INSUFFICIENT;
            }
            GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);
        } else {
            GoetySoulEnergyHelper.addSoulEnergy(player, record.delta());
        }
        addReceipt(player, record.settlementId());
        store.save(record.applied());
        return ApplyResult.APPLIED;
    }

    public synchronized boolean isApplied(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) {
            return true;
        }
        // Calling ensureIntent here can create a PENDING record as a side effect; a refund receipt
        // outranks any applied evidence.
        SoulSettlementRecord record = ensureIntent(job);
        if (record.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, record.settlementId())) {
            return false;
        }
        return record.state() == SoulSettlementState.APPLIED || hasReceipt(player, record.settlementId());
    }

    public synchronized SoulSettlementState state(PrefabJobRecord job) throws IOException {
        if (job.soulSettlement().delta() == 0) {
            return SoulSettlementState.APPLIED;
        }
        // Like isApplied, this may create a PENDING record on first query.
        return ensureIntent(job).state();
    }

    public synchronized SoulSettlementState state(DeploymentOperationRecord operation) throws IOException {
        if (operation.soulSettlement().delta() == 0) {
            return SoulSettlementState.APPLIED;
        }
        return ensureIntent(operation).state();
    }

    public synchronized RefundResult refund(DeploymentOperationRecord operation, ServerPlayer player) throws IOException {
        if (operation.soulSettlement().delta() == 0) {
            return RefundResult.REFUNDED;
        }
        return refund(operation.soulSettlement(), operation.actorId(), ensureIntent(operation), player);
    }

    public synchronized RefundResult refund(PrefabJobRecord job, ServerPlayer player) throws IOException {
        if (job.soulSettlement().delta() == 0) {
            return RefundResult.REFUNDED;
        }
        return refund(job.soulSettlement(), job.actorId(), ensureIntent(job), player);
    }

    private RefundResult refund(SoulSettlement settlement, UUID actorId, SoulSettlementRecord record,
                                ServerPlayer player) throws IOException {
        if (!player.m_20148_().equals(actorId)) {
            return RefundResult.WRONG_PLAYER;
        }
        if (settlement.delta() == 0) {
            return RefundResult.REFUNDED;
        }
        // An earlier refund, known from the record or a refund receipt, is repaired to REFUNDED
        // without moving energy.
        if (record.state() == SoulSettlementState.REFUNDED
                || hasReceipt(player, REFUND_RECEIPTS, record.settlementId())) {
            if (record.state() != SoulSettlementState.REFUNDED) {
                store.save(record.refunded());
            }
            addReceipt(player, REFUND_RECEIPTS, record.settlementId());
            return RefundResult.REFUNDED;
        }
        // Only a settlement shown as applied, by record or receipt, can be refunded.
        if (record.state() != SoulSettlementState.APPLIED
                && !hasReceipt(player, RECEIPTS, record.settlementId())) {
            return RefundResult.NOT_APPLIED;
        }
        // The reversal mirrors apply: a cost is paid back, while a grant is taken back only if the
        // player still holds it; delta 30 with 20 energy left gives INSUFFICIENT.
        if (record.delta() < 0) {
            GoetySoulEnergyHelper.addSoulEnergy(player, -record.delta());
        } else if (record.delta() > 0) {
            int reverseCost = record.delta();
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, reverseCost)) {
                return RefundResult.INSUFFICIENT;
            }
            GoetySoulEnergyHelper.consumeSoulEnergy(player, reverseCost);
        }
        addReceipt(player, REFUND_RECEIPTS, record.settlementId());
        store.save(record.refunded());
        return RefundResult.REFUNDED;
    }

    /**
     * Looks only at the stored state and ignores player receipts.
     */
    public synchronized boolean isDurablyApplied(PrefabJobRecord job) throws IOException {
        return state(job) == SoulSettlementState.APPLIED;
    }

    private static boolean hasReceipt(ServerPlayer player, UUID id) {
        return hasReceipt(player, RECEIPTS, id);
    }

    private static boolean hasReceipt(ServerPlayer player, String key, UUID id) {
        // 8 is the NBT string tag type
        ListTag list = player.getPersistentData().m_128437_(key, 8);
        String value = id.toString();
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.m_128778_(i))) {
                return true;
            }
        }
        return false;
    }

    private static void addReceipt(ServerPlayer player, UUID id) {
        addReceipt(player, RECEIPTS, id);
    }

    /**
     * Duplicates are skipped, and the list is written back under its key so the new entry is kept
     * in the compound.
     */
    private static void addReceipt(ServerPlayer player, String key, UUID id) {
        if (hasReceipt(player, key, id)) {
            return;
        }
        ListTag list = player.getPersistentData().m_128437_(key, 8);
        list.add(StringTag.m_129297_(id.toString()));
        player.getPersistentData().m_128365_(key, list);
    }

    /**
     * REFUNDED is returned when apply is attempted on a settlement that was already reversed.
     */
    public enum ApplyResult { APPLIED, INSUFFICIENT, WRONG_PLAYER, REFUNDED }

    public enum RefundResult { REFUNDED, NOT_APPLIED, INSUFFICIENT, WRONG_PLAYER }
}
