/*
 * Rebuilds the whole shard field from scratch on each call, drawing from a Random seeded by the
 * seed. Equal seconds and seed therefore give the same shards, as long as Ground answers the same.
 * Shards 0–63 start at the terrain and spiral inward and upward; shards 64–95 hang in the air.
 * Each shard appears for one cycle after its launch time and is skipped outside it. A terrain
 * shard whose source height is not finite is dropped.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShardMotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Derives the Starfall's terrain-sourced and airborne shard fields from its
 * timeline. Shards exist only between 2.2 and 8.9 seconds.
 */
final class StarfallShardMotion {
	/** Terrain height lookup for launch positions and the floor under a shard. */
	interface Ground {
		/**
		 * A non-finite result drops a terrain shard when it comes from the source point, or skips
		 * the floor clamp when it comes from the travelled point.
		 */
		double height(double x, double z);
	}

	private StarfallShardMotion() {
	}

	static List<SageTowerShardMotion.Piece> pieces(double seconds, long seed, Ground ground) {
		if (seconds <= 2.2 || seconds >= 8.9)
			return List.of();
		ArrayList<SageTowerShardMotion.Piece> pieces = new ArrayList<>();
		Random random = new Random(seed ^ 0x5354415246414c4cL);
		// All seven draws happen before any continue, so a shard's values never depend on which
		// earlier shards were skipped.
		for (int i = 0; i < 96; i++) {
			double angle0 = random.nextDouble() * Math.PI * 2.0;
			double radius0 = random.nextDouble();
			double age0 = random.nextDouble();
			double period = random.nextDouble();
			double height0 = random.nextDouble();
			double mass = random.nextDouble();
			double spin = random.nextDouble();
			boolean terrain = i < 64;
			// Every third shard (i = 0, 3, 6, …) is not launched and only rises to a target of
			// 1–3.
			boolean launched = i % 3 != 0;
			// For example, a terrain shard with age0 0.5 and period 0 launches at 3.7 with a cycle
			// of 2.8, so at 5.1 seconds unit is 0.5.
			double launchAt = (terrain ? 2.2 : 3.2) + age0 * (terrain ? 3.0 : 2.5);
			double cycle = (terrain ? 2.8 : 2.5) + period * 0.65;
			double unit = (seconds - launchAt) / cycle;
			if (unit <= 0.0 || unit >= 1.0)
				continue;
			double radialAge = smooth(0.12, 1.0, unit);
			radialAge = Math.pow(radialAge, 1.35);
			double baseRadius = terrain ? 14.0 + radius0 * 15.0 : 10.0 + radius0 * 8.0;
			// Radius moves inward from baseRadius toward 2.8 as radialAge goes from 0 to 1.
			double radius = baseRadius + (2.8 - baseRadius) * radialAge;
			double angle = angle0 + (terrain ? 0.8 + height0 * 2.0 : 2.4 + height0 * 2.4)
					* smooth(0.08, 1.0, unit);
			double sheet = 0.45 * smooth(0.0, 0.18, unit);
			double x = Math.cos(angle) * radius;
			double z = Math.sin(angle) * radius;
			double y;
			if (terrain) {
				double sourceX = Math.cos(angle0) * baseRadius;
				double sourceZ = Math.sin(angle0) * baseRadius;
				double surface = ground.height(sourceX, sourceZ);
				if (!Double.isFinite(surface))
					continue;
				double launchY = surface + 0.16 + sheet;
				double target = launched ? 8.0 + height0 * 27.0 : 1.0 + height0 * 2.0;
				double rise = Math.pow(smooth(0.18, 1.0, unit), launched ? 1.5 : 1.0);
				// At rise 1, y is target + 0.16 + sheet, so target works as an absolute height in
				// the same frame as the ground.
				y = launchY + (target - surface) * rise;
				// Keep the shard above the terrain it currently passes over.
				double travelledSurface = ground.height(x, z);
				if (Double.isFinite(travelledSurface))
					y = Math.max(y, travelledSurface + 0.16 + sheet);
			} else {
				// Airborne height is a base of 9–48 plus a climb of 4–12, plus a wobble of at most
				// 0.65 that is zero at unit 0 and 1.
				double grounded = 9.0 + height0 * 39.0;
				y = grounded + (4.0 + radius0 * 8.0) * smooth(0.0, 1.0, unit)
						+ Math.sin(unit * Math.PI * 2.0 + mass * 6.28) * 0.65 * Math.sin(Math.PI * unit);
			}
			// Every ninth shard is 1.7, and the others are 0.8–1.4. Size fades in over the first
			// 12% of the cycle and out over the last 18%.
			double shard = (i % 9 == 0 ? 1.7 : 0.8 + mass * 0.6)
					* smooth(0.0, 0.12, unit) * (1.0 - smooth(0.82, 1.0, unit));
			pieces.add(new SageTowerShardMotion.Piece(new Vec3(x, y, z), shard,
					angle0 + seconds * (0.28 + height0 * 0.28),
					Math.sin(seconds * 0.9 + mass * 6.28) * 0.7,
					spin * 6.28 + seconds * (0.5 + radius0 * 0.5), (float) mass));
		}
		return pieces;
	}

	private static double smooth(double a, double b, double x) {
		double t = Math.max(0.0, Math.min(1.0, (x - a) / (b - a)));
		return t * t * (3.0 - 2.0 * t);
	}
}
