/*
 * Resends the current state of replaced placeholder blocks after a configured delay and keeps
 * per-job counters. recordReplacement counts each replacement and, if resync is enabled, queues
 * the position; recordPostWriteMismatch counts a mismatch and logs it. tick resends due positions
 * up to a per-tick budget and retries unloaded positions 20 ticks later. It then summarizes and
 * drops the counters of any job that has no queued work and has been quiet for 40 ticks.
 * lastActivityTick, updated by each of these paths, decides when a job counts as settled.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.Config;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resends the authoritative state of replaced placeholder blocks after a delay
 * and logs aggregate per-job transition diagnostics once a job has settled.
 */
public final class PrefabPlaceholderResync {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabPlaceholderResync.class);
    private static final int MAX_UNLOADED_RETRIES = 5;
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    /**
     * Counters are created on a job's first record call and removed once that job settles or clear
     * runs.
     */
    private static final Map<UUID, Diagnostics> DIAGNOSTICS = new HashMap<>();

    private PrefabPlaceholderResync() {
    }

    public static void recordReplacement(ServerLevel level, UUID jobId, BlockPos position,
            BlockState intendedState, boolean observedWriteTransition) {
        long now = level.m_7654_().m_129921_();
        Diagnostics diagnostics = DIAGNOSTICS.computeIfAbsent(jobId,
                ignored -> new Diagnostics(level.m_46472_().m_135782_().toString()));
        // Counting happens before the config check, so the transitions are tallied even when
        // resync is disabled.
        if (observedWriteTransition) diagnostics.writeTransitions++;
        else diagnostics.alreadyFinalChecks++;
        diagnostics.lastActivityTick = now;

        if (!Config.PREFAB_CONFIG.placeholderFinalStateResync.get()) return;
        PENDING.addLast(new Pending(level, jobId, position.m_7949_(), intendedState,
                now + Config.PREFAB_CONFIG.placeholderResyncDelayTicks.get(), 0));
        diagnostics.queued++;
    }

    public static void recordPostWriteMismatch(ServerLevel level, UUID jobId, BlockPos position,
            BlockState intendedState, BlockState actualState) {
        Diagnostics diagnostics = DIAGNOSTICS.computeIfAbsent(jobId,
                ignored -> new Diagnostics(level.m_46472_().m_135782_().toString()));
        diagnostics.postWriteMismatches++;
        diagnostics.lastActivityTick = level.m_7654_().m_129921_();
        LOGGER.warn("Prefab placeholder replacement did not settle to its intended block: "
                        + "job={}, dimension={}, pos={}, intended={}, actual={}",
                jobId, level.m_46472_().m_135782_(), position, intendedState, actualState);
    }

    public static void tick(MinecraftServer server) {
        long now = server.m_129921_();
        int budget = Config.PREFAB_CONFIG.placeholderResyncBlocksPerTick.get();
        // Caps removals at the queue size found at the start of the call, so entries requeued here
        // are not seen again this tick; e.g. with 3 queued and a budget of 10, at most 3 entries
        // are handled.
        int attempts = PENDING.size();
        while (budget > 0 && attempts-- > 0 && !PENDING.isEmpty()) {
            Pending pending = PENDING.removeFirst();
            if (pending.dueTick > now) {
                PENDING.addLast(pending);
                continue;
            }
            // When no counters exist for the job, the null checks let the resend go ahead without
            // counting it.
            Diagnostics diagnostics = DIAGNOSTICS.get(pending.operationId);
            if (!pending.level.m_46805_(pending.position)) {
                if (diagnostics != null) {
                    diagnostics.unloadedDeferrals++;
                    diagnostics.lastActivityTick = now;
                }
                // attempts starts at 0 and grows by one per retry, so an entry is retried five
                // times and dropped at its sixth unloaded check.
                if (pending.attempts < MAX_UNLOADED_RETRIES) {
                    PENDING.addLast(pending.retry(now + 20L));
                } else if (diagnostics != null) {
                    diagnostics.abandonedUnloaded++;
                }
                continue;
            }
            BlockState actual = pending.level.m_8055_(pending.position);
            if (diagnostics != null) {
                // Only the block is compared, so a change that keeps the block but alters its
                // properties is not counted.
                if (actual.m_60734_() != pending.intended.m_60734_()) diagnostics.changedBeforeResend++;
                diagnostics.resent++;
                diagnostics.lastActivityTick = now;
            }
            // The current state is passed as both the old and the new state, so players receive
            // what the level now holds, not the intended state.
            pending.level.m_7260_(pending.position, actual, actual, 2);
            // Budget is spent only on resends; entries that are not yet due or are unloaded do not
            // use it up.
            budget--;
        }
        emitSettledDiagnostics(now);
    }

    public static void clear() {
        PENDING.clear();
        DIAGNOSTICS.clear();
    }

    private static void emitSettledDiagnostics(long now) {
        boolean transitionDiagnostics = Config.PREFAB_CONFIG.placeholderTransitionDiagnostics.get();
        var iterator = DIAGNOSTICS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Diagnostics value = entry.getValue();
            boolean pending = PENDING.stream().anyMatch(work -> work.operationId.equals(entry.getKey()));
            // A job with no queued work settles 40 ticks after its last activity, e.g. last
            // activity at tick 100 settles at tick 140; its counters are removed even when summary
            // logging is off.
            if (!pending && now - value.lastActivityTick >= 40) {
                if (transitionDiagnostics) {
                    LOGGER.info("Prefab placeholder transition summary: job={}, dimension={}, writeTransitions={}, "
                                    + "alreadyFinalChecks={}, queued={}, resent={}, changedBeforeResend={}, "
                                    + "postWriteMismatches={}, unloadedDeferrals={}, abandonedUnloaded={}",
                            entry.getKey(), value.dimension, value.writeTransitions, value.alreadyFinalChecks,
                            value.queued, value.resent, value.changedBeforeResend, value.postWriteMismatches,
                            value.unloadedDeferrals, value.abandonedUnloaded);
                }
                iterator.remove();
            }
        }
    }

    private record Pending(ServerLevel level, UUID operationId, BlockPos position, BlockState intended,
                           long dueTick, int attempts) {
        /**
         * Everything but the due tick is kept, and the attempt count rises by one.
         */
        private Pending retry(long nextTick) {
            return new Pending(level, operationId, position, intended, nextTick, attempts + 1);
        }
    }

    private static final class Diagnostics {
        private final String dimension;
        private long writeTransitions;
        private long alreadyFinalChecks;
        private long queued;
        private long resent;
        private long changedBeforeResend;
        private long postWriteMismatches;
        private long unloadedDeferrals;
        private long abandonedUnloaded;
        private long lastActivityTick;

        private Diagnostics(String dimension) {
            this.dimension = dimension;
        }
    }
}
