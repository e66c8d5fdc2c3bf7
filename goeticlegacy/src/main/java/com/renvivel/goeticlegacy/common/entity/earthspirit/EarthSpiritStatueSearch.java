/*
 * Schedules statue searches for one spirit and tracks pursuit progress. ready allows searches only
 * on tick slots aligned to the spirit's UUID and brings a search forward after the spirit moves.
 * missed backs off, found starts a pursuit that stalled measures, reject bars one block for a
 * while, and reset returns everything to the uninitialized state.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class EarthSpiritStatueSearch {
    private boolean initialized;
    private long nextSearch;
    private long movementRetryAt;
    private long pursuitStarted;
    private long progressAt;
    private long rejectedUntil;
    private int misses;
    private double bestDistance;
    @Nullable private Vec3 searchAnchor;
    @Nullable private BlockPos rejected;

    boolean ready(long gameTime, UUID id, Vec3 spiritPosition) {
        if (!initialized) {
            initialized = true;
            nextSearch = aligned(gameTime, 0, id);
            searchAnchor = spiritPosition;
        }
        // Moving two blocks (squared distance 4) from the anchor clears the backoff and brings the
        // search forward, at most once per 20 ticks.
        if (searchAnchor != null && searchAnchor.m_82557_(spiritPosition) >= 4.0 && gameTime >= movementRetryAt) {
            misses = 0;
            nextSearch = Math.min(nextSearch, aligned(gameTime, 0, id));
            movementRetryAt = gameTime + 20L;
            searchAnchor = spiritPosition;
        }
        if (gameTime < nextSearch) return false;
        searchAnchor = spiritPosition;
        movementRetryAt = gameTime + 20L;
        nextSearch = aligned(gameTime, 20, id);
        return true;
    }

    void missed(long gameTime, UUID id) {
        // The backoff doubles to 40 ticks after one miss, then 80, and stays capped there.
        misses = Math.min(2, misses + 1);
        nextSearch = aligned(gameTime, 20 << misses, id);
    }

    void found(long gameTime, double distance) {
        misses = 0;
        progressAt = pursuitStarted = gameTime;
        bestDistance = distance;
    }

    boolean stalled(long gameTime, double distance) {
        if (distance < bestDistance - 0.1) {
            bestDistance = distance;
            progressAt = gameTime;
        }
        // Only gains over 0.1 reset the progress clock; a pursuit stalls after 200 ticks in total
        // or 80 ticks without progress.
        return gameTime - pursuitStarted >= 200L || gameTime - progressAt >= 80L;
    }

    void reject(long gameTime, UUID id, BlockPos target) {
        rejected = target.m_7949_();
        rejectedUntil = gameTime + 100L;
        misses = 0;
        nextSearch = aligned(gameTime, 20, id);
    }

    @Nullable
    BlockPos excluded(long gameTime) {
        if (gameTime >= rejectedUntil) rejected = null;
        return rejected;
    }

    void reset() {
        initialized = false;
        rejectedUntil = progressAt = pursuitStarted = movementRetryAt = nextSearch = 0L;
        misses = 0;
        bestDistance = 0.0;
        searchAnchor = null;
        rejected = null;
    }

    /**
     * Returns the first tick at or after gameTime + delay whose value mod 20 equals the UUID
     * phase; gameTime 103, delay 20 and phase 7 give 123, which mod 20 is 3, so the result is 127.
     */
    private static long aligned(long gameTime, int delay, UUID id) {
        long earliest = gameTime + delay;
        int phase = Math.floorMod(id.hashCode(), 20);
        return earliest + Math.floorMod(phase - Math.floorMod(earliest, 20), 20);
    }
}
