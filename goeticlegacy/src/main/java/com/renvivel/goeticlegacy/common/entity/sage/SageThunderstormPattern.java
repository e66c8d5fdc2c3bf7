/*
 * Produces a reproducible set of lightning landings for one of three waves from a seed and a
 * centre point. Each wave yields 20 landings, each with a delay drawn from 0 to 80. The first four
 * form a close ring 2–6 blocks from the centre; the rest fall anywhere in a 32×32 square around
 * it. The same seed and wave always give the same list.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

public final class SageThunderstormPattern {
    public record Landing(Vec3 point, int delayTicks) {
    }

    private SageThunderstormPattern() {
    }

    public static List<Landing> landings(Vec3 center, int wave, long seed) {
        if (center == null || !Double.isFinite(center.m_82556_()) || wave < 0 || wave >= 3) {
            throw new IllegalArgumentException("invalid thunder plan");
        }

        // The multiply binds before the xor, so wave 0 uses the seed unchanged and each later wave
        // gets its own sequence.
        Random random = new Random(seed ^ wave * -7046029254386353131L);
        ArrayList<Landing> points = new ArrayList<>(20);
        for (int i = 0; i < 20; i++) {
            // Two draws are taken even for the ring points and then discarded. This keeps the
            // order of draws fixed, so changing it would shift every later landing.
            Vec3 candidate = center.m_82520_(
                    (random.nextDouble() * 2.0D - 1.0D) * 16.0D,
                    0.0D,
                    (random.nextDouble() * 2.0D - 1.0D) * 16.0D
            );
            if (i < 4) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                double radius = 2.0D + random.nextDouble() * 4.0D;
                candidate = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            }
            int delay = random.nextInt(81);
            points.add(new Landing(candidate, delay));
        }
        return List.copyOf(points);
    }
}
