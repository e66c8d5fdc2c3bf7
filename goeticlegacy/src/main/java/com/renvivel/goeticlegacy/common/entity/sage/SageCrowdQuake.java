/*
 * Throttles the crowd-quake attack by its results. committed stores a cohort of at least four
 * victims and schedules an evaluation 150 ticks later. evaluate then counts consecutive failures,
 * and two failures in a row suppress the quake for 600 ticks while its weight drops from 16 to 4.
 * preferred allows a new quake only with four or more targets, no pending cohort, and both the
 * retry and suppression times passed.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.List;
import java.util.UUID;

final class SageCrowdQuake {
    private List<UUID> cohort = List.of();
    private long evaluateAt;
    private long retryAt;
    private long suppressedUntil;
    private int failures;

    List<UUID> cohort() {
        return cohort;
    }

    boolean evaluationDue(long now) {
        return !cohort.isEmpty() && now >= evaluateAt;
    }

    boolean preferred(long now, int count) {
        rearm(now);
        return count >= 4
                && cohort.isEmpty()
                && now >= retryAt
                && now >= suppressedUntil;
    }

    /**
     * The failure streak is cleared only once a suppression has run out, so a suppression never
     * extends itself.
     */
    private void rearm(long now) {
        if (suppressedUntil != 0L && now >= suppressedUntil) {
            suppressedUntil = 0L;
            failures = 0;
        }
    }

    int weight(long now) {
        return now < suppressedUntil
                ? 4
                : 16;
    }

    /**
     * A second commit while a cohort is pending is ignored, which keeps the evaluation tied to the
     * first quake.
     */
    void committed(List<UUID> victims, long now) {
        if (cohort.isEmpty() && victims.size() >= 4) {
            cohort = List.copyOf(victims);
            evaluateAt = now + 150L;
        }
    }

    /**
     * Example: a cohort committed at tick 1000 is evaluated at 1150. If four or more victims
     * remain twice in a row, the quake is suppressed until now + 600, and every evaluation blocks
     * retries for 80 ticks.
     */
    void evaluate(int remaining, long now) {
        if (!evaluationDue(now)) {
            return;
        }
        rearm(now);
        // Count consecutive quakes that left the crowd largely intact.
        failures = remaining >= 4 ? failures + 1 : 0;
        if (failures >= 2) {
            suppressedUntil = now + 600L;
        }
        cohort = List.of();
        retryAt = now + 80L;
    }

    void failedToStart(long now) {
        retryAt = now + 80L;
    }

    void reset() {
        cohort = List.of();
        suppressedUntil = 0L;
        retryAt = 0L;
        evaluateAt = 0L;
        failures = 0;
    }
}
