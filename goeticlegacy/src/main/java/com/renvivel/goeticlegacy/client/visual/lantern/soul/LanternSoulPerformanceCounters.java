/*
 * Counts lantern soul rendering work for probes. ENABLED needs one of two probe ids and the
 * performance flag, and callers check it before counting, as the ghost renderer does for drawn
 * bands. Some counters are plain static longs, others atomic or volatile. snapshot reads the
 * current totals, and Snapshot.since gives the per-field difference from an earlier snapshot.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import java.util.concurrent.atomic.AtomicLong;

public final class LanternSoulPerformanceCounters {
	static final boolean ENABLED = ("lantern-soul-vfx-client".equals(System.getProperty("goetic.probe.id"))
			|| "lantern-soul-vfx-client-oculus".equals(System.getProperty("goetic.probe.id")))
			&& Boolean.getBoolean("goetic.probe.lantern.performance");

	static long candidates, admitted, verticesCopied, meshesBuilt, snapshotsWritten;
	static final AtomicLong contoursBuilt = new AtomicLong();
	static long bandsDrawn;
	static long preparedBandsDrawn;
	static long lastSynchronousContourNanos;
	static final AtomicLong preparedContours = new AtomicLong();
	static volatile long lastPrepareNanos;

	private LanternSoulPerformanceCounters() { }

	public static Snapshot snapshot() {
		return new Snapshot(candidates, admitted, verticesCopied, meshesBuilt, snapshotsWritten,
				contoursBuilt.get(), bandsDrawn, preparedContours.get());
	}

	public static long preparedBandsDrawn() { return preparedBandsDrawn; }

	public static long lastSynchronousContourNanos() { return lastSynchronousContourNanos; }

	public static long lastPrepareNanos() { return lastPrepareNanos; }

	public record Snapshot(long candidates, long admitted, long verticesCopied, long meshesBuilt,
			long snapshotsWritten, long contoursBuilt, long bandsDrawn, long preparedContours) {
		/**
		 * Subtracts field by field, so snapshot().since(before) gives the work done between the
		 * two reads.
		 */
		public Snapshot since(Snapshot earlier) {
			return new Snapshot(candidates - earlier.candidates, admitted - earlier.admitted,
					verticesCopied - earlier.verticesCopied, meshesBuilt - earlier.meshesBuilt,
					snapshotsWritten - earlier.snapshotsWritten,
					contoursBuilt - earlier.contoursBuilt,
					bandsDrawn - earlier.bandsDrawn,
					preparedContours - earlier.preparedContours);
		}
	}
}
