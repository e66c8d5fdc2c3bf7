/*
 * Holds pure Starfall combat formulas with no shared state. They cover distance falloff, damage
 * amounts derived from maximum health, tick offsets for the player timeline, and the per-mode mask
 * values. Layouts that use a seeded java.util.Random, the rain points and the per-round meteor
 * counts, are reproducible: the same seed always yields the same result.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import java.util.Random;

/** Rules for Starfall falloff, damage, timing, masks and rain placement. */
public final class StarfallCombatRules {
    public static final int PLAYER_ROUNDS = 12;
    public static final int PLAYER_SMALL_BATCHES = 24;
    public static final int PLAYER_SMALL_COUNT = 20;
    public static final double PLAYER_RAIN_RADIUS = 32.0;

    private StarfallCombatRules() {
    }

    private static double smooth(double t) {
        // Smoothstep with the input clamped to [0, 1].
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    public static double radial(double distance, double core, double radius, boolean player) {
        if (!Double.isFinite(distance) || distance < 0.0 || distance >= radius) return 0.0;
        // Falloff is 1 up to core, then eases to 0.30 for players or 0.65 otherwise at the radius,
        // and drops to 0 at or beyond the radius. For example, with core 2, radius 6, distance 4
        // and player true, the result is 1 - 0.70 * 0.5 = 0.65.
        return 1.0 - (player ? 0.70 : 0.35) * smooth((distance - core) / (radius - core));
    }

    public static double radial(double dx, double dy, double dz, double core, double radius, boolean player) {
        return radial(Math.sqrt(dx * dx + dy * dy + dz * dz), core, radius, player);
    }

    public static double trueDamage(double maximum, boolean player, double factor) {
        if (!Double.isFinite(maximum) || maximum <= 0.0) return 0.0;
        // For example, a non-player target with maximum 100 and factor 1 takes 33.
        return (player ? maximum * 0.08 : maximum * 0.25 + 8.0) * factor;
    }

    public static int clampPlayerPotency(int potency) {
        return Math.max(0, Math.min(10, potency));
    }

    public static double playerTrueMultiplier(int potency) {
        // Potency is clamped to 0 to 10, so the multiplier ranges from 1.0 to 2.0.
        return 1.0 + 0.10 * clampPlayerPotency(potency);
    }

    public static double trueDamage(double maximum, boolean player, double factor, int potency) {
        return trueDamage(maximum, player, factor)
                * (player ? playerTrueMultiplier(potency) : 1.0);
    }

    /** Ordinary impact damage of a player cast, scaled by the given factor. */
    public static double playerOrdinaryDamage(double maximum, double factor) {
        if (!Double.isFinite(maximum) || maximum <= 0.0) return 0.0;
        // For example, maximum 20 and factor 1 give 27.6.
        return (24.0 + maximum * 0.18) * factor;
    }

    /** True damage dealt by a pool: a share of maximum health, plus one point for non-player casts. */
    public static double poolTrueDamage(double maximum, boolean player) {
        if (!Double.isFinite(maximum) || maximum <= 0.0) return 0.0;
        return maximum * (player ? 0.02 : 0.05) + (player ? 0 : 1);
    }

    public static double poolOrdinaryDamage(double maximum, boolean player) {
        if (player && (!Double.isFinite(maximum) || maximum <= 0.0)) return 0.0;
        // Non-player casts get 0 for any maximum, including non-finite values.
        return player ? maximum * 0.02 : 0.0;
    }

    /** Impact tick of a meteor within a round of the player timeline. */
    public static int playerImpact(int round, int meteor) {
        // For example, round 1, meteor 2 lands at tick 436.
        return 296 + round * 100 + meteor * 20;
    }

    public static int playerSmallWarning(int batch) {
        return 240 + batch * 55;
    }

    public static int playerSmallDelay(int meteor) {
        // Integer division spreads meteors 0 to 19 over ticks 0 to 52 of a 55-tick batch window.
        return meteor * 55 / 20;
    }

    public record RainOffset(double x, double z) {
    }

    /**
     * Seeded rain offsets: one point near the centre, the rest spread over ten
     * angular sectors in an inner and an outer band.  A point that cannot be
     * kept at least 5 blocks from earlier points stays null.  The result is
     * shuffled.
     */
    public static RainOffset[] playerRain(long seed) {
        Random random = new Random(seed);
        RainOffset[] points = new RainOffset[PLAYER_SMALL_COUNT];
        double rotation = random.nextDouble() * Math.PI * 2.0;
        double coreAngle = random.nextDouble() * Math.PI * 2.0;
        double coreRadius = 4.0 * Math.sqrt(random.nextDouble());
        points[0] = new RainOffset(Math.cos(coreAngle) * coreRadius,
                Math.sin(coreAngle) * coreRadius);
        final int RAIN_ATTEMPTS = 48;
        for (int i = 1; i < points.length; i++) {
            // Keep the candidate farthest from earlier points; stop early once
            // one is at least 6 blocks clear.
            RainOffset best = null;
            double bestDistance = -1.0;
            for (int attempt = 0; attempt < RAIN_ATTEMPTS; attempt++) {
                // The index i picks one of ten 36-degree sectors (i % 10) and a band (i / 10).
                // Indices 1 to 9 fall within radius 22.6, and 10 to 19 fall between 22.6 and 32.
                // The square root makes the spread uniform by area.
                double angle = rotation + ((i % 10) + random.nextDouble()) * Math.PI / 5.0;
                double radius = PLAYER_RAIN_RADIUS
                        * Math.sqrt(((i / 10) + random.nextDouble()) / 2.0);
                RainOffset candidate = new RainOffset(Math.cos(angle) * radius,
                        Math.sin(angle) * radius);
                double nearest = Double.POSITIVE_INFINITY;
                for (int j = 0; j < i; j++) {
                    if (points[j] == null) continue;
                    double dx = candidate.x - points[j].x;
                    double dz = candidate.z - points[j].z;
                    nearest = Math.min(nearest, dx * dx + dz * dz);
                }
                if (nearest > bestDistance) {
                    best = candidate;
                    bestDistance = nearest;
                }
                if (nearest >= 6.0 * 6.0) break;
            }
            if (bestDistance >= 5.0 * 5.0) points[i] = best;
        }
        // Fisher-Yates shuffle with the same Random, so the near-centre point and any null slots
        // can end up at any index.
        for (int i = points.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            RainOffset old = points[i];
            points[i] = points[j];
            points[j] = old;
        }
        return points;
    }

    public static long lockMask(boolean finale, boolean playerPattern) {
        // The finale mask sets the low 48 bits, the player-pattern mask 36, and the fallback 4.
        return finale ? 0xFFFFFFFFFFFFL : playerPattern ? 0xFFFFFFFFFL : 15L;
    }

    public static long hitMask(boolean finale, boolean playerPattern) {
        return finale ? 0xFFFFFFFFFFFFL : playerPattern ? 0xFFFFFFFFFL : 0xFFFL;
    }

    public static int rainMask(boolean finale, boolean playerPattern, int schedule) {
        return finale ? 0x1FFF : playerPattern ? 0xFFFFFF : schedule >= 2 ? 0xFFF : 0x3F;
    }

    public static int playerRoundCount(long seed, int round) {
        // Twelve rounds, with four each of one, two and three meteors. Reshuffling from the seed
        // on every call keeps separate rounds consistent, but a round outside 0 to 11 throws.
        int[] counts = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
        Random random = new Random(seed);
        for (int i = counts.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int old = counts[i];
            counts[i] = counts[j];
            counts[j] = old;
        }
        return counts[round];
    }

    public static double liftHeight(double elapsed, int duration) {
        // Eases from 0 to 4.5 over the duration, and a duration below 1 is treated as 1.
        return 4.5 * smooth(elapsed / Math.max(1, duration));
    }
}
