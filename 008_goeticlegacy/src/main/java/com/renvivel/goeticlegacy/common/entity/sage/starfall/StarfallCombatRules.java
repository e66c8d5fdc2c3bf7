/*
 * Supplies the pure numbers Starfall uses: distance falloff, true and ordinary damage built from
 * configured fractions and potency, tick offsets for impacts and warnings, a seeded layout of
 * small-meteor offsets, bit masks, and a lift-height curve. Each result depends only on the
 * arguments and config reads. The seeded methods rebuild the same output from the same seed, so
 * callers can recompute a layout or round count instead of storing it.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.Config;

import java.util.Random;

import net.minecraftforge.common.ForgeConfigSpec;

/** Pure damage, geometry, timing and seeded-layout rules for Starfall. */
public final class StarfallCombatRules {
    /**
     * Twelve rounds, which matches the twelve entries shuffled in playerRoundCount, so round there
     * must stay within 0..11.
     */
    public static final int PLAYER_ROUNDS = 12;
    public static final int PLAYER_SMALL_BATCHES = 24;
    /**
     * Length of the array returned by playerRain. Its ring choice uses index / 10, so twenty
     * entries give exactly two rings.
     */
    public static final int PLAYER_SMALL_COUNT = 20;
    public static final double PLAYER_RAIN_RADIUS = 32.0;

    private StarfallCombatRules() {
    }

    /**
     * Clamps to [0,1], then applies 3v² − 2v³, which is flat at both ends; for example, 0.5 gives
     * 0.5 and 0.25 gives 0.15625.
     */
    private static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Returns a damage factor: 0 for NaN, negative or at-or-beyond-edge distances, and 1 inside
     * core because smooth clamps negatives to 0. Between core and edge it eases down toward 0.30
     * with nearBoost or 0.65 without it. For example, core 2, edge 6 and distance 4 without boost
     * gives 1 − 0.35 × 0.5 = 0.825.
     */
    public static double radial(double distance, double core, double edge, boolean nearBoost) {
        if (!Double.isFinite(distance) || distance < 0.0 || distance >= edge) return 0.0;
        return 1.0 - (nearBoost ? 0.70 : 0.35) * smooth((distance - core) / (edge - core));
    }

    public static double radial(double dx, double dy, double dz, double core, double edge, boolean nearBoost) {
        return radial(Math.sqrt(dx * dx + dy * dy + dz * dz), core, edge, nearBoost);
    }

    /**
     * Players take a configured fraction of maximum, while other targets take a fraction plus a
     * flat base, and both are scaled by multiplier. A non-finite or non-positive maximum yields 0.
     */
    public static double trueDamage(double maximum, boolean player, double multiplier) {
        return !Double.isFinite(maximum) || maximum <= 0.0 ? 0.0
                : ((player ? maximum * Config.read(Config.SPELLS.starfallTrueFraction)
                        : maximum * Config.read(Config.ENTITIES.sageStarfallTrueFraction)
                        + Config.read(Config.ENTITIES.sageStarfallTrueBase)) * multiplier);
    }

    public static int clampPlayerPotency(int potency) { return Math.max(0, Math.min(10, potency)); }

    /**
     * Potency is clamped to 0..10 first, so potency 15 adds the same amount as 10.
     */
    public static double playerTrueMultiplier(int potency) {
        return 1.0 + Config.read(Config.SPELLS.starfallTruePerPotency) * clampPlayerPotency(potency);
    }

    /**
     * Potency scaling applies only when player is true.
     */
    public static double trueDamage(double maximum, boolean player, double multiplier, int potency) {
        return trueDamage(maximum, player, multiplier)
                * (player ? playerTrueMultiplier(potency) : 1.0);
    }

    public static double playerOrdinaryDamage(double maximum, double multiplier) {
        return !Double.isFinite(maximum) || maximum <= 0.0 ? 0.0
                : (Config.read(Config.SPELLS.starfallOrdinaryBase)
                + maximum * Config.read(Config.SPELLS.starfallOrdinaryFraction)) * multiplier;
    }

    /**
     * The player branch has no flat base; other targets add the configured pool base after the
     * fraction.
     */
    public static double poolTrueDamage(double maximum, boolean player) {
        return !Double.isFinite(maximum) || maximum <= 0.0 ? 0.0 : maximum
                * (player ? Config.read(Config.SPELLS.starfallPoolTrueFraction)
                : Config.read(Config.ENTITIES.sageStarfallPoolFraction))
                + (player ? 0.0 : Config.read(Config.ENTITIES.sageStarfallPoolBase));
    }

    /**
     * Ordinary pool damage exists only for players and is 0 otherwise.
     */
    public static double poolOrdinaryDamage(double maximum, boolean player) {
        return !player || !Double.isFinite(maximum) || maximum <= 0.0 ? 0.0
                : maximum * Config.read(Config.SPELLS.starfallPoolOrdinaryFraction);
    }

    /**
     * Rounds are 100 ticks apart and meteors within a round are 20 apart; for example, round 1,
     * meteor 2 lands at 296 + 100 + 40 = 436.
     */
    public static int playerImpact(int round, int meteor) { return 296 + round * 100 + meteor * 20; }
    public static int playerSmallWarning(int batch) { return 240 + batch * 55; }
    /**
     * Integer division spreads twenty meteors across one 55-tick batch gap; meteor 19 gives 1045 /
     * 20 = 52.
     */
    public static int playerSmallDelay(int meteor) { return meteor * 55 / 20; }

    public record RainOffset(double x, double z) {
    }

    /**
     * Entry 0 lands within 4 blocks of the centre, with the square root spreading it evenly by
     * area. Entries 1..19 each use one of ten π/5 sectors (index % 10), turned by a random
     * rotation. Indices below 10 fall within about 22.6 blocks, and the rest fall between 22.6 and
     * 32. A final shuffle scatters the entries.
     */
    public static RainOffset[] playerRain(long seed) {
        Random random = new Random(seed);
        RainOffset[] rain = new RainOffset[PLAYER_SMALL_COUNT];
        double rotation = random.nextDouble() * Math.PI * 2.0;
        double centreAngle = random.nextDouble() * Math.PI * 2.0;
        double centreDistance = 4.0 * Math.sqrt(random.nextDouble());
        rain[0] = new RainOffset(Math.cos(centreAngle) * centreDistance,
                Math.sin(centreAngle) * centreDistance);
        for (int index = 1; index < rain.length; index++) {
            RainOffset best = null;
            double bestScore = -1.0;
            // Up to 48 candidates are tried, and the one farthest from its nearest placed
            // neighbour is kept. A candidate 6 blocks clear (36 squared) stops the search early.
            for (int candidate = 0; candidate < 48; candidate++) {
                double angle = rotation + Math.PI * (index % 10 + random.nextDouble()) / 5.0;
                // Sqrt keeps equal-width rings from clustering at their inner edges.
                double distance = PLAYER_RAIN_RADIUS * Math.sqrt((index / 10 + random.nextDouble()) / 2.0);
                RainOffset offset = new RainOffset(Math.cos(angle) * distance,
                        Math.sin(angle) * distance);
                double nearest = Double.POSITIVE_INFINITY;
                for (int previous = 0; previous < index; previous++) {
                    // Earlier slots can be null because of the 5-block rule below, so they are
                    // skipped.
                    if (rain[previous] == null) continue;
                    double dx = offset.x - rain[previous].x;
                    double dz = offset.z - rain[previous].z;
                    nearest = Math.min(nearest, dx * dx + dz * dz);
                }
                if (nearest > bestScore) {
                    best = offset;
                    bestScore = nearest;
                }
                if (nearest >= 36.0) break;
            }
            // A slot is filled only if its best candidate is at least 5 blocks (25 squared) from
            // every placed entry; otherwise it stays null, and callers must accept null entries.
            if (bestScore >= 25.0) rain[index] = best;
        }
        // This Fisher–Yates shuffle continues the same Random, so the seed fixes the order too,
        // and null slots may end up anywhere, including index 0.
        for (int index = rain.length - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            RainOffset value = rain[index];
            rain[index] = rain[swap];
            rain[swap] = value;
        }
        return rain;
    }

    public static long lockMask(boolean finale, boolean player) {
        // (1L << n) − 1 sets the lowest n bits: 48 for the finale, 36 for players and 4 otherwise.
        // The long shift is needed above 31 bits.
        return finale ? (1L << 48) - 1 : player ? (1L << 36) - 1 : (1L << 4) - 1;
    }

    public static long hitMask(boolean finale, boolean player) {
        return finale ? (1L << 48) - 1 : player ? (1L << 36) - 1 : (1L << 12) - 1;
    }

    public static int rainMask(boolean finale, boolean player, int schedule) {
        // Players get one bit per small batch (24). Otherwise the finale sets 13 bits, and other
        // casts set 12 or 6 depending on schedule.
        return finale ? (1 << 13) - 1 : player ? (1 << PLAYER_SMALL_BATCHES) - 1
                : schedule >= 2 ? (1 << 12) - 1 : (1 << 6) - 1;
    }

    /**
     * Shuffles four each of 1, 2 and 3, so the twelve rounds always total 24 meteors, and the same
     * seed rebuilds the same order on every call.
     */
    public static int playerRoundCount(long seed, int round) {
        int[] counts = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
        Random random = new Random(seed);
        for (int index = counts.length - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            int value = counts[index];
            counts[index] = counts[swap];
            counts[swap] = value;
        }
        return counts[round];
    }

    /** A smooth absolute ascent height for the charging lift. */
    public static double liftHeight(double ticksSinceStart, int duration) {
        // Duration is floored at 1 to avoid division by zero, and elapsed time past duration holds
        // at the full 4.5; halfway gives 2.25.
        return LIFT_HEIGHT * smooth(ticksSinceStart / Math.max(1, duration));
    }

    private static final double LIFT_HEIGHT = 4.5;
}
