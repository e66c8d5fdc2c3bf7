package com.renvivel.goeticlegacy.common.item.spear;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Prevents a jab from being re-entered by the same attacker before it resolves.
 */
final class SpearJabGuard {

    private final Set<UUID> activeAttackers = new HashSet<>();

    boolean run(UUID attacker, BooleanSupplier attack) {
        // add returns false when the attacker is already inside a jab.
        if (!activeAttackers.add(attacker)) {
            return false;
        }
        try {
            return attack.getAsBoolean();
        } finally {
            // Removed even if the attack throws, so the attacker is never left blocked.
            activeAttackers.remove(attacker);
        }
    }
}
