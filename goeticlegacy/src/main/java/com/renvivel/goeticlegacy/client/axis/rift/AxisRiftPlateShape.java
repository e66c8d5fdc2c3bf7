/*
 * Splits a unit tile into up to three plates. Three seeded sites are placed, and each site's
 * Voronoi cell is cut from the tile square by its bisectors with the other sites. It also gives a
 * per-plate height offset over time, combining the fault's opening factor, two decaying pulses, a
 * repeating aftershock and a fixed per-plate step.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Tile topology and seismic displacement. */
final class AxisRiftPlateShape {
    private AxisRiftPlateShape() {}

    /** Deterministic three-plate split of the unit tile. */
    static List<List<Vec3>> cells(final long seed) {
        // A fixed seed reproduces the same sites, and so the same cells, on every call.
        final Random random = new Random(seed);
        final List<Vec3> sites = new ArrayList<>();
        // Sites stay inside [0.12, 0.88] on both axes.
        for (int i = 0; i < 3; i++) {
            sites.add(new Vec3(0.12 + random.nextDouble() * 0.76, 0.0,
                    0.12 + random.nextDouble() * 0.76));
        }
        final List<List<Vec3>> result = new ArrayList<>();
        for (final Vec3 site : sites) {
            List<Vec3> polygon = List.of(new Vec3(0.0, 0.0, 0.0), new Vec3(1.0, 0.0, 0.0),
                    new Vec3(1.0, 0.0, 1.0), new Vec3(0.0, 0.0, 1.0));
            for (final Vec3 other : sites) {
                // Comparing by identity skips only the site itself.
                if (site == other) {
                    continue;
                }
                // A point p is nearer the site when p·(other − site) ≤ (|other|² − |site|²)/2. For
                // example, sites (0.2, 0, 0.5) and (0.8, 0, 0.5) give 0.6x ≤ 0.3, which is x ≤
                // 0.5.
                final Vec3 normal = other.m_82546_(site);
                final double limit =
                        (other.m_82556_() - site.m_82556_()) * 0.5;
                final List<Vec3> clipped = new ArrayList<>();
                if (polygon.isEmpty()) {
                    break;
                }
                Vec3 previous = polygon.get(polygon.size() - 1);
                double previousValue = previous.m_82526_(normal) - limit;
                for (final Vec3 current : polygon) {
                    final double currentValue = current.m_82526_(normal) - limit;
                    if ((previousValue <= 0.0) != (currentValue <= 0.0)) {
                        clipped.add(previous.m_165921_(current,
                                previousValue / (previousValue - currentValue)));
                    }
                    if (currentValue <= 0.0) {
                        clipped.add(current);
                    }
                    previous = current;
                    previousValue = currentValue;
                }
                polygon = clipped;
            }
            // Cells clipped to fewer than three vertices are left out, so the list can hold fewer
            // than three cells.
            if (polygon.size() >= 3) {
                result.add(List.copyOf(polygon));
            }
        }
        return List.copyOf(result);
    }

    static double displacement(final long born, final long second, final double now,
            final long openTick, final double close, final int cell) {
        final double opening =
                AxisRiftFaultShape.opening(born, second, now, close);
        final double primary = pulse(now - born);
        // Follows the same ten-unit decay as the primary pulse, but starts at the second tick and
        // ramps in over its first 3 units. A negative tick disables it.
        final double reverse =
                second < 0L ? 0.0 : pulse(now - second) * Math.max(0.0, Math.min(1.0,
                        (now - second) / 3.0));
        // The fourth power of the positive half-sine gives a bump lasting 10 units out of every
        // 20. Each cell is shifted by 0.7 radians so the cells peak at different times.
        final double aftershock = now < openTick ? 0.0 : 0.025 * Math.pow(Math.max(0.0,
                Math.sin((now - openTick) * Math.PI / 10.0 - cell * 0.7)), 4.0);
        // floorMod gives base heights of 0.040, 0.055 and 0.070, even for negative cells. For
        // example, 5 after birth, with no second tick, before openTick and for cell 1: opening
        // 0.64 × (0.055 + 0.10) ≈ 0.099.
        return opening * (0.040 + 0.015 * Math.floorMod(cell, 3) + primary * 0.20
                + reverse * 0.25 + aftershock);
    }

    /**
     * Falls linearly from 1 at age 0 to 0 at age 10, and is 0 for negative age.
     */
    private static double pulse(final double age) {
        return age < 0.0 ? 0.0 : Math.max(0.0, 1.0 - age / 10.0);
    }
}
