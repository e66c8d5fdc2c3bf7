/*
 * Computes the velocity of a shard swirling around a retract session: a horizontal vortex about
 * the session centre, an inward drift, and a vertical pull toward the shard's holding height. It
 * then adds an extra inward push beyond the mouth and curl-noise turbulence that is damped near
 * the anchor. Capture-ready shards then rush toward the anchor; other shards are pushed down and
 * around once they rise near anchor height. Turbulence is the curl of three seeded value-noise
 * potentials, taken by central differences. The result is clamped to a speed cap that rises once
 * the session completes.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class RetractFlowField {
    /**
     * Finite-difference step for the curl, measured in the scaled noise space.
     */
    private static final double CURL_EPSILON = 0.34D;

    private RetractFlowField() {
    }

    static Vec3 velocity(final RetractDirector.Session session, final RetractDirector.Shard shard, final Vec3 position, final double time) {
        final double radialX = position.f_82479_ - session.center.f_82479_;
        final double radialZ = position.f_82481_ - session.center.f_82481_;
        final double planarDistance = Math.sqrt(radialX * radialX + radialZ * radialZ);
        // The 0.001 floor avoids division by zero on the vertical axis through the centre, where
        // both unit vectors collapse to zero.
        final double planarSafe = Math.max(0.001D, planarDistance);
        final Vec3 radial = new Vec3(radialX / planarSafe, 0.0D, radialZ / planarSafe);
        final Vec3 tangent = new Vec3(-radialZ / planarSafe, 0.0D, radialX / planarSafe);
        final double coreRadius = Math.max(1.4D, session.radius * 0.20D);
        // Zero at the centre, peaking near the core radius and falling off roughly as
        // core/distance beyond it; for example, core 4 and distance 4 give (1 − e⁻¹)/1 ≈ 0.632,
        // for a swirl of 0.39 × 0.632 ≈ 0.246.
        final double ringProfile = (1.0D - Math.exp(-(planarDistance * planarDistance) / (coreRadius * coreRadius)))
                / Math.max(0.35D, planarDistance / coreRadius);
        final double swirlStrength = (0.24D + 0.15D * Mth.m_14008_(planarDistance / coreRadius, 0.0D, 2.0D)) * ringProfile;
        // Grows by 0.012 per block from 0.018 and reaches the 0.23 cap at about 17.7 blocks.
        final double inwardStrength = Math.min(0.23D, 0.012D * planarDistance + 0.018D);
        // Clamped to −0.10 to 0.115 and then offset by 0.02, so the range is −0.08 to 0.135, with
        // a slight upward bias at the holding height.
        final double verticalDirection = Mth.m_14008_((shard.holdingHeight(session) - position.f_82480_) * 0.02D, -0.10D, 0.115D) + 0.02D;
        Vec3 velocity = tangent.m_82490_(swirlStrength)
                .m_82549_(radial.m_82490_(-inwardStrength))
                .m_82520_(0.0D, verticalDirection, 0.0D);

        final double mouthRadius = session.radius * 0.88D;
        // Ramps from 0 at 0.88 × radius over a width of max(1, 0.35 × radius); for example, radius
        // 20 and distance 21.1 give 0.5, adding 0.09 inward.
        final double mouthProgress = Mth.m_14008_((planarDistance - mouthRadius) / Math.max(1.0D, session.radius * 0.35D), 0.0D, 1.0D);
        velocity = velocity.m_82549_(radial.m_82490_(-mouthProgress * 0.18D));

        final double throatDistance = position.m_82554_(session.anchor);
        // 1 at the anchor, falling to 0 at max(4.5, 0.42 × radius); it cuts turbulence by up to
        // 78%.
        final double throatProtection = Mth.m_14008_(1.0D - throatDistance / Math.max(4.5D, session.radius * 0.42D), 0.0D, 1.0D);
        final Vec3 turbulence = curl(position.m_82490_(0.115D), time * 0.0105D, session.seed);
        final double turbulenceAmount = (0.105D + mouthProgress * 0.035D) * (1.0D - throatProtection * 0.78D);
        velocity = velocity.m_82549_(turbulence.m_82490_(turbulenceAmount));

        // toAnchor / distance is a unit vector, so the pull speed is (0.16 + pull² × 0.66) × rush;
        // at the anchor with zero drain, that is 0.82.
        if (shard.captureReady()) {
            final Vec3 toAnchor = session.anchor.m_82546_(position);
            final double distance = Math.max(0.001D, toAnchor.m_82553_());
            final double pull = Mth.m_14008_(1.0D - distance / Math.max(7.0D, session.radius * 0.62D), 0.0D, 1.0D);
            final double rushStrength = 1.0D + session.drainStrength() * 3.5D;
            velocity = velocity.m_82549_(toAnchor.m_82490_((0.16D + pull * pull * 0.66D) * rushStrength / distance));
        } else {
            // 0 below anchor height minus 2.8 and 1 from 0.8 below the anchor upward, where it
            // adds 0.22 downward and 0.16 of swirl.
            final double lowerRegion = Mth.m_14008_((position.f_82480_ - (session.anchor.f_82480_ - 2.8D)) / 2.0D, 0.0D, 1.0D);
            velocity = velocity.m_82520_(0.0D, -lowerRegion * 0.22D, 0.0D)
                    .m_82549_(tangent.m_82490_(lowerRegion * 0.16D));
        }

        return clamp(velocity, session.completed() ? 1.35D : 0.92D);
    }

    /**
     * Curl of the vector potential built from three potential components, using central
     * differences with 12 samples; the curl of a smooth field has zero divergence.
     */
    private static Vec3 curl(final Vec3 position, final double time, final long seed) {
        final double epsilon = CURL_EPSILON;
        final double dAzdy = (potential(position.m_82520_(0.0D, epsilon, 0.0D), time, seed, 2)
                - potential(position.m_82520_(0.0D, -epsilon, 0.0D), time, seed, 2)) / (2.0D * epsilon);
        final double dAydz = (potential(position.m_82520_(0.0D, 0.0D, epsilon), time, seed, 1)
                - potential(position.m_82520_(0.0D, 0.0D, -epsilon), time, seed, 1)) / (2.0D * epsilon);
        final double dAxdz = (potential(position.m_82520_(0.0D, 0.0D, epsilon), time, seed, 0)
                - potential(position.m_82520_(0.0D, 0.0D, -epsilon), time, seed, 0)) / (2.0D * epsilon);
        final double dAzdx = (potential(position.m_82520_(epsilon, 0.0D, 0.0D), time, seed, 2)
                - potential(position.m_82520_(-epsilon, 0.0D, 0.0D), time, seed, 2)) / (2.0D * epsilon);
        final double dAydx = (potential(position.m_82520_(epsilon, 0.0D, 0.0D), time, seed, 1)
                - potential(position.m_82520_(-epsilon, 0.0D, 0.0D), time, seed, 1)) / (2.0D * epsilon);
        final double dAxdy = (potential(position.m_82520_(0.0D, epsilon, 0.0D), time, seed, 0)
                - potential(position.m_82520_(0.0D, -epsilon, 0.0D), time, seed, 0)) / (2.0D * epsilon);
        return new Vec3(dAzdy - dAydz, dAxdz - dAzdx, dAydx - dAxdy);
    }

    private static double potential(final Vec3 position, final double time, final long seed, final int component) {
        // Each component takes 10 seed bits (at shifts 0, 11 and 22) plus a fixed per-component
        // offset, so the three fields decorrelate.
        final double componentOffset = (((seed >>> (component * 11)) & 1023L) * 0.0137D) + component * 19.31D;
        final Vec3 pan = new Vec3(
                time * (0.31D + component * 0.07D),
                -time * (0.17D - component * 0.03D),
                time * 0.23D
        );
        final Vec3 coordinate = position.m_82549_(pan).m_82520_(
                componentOffset,
                component * 7.13D,
                -componentOffset * 0.37D
        );
        // Two octaves: the second has 2.17× the frequency, pans against the first, and has weight
        // 0.42, so values stay within ±1.42.
        double value = valueNoise(coordinate, seed + component * -7046029254386353131L);
        final Vec3 detail = position.m_82490_(2.17D)
                .m_82549_(pan.m_82490_(-1.43D))
                .m_82520_(-componentOffset * 0.51D, component * 13.7D, componentOffset);
        value += valueNoise(detail, seed ^ component * 7146057691288625177L) * 0.42D;
        return value;
    }

    /**
     * Trilinear interpolation of hashed lattice corners with smoothstep weights, remapped from
     * [0,1) to [−1,1).
     */
    private static double valueNoise(final Vec3 position, final long seed) {
        final int x0 = Mth.m_14107_(position.f_82479_);
        final int y0 = Mth.m_14107_(position.f_82480_);
        final int z0 = Mth.m_14107_(position.f_82481_);
        final double tx = smooth(position.f_82479_ - x0);
        final double ty = smooth(position.f_82480_ - y0);
        final double tz = smooth(position.f_82481_ - z0);
        final double c00 = lerp(tx, hash(x0, y0, z0, seed), hash(x0 + 1, y0, z0, seed));
        final double c10 = lerp(tx, hash(x0, y0 + 1, z0, seed), hash(x0 + 1, y0 + 1, z0, seed));
        final double c01 = lerp(tx, hash(x0, y0, z0 + 1, seed), hash(x0 + 1, y0, z0 + 1, seed));
        final double c11 = lerp(tx, hash(x0, y0 + 1, z0 + 1, seed), hash(x0 + 1, y0 + 1, z0 + 1, seed));
        return lerp(tz, lerp(ty, c00, c10), lerp(ty, c01, c11)) * 2.0D - 1.0D;
    }

    private static double hash(final int x, final int y, final int z, final long seed) {
        // Mixes the coordinates into the seed, then scrambles them with xor-shift and multiply
        // rounds so neighbouring cells get unrelated values.
        long value = seed ^ x * 7146057691288625177L ^ y * -7046029254386353131L ^ z * -7723592293110705685L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        // Keeps the top 53 bits and scales them to a fraction in [0,1).
        return ((value >>> 11) * 1.1102230246251565E-16D);
    }

    /**
     * Unclamped smoothstep; callers pass fractional parts that are already in [0,1).
     */
    private static double smooth(final double value) {
        return value * value * (3.0D - 2.0D * value);
    }

    private static double lerp(final double alpha, final double min, final double max) {
        return min + (max - min) * alpha;
    }

    /**
     * Scales the vector down to maxSpeed while keeping its direction; slower vectors are returned
     * unchanged.
     */
    private static Vec3 clamp(final Vec3 velocity, final double maxSpeed) {
        final double speed = velocity.m_82553_();
        return speed > maxSpeed ? velocity.m_82490_(maxSpeed / speed) : velocity;
    }
}
