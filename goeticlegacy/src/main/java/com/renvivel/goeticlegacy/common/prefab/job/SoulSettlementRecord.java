/*
 * Immutable record of one soul-energy settlement tied to a job and actor; every field except the
 * int delta must be non-null, and applied() and refunded() return copies differing only in state.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;
import java.util.UUID;

public record SoulSettlementRecord(UUID settlementId, UUID jobId, UUID actorId, int delta, SoulSettlementState state) {
    public SoulSettlementRecord {
        Objects.requireNonNull(settlementId);
        Objects.requireNonNull(jobId);
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(state);
    }

    public SoulSettlementRecord applied() {
        return new SoulSettlementRecord(settlementId, jobId, actorId, delta, SoulSettlementState.APPLIED);
    }

    public SoulSettlementRecord refunded() {
        return new SoulSettlementRecord(settlementId, jobId, actorId, delta, SoulSettlementState.REFUNDED);
    }
}
