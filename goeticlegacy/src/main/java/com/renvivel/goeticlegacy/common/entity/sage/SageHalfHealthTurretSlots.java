/*
 * Records spawn progress for two turret slots as bits 1 and 2 of a mask, with a failure count per
 * slot capped at MAX_ATTEMPTS_PER_SLOT and one shared retry time. A caller checks ready, calls
 * attemptedAt, asks pendingMask which slots to try, and reports the outcome through recordAttempt.
 * load and save keep the state in a compound stored under key inside the boss tag.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.nbt.CompoundTag;

/**
 * Persistent bounded spawn state for the two Sage half-health turret slots.
 */
final class SageHalfHealthTurretSlots {
    static final int BOTH = 3;
    static final int MAX_ATTEMPTS_PER_SLOT = 6;
    private final String key;
    private long nextAttempt;
    private int spawnedMask;
    private int attempts0;
    private int attempts1;

    SageHalfHealthTurretSlots() {
        this("SageHalfHealthTurretSlots");
    }

    SageHalfHealthTurretSlots(String key) {
        this.key = key;
    }

    boolean ready(long now) {
        return now >= nextAttempt;
    }

    void attemptedAt(long now) {
        nextAttempt = now + SageCombatTuning.HALF_HEALTH_TURRET_RETRY_TICKS;
    }

    int pendingMask() {
        int pending = 0;
        // A slot stays pending until it has spawned or failed six times, and finished turns true
        // once neither slot is pending.
        if ((spawnedMask & 1) == 0 && attempts0 < MAX_ATTEMPTS_PER_SLOT) pending |= 1;
        if ((spawnedMask & 2) == 0 && attempts1 < MAX_ATTEMPTS_PER_SLOT) pending |= 2;
        return pending;
    }

    boolean finished() {
        return pendingMask() == 0;
    }

    int spawnedMask() {
        return spawnedMask;
    }

    int attempts(int slot) {
        return slot == 0 ? attempts0 : attempts1;
    }

    void recordAttempt(int requestedMask, int successfulMask) {
        // Only slots that are both pending and requested count, so reports for a spawned or
        // exhausted slot change nothing. For example, pending 3, requested 3 and success 1 marks
        // slot 0 as spawned and adds one failure to slot 1.
        final int pending = pendingMask() & requestedMask & BOTH;
        spawnedMask |= pending & successfulMask;
        if ((pending & 1) != 0 && (successfulMask & 1) == 0) attempts0++;
        if ((pending & 2) != 0 && (successfulMask & 2) == 0) attempts1++;
    }

    void load(CompoundTag bossTag, boolean legacyComplete) {
        // State is cleared first, so a missing or partial tag cannot leave older values in place.
        attempts0 = attempts1 = spawnedMask = 0;
        nextAttempt = 0L;
        // 10 is the compound tag type id
        if (!bossTag.m_128425_(key, 10)) {
            // With no saved compound, legacyComplete marks both slots as already spawned.
            if (legacyComplete) spawnedMask = BOTH;
            return;
        }
        final var data = bossTag.m_128469_(key);
        // Loaded values are clamped: a negative time becomes 0, the mask keeps only bits 1 and 2,
        // and each attempt count is held to 0..6.
        nextAttempt = Math.max(0L, data.m_128454_("NextAttempt"));
        spawnedMask = data.m_128451_("SpawnedMask") & BOTH;
        attempts0 = Math.max(0, Math.min(MAX_ATTEMPTS_PER_SLOT,
            data.m_128451_("Attempts0")));
        attempts1 = Math.max(0, Math.min(MAX_ATTEMPTS_PER_SLOT,
            data.m_128451_("Attempts1")));
    }

    void save(CompoundTag bossTag) {
        final var data = new CompoundTag();
        data.m_128405_("SpawnedMask", spawnedMask);
        data.m_128405_("Attempts0", attempts0);
        data.m_128405_("Attempts1", attempts1);
        data.m_128356_("NextAttempt", nextAttempt);
        bossTag.m_128365_(key, data);
    }
}
