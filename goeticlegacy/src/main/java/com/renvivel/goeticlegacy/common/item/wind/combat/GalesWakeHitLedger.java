/*
 * Per-attack hit record: begin switches to a new attack serial and forgets contacted entities, and
 * claim admits each UUID once per serial.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GalesWakeHitLedger {
    /**
     * Starts at -1, so the first serial, which is at least 1, always begins.
     */
    private long serial = -1L;
    private final Set<UUID> contacted = new HashSet<>();

    public boolean begin(long next) {
        if (serial == next) {
            return false;
        }
        serial = next;
        contacted.clear();
        return true;
    }

    public boolean claim(UUID entity) {
        return contacted.add(entity);
    }
}
