/*
 * Tracks one flight session's time window and latest client input. The window opens at the start
 * tick and lasts DURATION_TICKS, so a lease started at 1000 is active from 1000 through 1099, and
 * remaining gives 60 at tick 1040. accept stores a sample only inside that window and only for the
 * matching token. The sequence must be positive and above the last accepted one, and at most one
 * sample is accepted per tick. input returns the sample only during the tick it arrived and the
 * next one, else NEUTRAL.
 */
package com.renvivel.goeticlegacy.common.item.book.windflight;

import java.util.UUID;

/** Duration, input freshness and sequence rules for one wind-flight session. */
public final class WindFlightLease {
    public static final int DURATION_TICKS = 100;
    public static final int COOLDOWN_TICKS = 200;
    public static final int INPUT_MAX_AGE_TICKS = 1;

    private final UUID token;
    private final long endsAt;
    private long lastSequence;
    private long inputAt = Long.MIN_VALUE;
    private WindFlightInput input = WindFlightInput.NEUTRAL;

    public WindFlightLease(UUID token, long startedAt) {
        this.token = token;
        this.endsAt = startedAt + DURATION_TICKS;
    }

    public UUID token() { return this.token; }

    public boolean active(long now) { return now >= this.endsAt - DURATION_TICKS && now < this.endsAt; }

    public int remaining(long now) { return active(now) ? (int) (this.endsAt - now) : 0; }

    public boolean accept(UUID token, long sequence, long now, WindFlightInput sample) {
        if (!active(now) || !this.token.equals(token) || sequence <= this.lastSequence
            || sequence <= 0 || now == this.inputAt || sample == null) return false;
        this.lastSequence = sequence;
        this.inputAt = now;
        this.input = sample;
        return true;
    }

    public WindFlightInput input(long now) {
        return active(now) && this.inputAt != Long.MIN_VALUE && now >= this.inputAt
            && now - this.inputAt <= INPUT_MAX_AGE_TICKS ? this.input : WindFlightInput.NEUTRAL;
    }
}
