/*
 * Builds a deterministic set of horizontal offsets, each at y 0, from a UUID, a generation counter
 * and a count. layout seeds a Random from the first two using seed, then places points one at a
 * time by rejection sampling inside the annulus from MIN_RADIUS to MAX_RADIUS. When sampling keeps
 * failing, it falls back to a spiral sweep. Every accepted point must pass spaced against all
 * earlier points. Both phases draw from the same Random in a fixed order, so changing the number
 * or order of nextDouble calls changes every layout built from a given seed.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class SageCloneScatter {
    public static final double MIN_RADIUS = 5.0;
    public static final double MAX_RADIUS = 11.0;
    public static final double MIN_SEPARATION = 2.75;
    /**
     * Bounds each phase at 512 tries per point, so one point costs at most 1024 candidates before
     * giving up.
     */
    private static final int MAX_ATTEMPTS_PER_POINT = 512;
    private static final double TWO_PI = Math.PI * 2.0;
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private SageCloneScatter() {
    }

    /** The same seed, generation counter, and count always produce the same base layout. */
    public static List<Vec3> layout(UUID sageUuid, int seedGeneration, int cloneCount) {
        // A null UUID or a non-positive count yields an empty immutable list rather than an error.
        if (sageUuid == null || cloneCount <= 0) {
            return List.of();
        }

        Random random = new Random(seed(sageUuid, seedGeneration));
        List<Vec3> result = new ArrayList<>(cloneCount);
        double minSeparationSquared = MIN_SEPARATION * MIN_SEPARATION;

        // The fixed attempt count keeps worst-case generation bounded.
        for (int i = 0; i < cloneCount; i++) {
            Vec3 candidate = null;
            for (int attempt = 0; attempt < MAX_ATTEMPTS_PER_POINT; attempt++) {
                double angle = random.nextDouble() * TWO_PI;
                // Area-uniform sampling over the annulus between the two radii.
                double radius = Math.sqrt(MIN_RADIUS * MIN_RADIUS + random.nextDouble() * (MAX_RADIUS * MAX_RADIUS - MIN_RADIUS * MIN_RADIUS));
                // With a draw of 0.5, the radius above is sqrt(25 + 0.5 * 96) ≈ 8.54 rather than
                // the midpoint 8, so the outer part of the ring gets its share of points.
                candidate = new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                if (spaced(candidate, result, minSeparationSquared)) {
                    break;
                }
                // Reset so that a rejected final attempt leaves candidate null, which triggers the
                // fallback below.
                candidate = null;
            }

            if (candidate == null) {
                // Deterministic spiral fallback that still enforces the separation.
                double phase = random.nextDouble() * TWO_PI;
                for (int attempt = 0; attempt < MAX_ATTEMPTS_PER_POINT && candidate == null; attempt++) {
                    // The angle advances 0.03125 rad per attempt from a per-point random phase,
                    // and i * GOLDEN_ANGLE offsets where each point's sweep begins.
                    double angle = phase + i * GOLDEN_ANGLE + attempt * 0.03125;
                    // Radius is 8.0 on attempt 0 and grows by 0.02 per attempt until it clamps at
                    // 11.0 from attempt 150 on.
                    double radius = Math.min(MAX_RADIUS, MIN_RADIUS + 3.0 + attempt * 0.02);
                    Vec3 fallback = new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                    if (spaced(fallback, result, minSeparationSquared)) {
                        candidate = fallback;
                    }
                }
            }
            if (candidate == null) {
                // Reached only when both phases exhaust their attempts; the method throws rather
                // than return fewer points than requested.
                throw new IllegalStateException("Unable to place Sage clone scatter point");
            }
            result.add(candidate);
        }
        return List.copyOf(result);
    }

    /**
     * Mixes both UUID halves, the lower one rotated by 17 bits, with the generation multiplied by
     * a 64-bit constant. The int generation is widened to long before multiplying, and the product
     * wraps on overflow, so changing only the generation still changes the seed.
     */
    static long seed(UUID sageUuid, int seedGeneration) {
        return sageUuid.getMostSignificantBits()
                ^ Long.rotateLeft(sageUuid.getLeastSignificantBits(), 17)
                ^ (seedGeneration * 0x9E3779B97F4A7C15L);
    }

    /**
     * Compares squared distance over the two coordinates read here, avoiding a square root; a
     * point exactly MIN_SEPARATION away passes because the test is strict less-than.
     */
    private static boolean spaced(Vec3 candidate, List<Vec3> accepted, double minimumSeparationSquared) {
        for (Vec3 point : accepted) {
            double dx = candidate.f_82479_ - point.f_82479_;
            double dz = candidate.f_82481_ - point.f_82481_;
            if (dx * dx + dz * dz < minimumSeparationSquared) {
                return false;
            }
        }
        return true;
    }
}
