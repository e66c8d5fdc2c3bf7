/*
 * Computes the positions of flying shard triangles around a tower at a given age, as pure data
 * with no rendering. Activation sends two opposite lanes spiralling upward in opposite directions
 * and pulls them onto a square outline near the end. Other cast kinds spiral two or three groups
 * inward from a wide ring toward that square at the tower's height. Each piece's jitter comes from
 * a Random seeded by the caller, so the same seed and age always yield the same pieces.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

public final class SageTowerShardMotion {
    private SageTowerShardMotion() {
    }

    public record Piece(Vec3 center, double size, double yaw, double tilt, double spin, float seed) {
    }

    public static List<Piece> pieces(SageTowerCasting.Kind kind, double age, double height, long seed) {
        // Outside ages 0 to 4.2 there are no pieces; every piece's lifetime lies inside that
        // window.
        if (age < 0 || age > 4.2) return List.of();
        List<Piece> result = new ArrayList<>();
        Random random = new Random(seed ^ 0x33843);
        boolean activate = kind == SageTowerCasting.Kind.ACTIVATE;
        int groups = kind == SageTowerCasting.Kind.SUMMON ? 3 : 2;
        // Activation uses 2 x 12 = 24 pieces; summon uses 3 x 6 and the other kinds 2 x 9, so 18
        // each.
        int per = activate ? 12 : 18 / groups;
        for (int group = 0; group < groups; group++) for (int ordinal = 0; ordinal < per; ordinal++) {
            // All eight random values are drawn before the lifetime check, keeping every later
            // piece's values the same whatever the age.
            double[] p = new double[8];
            for (int k = 0; k < p.length; k++) {
                p[k] = random.nextDouble();
            }
            double born, finish, u, radius, tangent, y;
            if (activate) {
                int burst = ordinal / 3;
                // Pieces appear in bursts of three every 0.48, offset by 0, 0.08 and 0.18; the
                // last, ordinal 11, is born at 1.44 + 0.18 = 1.62 and ends at 4.17.
                born = burst * 0.48 + new double[]{0, 0.08, 0.18}[ordinal % 3];
                finish = born + 2.55;
            } else {
                // Births are spread evenly from 0 to 0.55 and ends from 2.65 to 3.0; per is at
                // least 6, so per - 1 is never zero.
                born = 0.55 * ordinal / (per - 1);
                finish = 2.65 + 0.35 * ordinal / (per - 1);
            }
            if (age <= born || age >= finish) continue;
            u = (age - born) / (finish - born);
            // Envelope is zero at birth and end and peaks at mid-life, so the random wobble
            // vanishes at both ends.
            double env = Math.sin(Math.PI * u);
            if (activate) {
                // The two lanes start half a turn apart and turn 1.3 times in opposite directions.
                double laneAngle = 0.5 + group * Math.PI + (group == 0 ? 1 : -1) * Math.PI * 2 * 1.3 * u;
                double pull = SageTowerCasting.smooth((u - 0.72) / 0.28);
                // Distance from the axis to a square of half-width 1.28 along this angle, e.g.
                // 1.28 at angle 0 and about 1.81 at 45 degrees.
                double crossing = 1.28 / Math.max(Math.abs(Math.cos(laneAngle)), Math.abs(Math.sin(laneAngle)));
                // During the last 28% of life the radius shifts from 4.65 onto the square outline.
                radius = (1 - pull) * 4.65 + pull * crossing;
                y = 0.35 + (height - 0.35) * u;
                double lead = Math.pow(env, 1.3);
                tangent = laneAngle + (0.1 * Math.sin(u * 8 + p[4] * Math.PI * 2) + (p[3] - 0.5) * 0.6) * lead;
                radius += (p[4] - 0.5) * 1.6 * lead;
                y += (p[5] - 0.5) * lead;
            } else {
                // Winding accelerates with u, reaching 1.05 turns at u = 1.
                double wind = 0.15 * u + 0.9 * Math.pow(u, 2.2);
                double wrapped = 2 * Math.PI * wind;
                tangent = 0.2 + group * Math.PI * 2 / groups + wrapped
                        + 0.16 * Math.sin(wrapped * 1.8 + p[3] * Math.PI * 2) * env;
                double wheel = 1.28 / Math.max(Math.abs(Math.cos(tangent)), Math.abs(Math.sin(tangent)));
                radius = wheel + (4.15 - wheel) * (1 - SageTowerCasting.smooth(u))
                        + 0.3 * Math.sin(wrapped * 1.3 + p[4] * Math.PI * 2) * env;
                // Starting height offset per group; attack groups start 0.9 below and above the
                // tower height, summon groups at -0.8, 0.55 and 1.
                double from = kind == SageTowerCasting.Kind.ATTACK ? (group == 0 ? -0.9 : 0.9) : new double[]{-0.8, 0.55, 1}[group];
                y = height + from * (1 - SageTowerCasting.smooth(u)) + 0.4 * Math.sin(wrapped * 1.4 + p[5] * Math.PI * 2) * env;
            }
            // Size fades in over 0.18 after birth and out over 0.12 before the end.
            double size = (0.42 + p[2] * 0.18) * SageTowerCasting.smooth((age - born) / 0.18)
                    * SageTowerCasting.smooth((finish - age) / 0.12) * (activate ? 0.88 + 0.18 * p[2] : 1);
            result.add(new Piece(new Vec3(Math.cos(tangent) * radius, y, Math.sin(tangent) * radius),
                    size, p[3] * Math.PI * 2 + age * 0.27, 0.4 * Math.sin(age * 0.55 + p[4] * Math.PI * 2),
                    p[5] * Math.PI * 2 + age * 0.4, (float) p[6]));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }
}
