/*
 * Follows a position given once per entity tick and yields an interpolatable frame for an object
 * orbiting it with a springy lag. Each new tick is split into six substeps of 1/120 s, which
 * together make one 20 Hz tick. step smooths an anchor toward the path, filters the anchor's
 * velocity, and drives a damped spring lag from changes in that velocity. frame places the object
 * on a unit-radius horizontal circle around the player position with a tilted spin, adds the lag,
 * and leans the rotation by lagVelocity. sample returns null until tick has run once, then blends
 * the previous and current frames.
 */
package com.renvivel.goeticlegacy.client.visual.nightcube;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NightCubeOrbitMotion {
	private static final double DT = 1.0 / 120.0;
	private Vec3 player, anchor, filtered = Vec3.ZERO, lag = Vec3.ZERO, lagVelocity = Vec3.ZERO;
	private int lastTick;
	private double time;
	private Frame previous, current;

	public void tick(final Vec3 position, final int entityTick) {
		if (!finite(position)) return;
		if (player == null) {
			anchor = player = position;
			lastTick = entityTick;
			time = entityTick / 20.0;
			previous = current = frame();
			return;
		}
		// Repeat calls for the same tick are ignored, so the spring never advances twice.
		if (entityTick == lastTick) return;
		final Vec3 start = player;
		previous = current;
		// A skipped tick or a jump of more than 8 blocks snaps to the new position and clears the
		// filters. previous is set equal to current so the snap is not interpolated.
		if (entityTick != lastTick + 1 || position.distanceToSqr(start) > 64.0) {
			filtered = lagVelocity = Vec3.ZERO;
			anchor = player = position;
			time = entityTick / 20.0;
			current = frame();
			previous = current;
		} else {
			for (int substep = 1; substep <= 6; substep++) step(start.lerp(position, substep / 6.0));
			// Resets time to the tick clock so rounding in the six DT increments cannot drift.
			time = entityTick / 20.0;
			current = frame();
		}
		lastTick = entityTick;
	}

	private void step(final Vec3 target) {
		time += DT;
		final double speed = target.distanceTo(player) / DT;
		player = target;
		final Vec3 previousAnchor = anchor, previousFiltered = filtered;
		// The follow rate grows with speed in blocks per second, so a faster target is tracked
		// more tightly.
		anchor = anchor.lerp(target, 1.0 - Math.exp(-DT * (10.0 + 30.0 * speed)));
		// Anchor displacement × 120 gives its velocity per second, which is then low-pass
		// filtered.
		filtered = filtered.lerp(anchor.subtract(previousAnchor).scale(120.0), 1.0 - Math.exp(-8.0 * DT));
		// A change in filtered velocity kicks the lag the opposite way. A spring with stiffness 5
		// and damping 3.6 then pulls the lag back to zero, capped at 0.32 blocks.
		lagVelocity = limit(lagVelocity.subtract(filtered.subtract(previousFiltered).scale(0.32)), 1.3);
		lagVelocity = lagVelocity.add(lag.scale(-5.0).subtract(lagVelocity.scale(3.6)).scale(DT));
		lag = limit(lag.add(lagVelocity.scale(DT)), 0.32);
	}

	private Frame frame() {
		final double orbit = time * 0.8;
		final double rotation = time * 1.4;
		Quaternionf tilt = new Quaternionf().rotationYXZ((float) -rotation, -0.2617994F, 0.0F);
		final Vector3f center = tilt.transform(new Vector3f(0.0F, 0.2109375F, 0.0F));
		final Vec3 position = player.add(Math.cos(orbit), 0.001, Math.sin(orbit)).add(center.x, center.y, center.z).add(lag);
		// The lean is at most 0.08 radians on each axis.
		tilt.rotateXYZ((float) clamp(-lagVelocity.z * 0.14, -0.08, 0.08), 0.0F, (float) clamp(lagVelocity.x * 0.14, -0.08, 0.08));
		return new Frame(position, tilt);
	}

	public record Frame(Vec3 position, Quaternionf rotation) {
		/**
		 * Copying on construction and in the accessor stops callers from changing the stored
		 * rotation through a shared reference. This also lets sample call the mutating slerp on
		 * previous.rotation().
		 */
		public Frame { rotation = new Quaternionf(rotation); }
		@Override public Quaternionf rotation() { return new Quaternionf(rotation); }
	}

	public Frame sample(final float partialTick) {
		if (current == null) return null;
		final float fraction = (float) clamp(partialTick, 0.0, 1.0);
		return new Frame(previous.position.lerp(current.position, fraction), previous.rotation().slerp(current.rotation, fraction));
	}

	public Vec3 lag() { return lag; }
	public Vec3 lagVelocity() { return lagVelocity; }

	private static double clamp(final double value, final double min, final double max) { return Math.max(min, Math.min(max, value)); }
	private static Vec3 limit(final Vec3 value, final double max) { return value.lengthSqr() > max * max ? value.normalize().scale(max) : value; }
	private static boolean finite(final Vec3 value) { return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z); }
}
