package com.renvivel.goeticlegacy.common.entity.axis;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side position smoothing shared by the gravity core and gravity sphere.
 */
final class AxisGravityInterpolation {
	private Vec3 target;
	private int remaining;

	// Returns true when the jump is too far to interpolate and the caller should snap instead.
	boolean receive(final Vec3 current, final Vec3 destination, final int interpolationSteps) {
		this.target = destination;
		// Steps are clamped to 1–3, so a move finishes in at most three ticks.
		this.remaining = Math.max(1, Math.min(3, interpolationSteps));
		// The limit is a squared distance: 64 means jumps over 8 blocks snap.
		if (current.m_82557_(destination) > 64.0D) {
			this.remaining = 0;
			return true;
		}
		return false;
	}

	Vec3 advance(final Vec3 current) {
		if (this.remaining == 0) return current;
		// Moving 1/remaining of the gap each tick is linear. With 3 steps: one third, then half of
		// what is left, then the rest.
		Vec3 next = current.m_165921_(this.target, 1.0D / this.remaining);
		this.remaining--;
		return next;
	}
}
