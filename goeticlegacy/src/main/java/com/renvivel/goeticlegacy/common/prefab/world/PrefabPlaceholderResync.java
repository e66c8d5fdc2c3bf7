/*
 * Keeps a server-wide FIFO queue of placeholder cells to re-send to clients, plus per-job counters
 * keyed by job UUID, both held in static state shared across every level. recordReplacement and
 * recordPostWriteMismatch update a job's counters, and recordReplacement also queues the cell when
 * resync is enabled. tick drains due entries within a per-tick resend budget, retrying unloaded
 * positions a bounded number of times. It then logs and drops the counters of jobs with nothing
 * queued that have been idle for 40 ticks. clear empties both structures.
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
 * Re-sends the authoritative state of recorded prefab placeholder replacement cells to clients after a
 * configurable delay, and logs a per-job summary once a job has no queued cells and has been idle.
 */
public final class PrefabPlaceholderResync {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabPlaceholderResync.class);
    /**
     * Each unloaded retry is 20 ticks later, so a cell gets at most six attempts (retryCount 0
     * through 5) before it is counted as abandoned.
     */
    private static final int MAX_UNLOADED_RETRIES = 5;
    /**
     * Entries that are not yet due are rotated to the back instead of being kept in due-tick
     * order.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    private static final Map<UUID, Diagnostics> DIAGNOSTICS = new HashMap<>();

    private PrefabPlaceholderResync() {
    }

    public static void recordReplacement(
            ServerLevel level,
            UUID jobId,
            BlockPos position,
            BlockState intendedState,
            boolean observedWriteTransition
    ) {
        var server = level.m_7654_();
        long now = server.m_129921_();
        // A job's counters are created on first use and record the dimension id of the level seen
        // first for that job.
        Diagnostics diagnostics = DIAGNOSTICS.computeIfAbsent(jobId, ignored -> new Diagnostics(level.m_46472_().m_135782_().toString()));
        if (observedWriteTransition) {
            diagnostics.writeTransitions++;
        } else {
            diagnostics.alreadyFinalChecks++;
        }
        diagnostics.lastActivityTick = now;
        // Counters and activity time are updated even when resync is disabled; only the queuing is
        // skipped.
        if (!Config.read(Config.PREFAB_CONFIG.placeholderFinalStateResync)) {
            return;
        }
        // Due tick is now plus the configured delay, e.g. now 1000 and delay 10 gives 1010, with
        // retryCount starting at 0.
        PENDING.addLast(new Pending(level, jobId, position.m_7949_(), intendedState, now + Config.read(Config.PREFAB_CONFIG.placeholderResyncDelayTicks), 0));
        diagnostics.queued++;
    }

    public static void recordPostWriteMismatch(
            ServerLevel level,
            UUID jobId,
            BlockPos position,
            BlockState intendedState,
            BlockState actualState
    ) {
        Diagnostics diagnostics = DIAGNOSTICS.computeIfAbsent(jobId, ignored -> new Diagnostics(level.m_46472_().m_135782_().toString()));
        diagnostics.postWriteMismatches++;
        // Refreshing activity here postpones the job's summary by another 40 ticks.
        diagnostics.lastActivityTick = level.m_7654_().m_129921_();
        LOGGER.warn(
                "Prefab placeholder replacement did not settle to its intended block: job={}, dimension={}, pos={}, intended={}, actual={}",
                jobId,
                level.m_46472_().m_135782_(),
                position,
                intendedState,
                actualState
        );
    }

    public static void tick(MinecraftServer server) {
        long now = server.m_129921_();
        int budget = Config.read(Config.PREFAB_CONFIG.placeholderResyncBlocksPerTick);
        // The size is taken once, so each entry, including ones requeued during this pass, is
        // examined at most once per tick.
        int examined = PENDING.size();
        // Only actual resends use up the budget, so entries that are not yet due or are unloaded
        // do not cut into it.
        while (budget > 0 && examined-- > 0 && !PENDING.isEmpty()) {
            Pending pending = PENDING.removeFirst();
            if (pending.dueTick > now) {
                PENDING.addLast(pending);
                continue;
            }
            Diagnostics diagnostics = DIAGNOSTICS.get(pending.jobId);
            // An unloaded position is deferred rather than read, and it counts as activity for the
            // job.
            if (!pending.level.m_46805_(pending.position)) {
                if (diagnostics != null) {
                    diagnostics.unloadedDeferrals++;
                    diagnostics.lastActivityTick = now;
                }
                if (pending.retryCount < MAX_UNLOADED_RETRIES) {
                    PENDING.addLast(pending.retry(now + 20));
                } else if (diagnostics != null) {
                    diagnostics.abandonedUnloaded++;
                }
                continue;
            }
            BlockState authoritative = pending.level.m_8055_(pending.position);
            if (diagnostics != null) {
                // Blocks are compared rather than full states, so a change only in properties is
                // not counted here.
                if (authoritative.m_60734_() != pending.intendedState.m_60734_()) {
                    diagnostics.changedBeforeResend++;
                }
                diagnostics.resent++;
                diagnostics.lastActivityTick = now;
            }
            // Flag 2: notify clients only
            pending.level.m_7260_(pending.position, authoritative, authoritative, 2);
            // Decremented only after a resend; the cell is then dropped from the queue, since
            // nothing requeues it.
            budget--;
        }
        // Runs on every tick, even when the queue is empty, so idle jobs still get summarised.
        emitSettledDiagnostics(now);
    }

    public static void clear() {
        PENDING.clear();
        DIAGNOSTICS.clear();
    }

    private static void emitSettledDiagnostics(long now) {
        boolean loggingEnabled = Config.read(Config.PREFAB_CONFIG.placeholderTransitionDiagnostics);
        var iterator = DIAGNOSTICS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Diagnostics diagnostics = entry.getValue();
            boolean stillPending = PENDING.stream().anyMatch(pending -> pending.jobId.equals(entry.getKey()));
            // A job settles once nothing is queued for it and 40 ticks have passed, e.g. last
            // activity at 1000 settles at 1040 or later.
            if (stillPending || now - diagnostics.lastActivityTick < 40) {
                continue;
            }
            if (loggingEnabled) {
                LOGGER.info(
                        "Prefab placeholder transition summary: job={}, dimension={}, writeTransitions={}, alreadyFinalChecks={}, queued={}, resent={}, changedBeforeResend={}, postWriteMismatches={}, unloadedDeferrals={}, abandonedUnloaded={}",
                        entry.getKey(),
                        diagnostics.dimension,
                        diagnostics.writeTransitions,
                        diagnostics.alreadyFinalChecks,
                        diagnostics.queued,
                        diagnostics.resent,
                        diagnostics.changedBeforeResend,
                        diagnostics.postWriteMismatches,
                        diagnostics.unloadedDeferrals,
                        diagnostics.abandonedUnloaded
                );
            }
            // Removed whether or not logging is on, so a later record for the same job id starts
            // from zero counts.
            iterator.remove();
        }
    }

    /**
     * retry changes only the due tick and the retry count; the position and intended state stay
     * fixed.
     */
    private record Pending(ServerLevel level, UUID jobId, BlockPos position, BlockState intendedState, long dueTick, int retryCount) {
        private Pending retry(long nextTick) {
            return new Pending(level, jobId, position, intendedState, nextTick, retryCount + 1);
        }
    }

    /**
     * Mutable counters are written only by the static methods above, while the dimension is fixed
     * when the counters are created.
     */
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
