package com.renvivel.goeticlegacy.client.render.model.sage.cloth;

import java.util.function.Supplier;

/**
 * Guards one cloth state's updates. A failed or throwing update waits a delay before the next
 * try; three failures in a row suspend the cloth until the state is replaced. A skipped frame is
 * no failure.
 */
final class SageClothRecovery {
    /** 1_000_000_000 ns is one second. */
    private static final long RETRY_DELAY_NANOS = 1_000_000_000L;
    private static final int MAX_CONSECUTIVE_FAILURES = 3;

    enum Result {
        READY,
        SKIPPED,
        FAILED
    }

    private int failures;
    private long retryAt;
    private RuntimeException failure;

    /**
     * Runs the attempt unless the cloth is suspended or still waiting out its delay. Returns true
     * only when the attempt reports READY.
     */
    boolean update(long now, Supplier<Result> attempt) {
        if (failures >= MAX_CONSECUTIVE_FAILURES || failures > 0 && now - retryAt < 0) {
            return false;
        }
        Result result;
        try {
            result = attempt.get();
        } catch (RuntimeException exception) {
            this.failure = exception;
            result = Result.FAILED;
        }
        if (result == Result.FAILED) {
            failures++;
            retryAt = now + RETRY_DELAY_NANOS;
            return false;
        }
        if (result == Result.READY) {
            failures = 0;
            return true;
        }
        return false;
    }

    /** Returns the exception caught by the last update, if any, and forgets it. */
    RuntimeException takeFailure() {
        RuntimeException taken = this.failure;
        this.failure = null;
        return taken;
    }
}
