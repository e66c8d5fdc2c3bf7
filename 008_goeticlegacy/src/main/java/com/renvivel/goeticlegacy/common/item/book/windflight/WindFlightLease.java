/*
 * Represents one wind flight as a random token plus a half-open tick window, from the start tick
 * up to the start plus the configured flight duration.
 */
package com.renvivel.goeticlegacy.common.item.book.windflight;

import com.renvivel.goeticlegacy.Config;

import java.util.UUID;

public final class WindFlightLease {
	public static final int DURATION_TICKS = 100;
	public static final int COOLDOWN_TICKS = 200;

	private final UUID token;
	private final long startedAt;
	private final long endsAt;

	public WindFlightLease(UUID token, long startedAt) {
		this.token = token;
		this.startedAt = startedAt;
		this.endsAt = startedAt + Config.read(Config.BOOKS.galeFlightDurationTicks);
	}
	public UUID token() { return this.token; }
	public boolean active(long now) { return now >= this.startedAt && now < this.endsAt; }
	/**
	 * With a configured duration of 100 and a start of 1000, this gives 40 at tick 1060 and 0 at
	 * tick 1100.
	 */
	public int remaining(long now) { return this.active(now) ? (int) (this.endsAt - now) : 0; }
}
