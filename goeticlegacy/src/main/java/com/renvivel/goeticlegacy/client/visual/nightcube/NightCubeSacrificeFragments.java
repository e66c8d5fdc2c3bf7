/*
 * Simulates, deterministically from a seed, 272 fragments of three kinds drawn from a pedestal
 * into the hovering cube. Before its release tick each fragment rides a rotating cluster that
 * spirals from the source toward the center. After release it is moved by VortexFlowField one tick
 * at a time until its path crosses the cube body. advance steps whole ticks on demand from 32 up
 * to FLOW_END. simulated is the only clock, and it only moves forward, so ticks are never
 * replayed. Each fragment keeps previous and position for interpolation between ticks.
 */
package com.renvivel.goeticlegacy.client.visual.nightcube;

import com.renvivel.goeticlegacy.client.visual.shared.VortexFlowField;

import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class NightCubeSacrificeFragments {
	static final int FLOW_END = 164;
	static final int VOXELS = 32;
	static final int TRIANGLES = 80;
	static final int MOTES = 160;
	static final int COUNT = VOXELS + TRIANGLES + MOTES;

	static final class Fragment {
		final int kind, release, stream;
		/**
		 * A swallowed fragment is skipped by step and keeps its last position.
		 */
		final float size, phase; final Vec3 offset; Vec3 previous = Vec3.ZERO, position = Vec3.ZERO, velocity = Vec3.ZERO; boolean swallowed;
		Fragment(final int kind, final int release, final int stream, final float size, final float phase, final Vec3 offset) { this.kind = kind; this.release = release; this.stream = stream; this.size = size; this.phase = phase; this.offset = offset; }
		Vec3 interpolate(final float partialTick) { return this.previous.lerp(this.position, partialTick); }
	}

	final Fragment[] fragments = new Fragment[COUNT];
	/**
	 * simulated is the last tick already stepped; starting at 31 makes tick 32 the first.
	 */
	final Vec3 center, source; private final long seed; private final float initialYaw; private int simulated = 31;

	NightCubeSacrificeFragments(final BlockPos altar, final BlockPos pedestal, final long seed, final float initialYaw) {
		this.center = new Vec3(altar.getX() + 0.5, altar.getY() + NightCubeSacrificeAnimation.HOVER_CENTER_Y, altar.getZ() + 0.5);
		this.source = pedestal.getCenter().add(0.0, 0.6, 0.0);
		this.seed = seed; this.initialYaw = initialYaw;
		final SplittableRandom random = new SplittableRandom(seed);
		for (int slot = 0; slot < COUNT; slot++) {
			final int kind = slot < VOXELS ? 0 : slot < VOXELS + TRIANGLES ? 1 : 2;
			final int index = kind == 0 ? slot : kind == 1 ? slot - VOXELS : slot - VOXELS - TRIANGLES;
			final int limit = kind == 0 ? VOXELS : kind == 1 ? TRIANGLES : MOTES;
			// Releases are spread over ticks 32–103 by index, with random jitter inside each slot.
			// Example: triangle index 10 of 80 with jitter 0.5 gives 32 + (int) 9.45 = 41.
			int release = 32 + (int) ((index + random.nextDouble()) * 72.0 / limit);
			// The last quarter of triangles and motes are held back until ticks 130–147.
			if (kind != 0 && index >= limit * 3 / 4) release = 130 + (int) (random.nextDouble() * 18.0);
			final float size = (float) (kind == 0 ? 0.055 + random.nextDouble() * 0.045 : kind == 1 ? 0.025 + random.nextDouble() * 0.045 : 0.008 + random.nextDouble() * 0.01);
			// Voxels sit on a fixed 4×4×2 grid (x from index % 4, z from index / 4 % 4, y from
			// index / 16); the other kinds get random offsets.
			final Vec3 offset = kind == 0 ? new Vec3((index % 4 - 1.5) * 0.075, (index / 16 - 0.5) * 0.1, (index / 4 % 4 - 1.5) * 0.075) : new Vec3(random.nextDouble(-0.14, 0.14), random.nextDouble(-0.13, 0.13), random.nextDouble(-0.14, 0.14));
			this.fragments[slot] = new Fragment(kind, release, index % 3, size, (float) random.nextDouble(), offset);
		}
	}

	Vec3 orbit(final float age) {
		// Between ticks 16 and 148 the spiral radius shrinks from the source's horizontal distance
		// to 0.48 while the angle speeds up. The angle starts from the source's bearing around the
		// center.
		final float fraction = NightCubeSacrificeAnimation.progress(age, NightCubeSacrificeAnimation.RISE_END, NightCubeSacrificeAnimation.ABSORB_END);
		final double phase = Math.atan2(source.z - center.z, source.x - center.x);
		final double radius = NightCubeSacrificeAnimation.lerp(fraction, (float) source.subtract(center).horizontalDistance(), 0.48F);
		final double angle = phase + fraction * 3.6 + fraction * fraction * 20.0F;
		final Vec3 spiral = center.add(Math.cos(angle) * radius, 0.14 * Math.sin(angle * 0.8), Math.sin(angle) * radius);
		// Blends from the source point into the spiral over ticks 16–30, so before 16 the cluster
		// sits at the source.
		return source.lerp(spiral, NightCubeSacrificeAnimation.smooth(NightCubeSacrificeAnimation.progress(age, NightCubeSacrificeAnimation.RISE_END, 30.0F)));
	}

	/**
	 * Offsets turn about Y at 7 degrees per tick from initialYaw.
	 */
	Vec3 cluster(final Fragment fragment, final float age) { return orbit(age).add(fragment.offset.yRot((this.initialYaw + age * 7.0F) * 0.017453292F)); }

	/**
	 * Steps each integer tick from simulated + 1 through min(FLOW_END, floor(age)); a smaller or
	 * equal age does nothing.
	 */
	void advance(final float age) { for (final int through = Math.min(FLOW_END, (int) age); this.simulated < through;) step(++this.simulated); }

	private void step(final int age) {
		for (final Fragment fragment : this.fragments) {
			if (fragment.swallowed) continue;
			// Before release the velocity is the cluster's per-tick motion, so the hand-off to the
			// flow field keeps its speed.
			if (age <= fragment.release) { fragment.previous = cluster(fragment, age - 1); fragment.position = cluster(fragment, age); fragment.velocity = fragment.position.subtract(fragment.previous); continue; }
			fragment.previous = fragment.position;
			final int flight = age - fragment.release;
			final boolean shaft = flight >= 36 + fragment.stream * 6;
			final Vec3 first = field(fragment, fragment.position, age, shaft);
			// Midpoint evaluation: the field is sampled again half a step ahead.
			final Vec3 second = field(fragment, fragment.position.add(first.scale(0.5)), age + 0.5, shaft);
			// The weight is flight / 8 clamped to 0.18–0.68, so it is 0.18 for the first tick and
			// reaches 0.68 from flight 6 on.
			final double absorb = Mth.clamp(flight / 8.0, 0.18, 0.68);
			fragment.velocity = fragment.velocity.scale(1.0 - absorb).add(second.scale(absorb));
			final int remaining = FLOW_END - age;
			// In the last 8 ticks before FLOW_END, the velocity is steered toward the step that
			// reaches the center in the remaining ticks. Example: remaining 4 gives a target of
			// (center − position) / 4, blended in at weight 0.5.
			if (remaining < 8) { final Vec3 rescue = this.center.subtract(fragment.position).scale(1.0 / Math.max(1, remaining)); fragment.velocity = fragment.velocity.lerp(rescue, (8 - remaining) / 8.0); }
			fragment.position = fragment.position.add(fragment.velocity);
			// The body turns 3 degrees per tick, stops turning at tick 148, and is sized by the
			// pose scale.
			if (hitsBody(fragment.previous, fragment.position, this.center, (this.initialYaw + Math.min(age, 148.0F) * 3.0F) * 0.017453292F, NightCubeSacrificeAnimation.pose(age).scale())) fragment.swallowed = true;
		}
	}

	private Vec3 field(final Fragment fragment, final Vec3 position, final double age, final boolean shaft) {
		final double scale = 0.22;
		// The field is evaluated in coordinates scaled by 1/0.22 around the center, and its output
		// is scaled back by 0.22 × 1.7.
		final Vec3 local = position.subtract(this.center).scale(1.0 / scale);
		final double highLatitude = Math.sin(fragment.stream * 2.094 + fragment.phase) * 0.16 / scale;
		// Ramps from 0 to 0.35 over ticks 100–148.
		final double pullBack = NightCubeSacrificeAnimation.progress((float) age, 100.0F, 148.0F) * 0.35;
		return VortexFlowField.velocity(Vec3.ZERO, Vec3.ZERO, 6.0, highLatitude, this.seed, local, age, shaft, pullBack, false).scale(scale * 1.7);
	}

	static boolean hitsBody(final Vec3 previous, final Vec3 current, final Vec3 center, final float rotationRadians) { return hitsBody(previous, current, center, rotationRadians, 1.0F); }

	private static boolean hitsBody(final Vec3 previous, final Vec3 current, final Vec3 center, final float rotationRadians, final float bodyScale) {
		// Segment-versus-box slab test in the body's own frame, found by undoing its yaw; the
		// half-side is 0.175 at scale 1.
		final Vec3 start = previous.subtract(center).yRot(-rotationRadians), end = current.subtract(center).yRot(-rotationRadians);
		// enter and leave bound, as fractions 0..1, the part of the segment inside every slab
		// checked so far.
		double enter = 0.0, leave = 1.0;
		final double bound = NightCubeSacrificeAnimation.NORMAL_SIDE / 2.0 * bodyScale;
		for (int axis = 0; axis < 3; axis++) {
			final double inside = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
			final double outside = axis == 0 ? end.x : axis == 1 ? end.y : end.z;
			final double path = outside - inside;
			// A segment parallel to an axis can hit only if it already lies within that slab.
			if (Math.abs(path) < 1.0E-8) { if (Math.abs(inside) > bound) return false; continue; }
			double first = (-bound - inside) / path; double second = (bound - inside) / path;
			if (first > second) { final double swap = first; first = second; second = swap; }
			enter = Math.max(enter, first); leave = Math.min(leave, second); if (enter > leave) return false;
		}
		return true;
	}

}
