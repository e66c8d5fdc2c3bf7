/*
 * Static timing and placement formulas for the starfall attack. It covers tick offsets for barrage
 * meteors, finale strikes and rain warnings, and finale landing positions with their safety test.
 * It also gives a side-shifted ritual origin, damage taken as a fraction of max health, and a pool
 * containment test.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import net.minecraft.world.phys.Vec3;

/**
 * Scheduling and impact-placement rules for the sky timeline. Times are in
 * server ticks.
 */
public final class StarfallRules {

	/** Barrage rounds. */
	public static final int ROUNDS = 4;
	public static final int PER_ROUND = 3;
	public static final int FIRST_IMPACT = 296;
	/** Impacts at {296,326,356}, {696,726,756}, {1096,1126,1156}, {1496,1526,1556}. */
	public static final int ROUND_INTERVAL = 400;
	public static final int METEOR_INTERVAL = 30;
	public static final int WARNING = 60;
	public static final int SKY_TICKS = 1640;
	public static final int POOL_TICKS = 2400;
	public static final int CAST_TICKS = 70;
	public static final int FINALE_TICKS = 1500;
	public static final int FINALE_ROUNDS = 6;
	public static final int FINALE_PER_ROUND = 8;
	public static final int FINALE_TRACKED_MAIN = 10;
	public static final int FINALE_TRACKED_SMALL_PER_BATCH = 2;
	public static final int FINALE_SMALL_BATCHES = 13;
	public static final int FINALE_SMALL_PER_BATCH = 8;
	public static final double FINALE_MAIN_RANGE = 56;
	public static final double FINALE_RAIN_RANGE = 72;
	public static final int COOLDOWN = 2400;
	public static final int SMALL_RAIN_BATCHES = 12;
	public static final int SMALL_RAIN_PER_BATCH = 3;
	public static final int SMALL_RAIN_STAGGER = 10;
	public static final double RITUAL_SIDE_OFFSET = 4;
	public static final double CORE_RADIUS = 3;
	public static final double BLAST_RADIUS = 12;
	public static final double POOL_RADIUS = 8;

	private StarfallRules() {}

	public static int impact(int round, int meteor) {
		return FIRST_IMPACT + round * ROUND_INTERVAL + meteor * METEOR_INTERVAL;
	}

	public static int finaleImpact(int round, int meteor) {
		// Example: round 1, meteor 2 gives 240 + 200 + 60 = 500.
		return 240 + round * 200 + meteor * METEOR_INTERVAL;
	}

	public static int finaleTrackedImpact(int round) {
		return 350 + round * 120;
	}

	public static int finaleTrackedWarning(int round) {
		// Example: round 0 warns at 350 - 60 = 290.
		return finaleTrackedImpact(round) - WARNING;
	}

	public static boolean finaleReassignedSlot(int index) {
		return index == 9 || index == 13 || index == 33 || index == 37;
	}

	/**
	 * Spreads landings over eight angular sectors per batch; rain alternates
	 * between an inner and an outer ring by sector.
	 */
	public static net.minecraft.world.phys.Vec3 finaleLanding(net.minecraft.world.phys.Vec3 center,
			int index, boolean rain, double angleSample, double radiusSample) {
		// Eight landings per batch, so index 13 is batch 1, sector 5.
		int batch = index / 8;
		int sector = index % 8;
		// A sample from 0 to 1 keeps the angle within the middle 70 percent of the sector's
		// quarter-pi span. Each batch rotates the whole pattern by 0.37 radians.
		double angle = ((sector + .15d + angleSample * .7d) * Math.PI / 4) + batch * .37d;
		double max = rain ? FINALE_RAIN_RANGE : FINALE_MAIN_RANGE;
		double min = rain ? 18 : 4;
		if (rain) {
			// Even rain sectors use radii 18 to 44 and odd ones 42 to 72, so the two rings overlap
			// between 42 and 44. Non-rain landings use 4 to 56.
			min = sector % 2 == 0 ? 18 : 42;
			max = sector % 2 == 0 ? 44 : 72;
		}
		// Interpolating squared radii spreads a uniform sample evenly over the ring's area. For
		// example, 0.5 between 18 and 44 gives sqrt(324 + 806), about 33.6.
		double radius = Math.sqrt(min * min + radiusSample * (max * max - min * min));
		return center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
	}

	public static int finaleSmallWarning(int batch) {
		return 180 + batch * 100;
	}

	/**
	 * A landing is safe when it is at least 14 blocks from the origin and not
	 * within 12 blocks of the forward line along {@code yaw}.
	 */
	public static boolean finaleSafeLanding(net.minecraft.world.phys.Vec3 origin,
			net.minecraft.world.phys.Vec3 landing, float yaw) {
		Vec3 delta = new Vec3(landing.f_82479_ - origin.f_82479_, 0, landing.f_82481_ - origin.f_82481_);
		Vec3 corridor = Vec3.m_82498_(0, yaw);
		double along = delta.m_82526_(corridor);
		// Landings closer than 14 are unsafe. Beyond that, a landing is rejected only when it lies
		// ahead (along > 0) and the cross product with corridor is under 12. So a point 20
		// straight ahead fails, while 20 straight behind passes.
		return delta.m_82556_() >= 14 * 14
				&& (!(along > 0) || !(Math.abs(delta.f_82479_ * corridor.f_82481_ - delta.f_82481_ * corridor.f_82479_) < 12));
	}

	/** Fixed horizontal offsets for the meteors of a round. */
	public static Vec3 offset(int meteor) {
		// meteor must be 0 to 2, matching PER_ROUND, because OFFSETS has three entries. Any other
		// value throws.
		return OFFSETS[meteor];
	}

	private static final Vec3[] OFFSETS = {
			new Vec3(-3, 0, -2), new Vec3(3, 0, 0), new Vec3(0, 0, 4)
	};

	public static int smallRainWarning(int batch) {
		return 456 + batch * 100;
	}

	public static Vec3 ritualOrigin(Vec3 position, float yaw) {
		return position.m_82549_(Vec3.m_82498_(0, yaw + 90).m_82490_(RITUAL_SIDE_OFFSET));
	}

	public static float damage(float maxHealth, double fraction) {
		// Non-finite or non-positive max health deals 0. Otherwise, for example, 200 with fraction
		// 0.25 gives 50.
		return Float.isFinite(maxHealth) && maxHealth > 0 ? (float) (maxHealth * fraction) : 0;
	}

	/** XZ radius plus a small vertical allowance. */
	public static boolean inPool(Vec3 center, Vec3 feet) {
		double dx = feet.f_82479_ - center.f_82479_;
		double dz = feet.f_82481_ - center.f_82481_;
		// Limits are inclusive: squared distance up to 64, and feet from 0.4 below to 1.5 above
		// center.
		return dx * dx + dz * dz <= POOL_RADIUS * POOL_RADIUS
				&& feet.f_82480_ >= center.f_82480_ - 0.4 && feet.f_82480_ <= center.f_82480_ + 1.5;
	}
}
