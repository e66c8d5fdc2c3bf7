/*
 * Pairs a non-null settlement id with a signed soul energy delta; none() has delta zero, which the
 * ledger treats as nothing to apply or refund.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;
import java.util.UUID;

public record SoulSettlement(UUID settlementId, int delta) {
    public SoulSettlement {
        Objects.requireNonNull(settlementId, "settlementId");
    }

    public static SoulSettlement none() {
        return new SoulSettlement(new UUID(0L, 0L), 0);
    }
}
