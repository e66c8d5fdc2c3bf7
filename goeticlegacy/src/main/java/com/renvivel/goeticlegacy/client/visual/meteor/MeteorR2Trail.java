/*
 * Keeps a short, newest-first history of a moving head's positions and turns it into a polyline
 * trail limited in age and length. add records at most one sample per tick, and sample walks from
 * a given head back through older samples, subdividing each segment and cutting at LIFE ticks or
 * LENGTH blocks of arc. After freeze, the trail is rebuilt from the frozen contact point. When a
 * velocity was given, the trail then slides along that direction over time through terminalOffset.
 * pointAt and tangentAt interpolate position and direction at a tick inside the stored history.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class MeteorR2Trail {
	public static final double LIFE = 32.0;
	public static final double LENGTH = 9.0;
	public record Point(Vec3 position, double tick, double arc) {}

	/**
	 * Newest sample is at index 0; add keeps at most 64 entries and one entry per tick.
	 */
	private final List<Point> samples = new ArrayList<>();
	private boolean frozen;
	private double frozenTick;
	private double frozenSpeed;
	private Vec3 frozenContact = Vec3.ZERO;
	private Vec3 frozenDirection = Vec3.ZERO;

	/**
	 * With no velocity the speed is recorded as zero, so terminalOffset stays zero and the frozen
	 * trail does not move. Samples at or after the freeze tick are replaced by the contact point.
	 */
	public void freeze(final Vec3 contact, final double tick) {
		freeze(contact, tick, 0.0);
		samples.removeIf(point -> point.tick >= tick);
		add(contact, tick);
	}

	public void freeze(final Vec3 contact, final double tick, final Vec3 velocity) {
		// Drops samples lying ahead of the contact along the velocity (positive dot product), so
		// the trail cannot extend past the impact point.
		samples.removeIf(point -> point.position.subtract(contact).dot(velocity) > 0.0);
		// Must run before frozenDirection is set, because the private freeze resets the direction
		// to zero.
		freeze(contact, tick, velocity.length());
		frozenDirection = velocity.lengthSqr() > 1.0E-8 ? velocity.normalize() : Vec3.ZERO;
		samples.removeIf(point -> point.tick >= tick);
		add(contact, tick);
	}

	private void freeze(final Vec3 contact, final double tick, final double speed) {
		frozen = true; frozenContact = contact; frozenTick = tick; frozenSpeed = speed; frozenDirection = Vec3.ZERO;
	}

	public void add(final Vec3 position, final double tick) {
		// A jump of more than 16 blocks from the newest sample, or a tick older than it, starts a
		// fresh history.
		if (!samples.isEmpty() && (samples.get(0).position.distanceToSqr(position) > 256.0 || tick < samples.get(0).tick)) samples.clear();
		// A second sample in the same tick replaces the first instead of stacking.
		if (!samples.isEmpty() && tick == samples.get(0).tick) samples.remove(0);
		samples.add(0, new Point(position, tick, 0.0));
		if (samples.size() > 64) samples.remove(samples.size() - 1);
	}

	public List<Point> sample(final Vec3 head, final double headTick, final double now) {
		// The frozen path is used only when the head tick matches the freeze tick; any other head
		// tick falls back to the live history.
		if (frozen && Math.abs(headTick - frozenTick) < 1.0E-6) return sampleFrozen(head, headTick, now);
		return sampleHistory(head, headTick, now);
	}

	public Point pointAt(final double tick) {
		return pointAt(tick, null);
	}

	/**
	 * Walks from the anchor (or the newest sample) toward older samples, summing segment lengths
	 * into arc, and interpolates linearly inside the segment that brackets tick. Example: newer at
	 * tick 10 at x=0 and older at tick 8 at x=2 give fraction 0.5 for tick 9, so x=1 and arc 1.
	 * Returns null for an empty history or a tick outside it.
	 */
	public Point pointAt(final double tick, final Point anchor) {
		if (samples.isEmpty()) return null;
		Point newer = anchor != null ? anchor : samples.get(0);
		double arc = anchor != null ? anchor.arc() : 0.0;
		// With an anchor, the first stored sample is the first older point; otherwise sample 0 is
		// the start, so the loop begins at 1.
		for (int index = anchor != null ? 0 : 1; index < samples.size(); index++) {
			final Point older = samples.get(index);
			// Samples not strictly older are skipped, so equal ticks never give a zero time span.
			if (older.tick() >= newer.tick()) continue;
			final double segment = newer.position().distanceTo(older.position());
			if (tick <= newer.tick() && tick >= older.tick()) {
				final double fraction = (newer.tick() - tick) / Math.max(1.0E-6, newer.tick() - older.tick());
				return new Point(newer.position().lerp(older.position(), fraction), tick, arc + segment * fraction);
			}
			arc += segment;
			newer = older;
		}
		return null;
	}

	public Vec3 tangentAt(final double tick) {
		return tangentAt(tick, null);
	}

	public Vec3 tangentAt(final double tick, final Point anchor) {
		// Direction runs from the point half a tick earlier to the point at tick. If either is
		// missing or they coincide, the newest segment is used instead, and null means no usable
		// direction.
		final Point point = pointAt(tick, anchor), older = pointAt(tick - 0.5, anchor);
		if (point != null && older != null && point.position().distanceToSqr(older.position()) > 1.0E-8)
			return point.position().subtract(older.position()).normalize();
		if (samples.size() > 1) {
			final Vec3 velocity = samples.get(0).position().subtract(samples.get(1).position());
			if (velocity.lengthSqr() > 1.0E-8) return velocity.normalize();
		}
		return null;
	}

	public Vec3 terminalOffset(final double now) {
		// Elapsed time is capped at LIFE. Example: speed 0.5 and now 40 ticks after the freeze
		// give 0.5 × 32 = 16 blocks along frozenDirection.
		if (!frozen || now <= frozenTick || frozenSpeed <= 1.0E-8) return Vec3.ZERO;
		final double elapsed = Math.min(LIFE, Math.max(0.0, now - frozenTick));
		return frozenDirection.scale(frozenSpeed * elapsed);
	}

	private List<Point> sampleFrozen(final Vec3 head, final double headTick, final double now) {
		if (now - headTick >= LIFE) return List.of();
		// Passing the freeze tick as now applies the age cut as it stood at impact, so the trail
		// does not shorten afterwards.
		final List<Point> trail = sampleHistory(frozenContact, frozenTick, frozenTick);
		if (trail.size() < 2 || now <= frozenTick || frozenSpeed <= 1.0E-8) return trail;
		final Vec3 extension = terminalOffset(now);
		final List<Point> extended = new ArrayList<>();
		for (final Point point : trail) {
			extended.add(new Point(point.position().add(extension), point.tick(), point.arc()));
			if (extended.size() >= 193) break;
		}
		return extended;
	}

	private List<Point> sampleHistory(final Vec3 head, final double headTick, final double now) {
		final List<Point> result = new ArrayList<>();
		if (now - headTick >= LIFE) return result;
		result.add(new Point(head, headTick, 0.0));
		// If the head is more than 16 blocks from the newest sample, only the head point is
		// returned.
		if (!samples.isEmpty() && samples.get(0).position.distanceToSqr(head) > 256.0) return result;
		double arc = 0.0;
		for (final Point later : samples) {
			final Point earlier = result.get(result.size() - 1);
			if (later.tick >= earlier.tick) continue;
			final double segment = earlier.position.distanceTo(later.position);
			// timeLimit is the fraction of this segment still younger than LIFE ticks, and
			// lengthLimit is the fraction that fits in the remaining LENGTH. Example: arc 8 and a
			// 2-block segment give lengthLimit 0.5.
			final double timeLimit = later.tick < now - LIFE ? (earlier.tick - (now - LIFE)) / (earlier.tick - later.tick) : 1.0;
			final double lengthLimit = segment > 1.0E-8 ? Math.min(1.0, (LENGTH - arc) / segment) : 1.0;
			final double fraction = Math.max(0.0, Math.min(timeLimit, lengthLimit));
			if (fraction <= 0.0) break;
			// Subdivides about every 0.12 blocks or third of a tick, whichever gives more points,
			// using 1 to 12 steps. Example: a 0.6-block, 1-tick segment gives max(5, 3) = 5 steps.
			final int steps = Math.max(1, Math.min(12, (int) Math.ceil(Math.max(segment / 0.12, (earlier.tick - later.tick) * 3.0) * fraction)));
			for (int step = 1; step <= steps && result.size() < 193; step++) {
				final double partial = fraction * step / steps;
				result.add(new Point(earlier.position.lerp(later.position, partial), earlier.tick + (later.tick - earlier.tick) * partial, arc + segment * partial));
			}
			arc += segment * fraction;
			// A cut segment means the age or length limit was reached, so no older sample can
			// contribute.
			if (fraction < 1.0 || arc >= LENGTH) break;
			if (result.size() >= 193) break;
		}
		return result;
	}
}
