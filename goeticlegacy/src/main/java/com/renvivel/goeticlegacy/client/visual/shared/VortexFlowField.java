/*
 * Computes a capped velocity for a point in a vortex around `center`. The velocity combines
 * tangential swirl with a smoothed core, a mild inward pull, vertical drift toward
 * `holdingHeight`, and an extra inward push beyond most of `fieldRadius`. Curl noise is added on
 * top and damped near `anchor`. With `captureReady`, points are drawn toward `anchor`, harder when
 * closer and with larger `drainStrength`; otherwise a guard band near anchor height pushes them
 * down and sideways. Everything is stateless and deterministic for a given seed and time.
 */
package com.renvivel.goeticlegacy.client.visual.shared;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class VortexFlowField {
    private static final double CURL_EPSILON = 0.34;

    private VortexFlowField() {
    }

    /**
     * Swirl uses a regularized profile that goes to zero on the axis. For example, with
     * `fieldRadius` 10, `core` is 2. At radius 2, `regularized` = (1 − e⁻¹)/1 ≈ 0.632, so `swirl`
     * = (0.24 + 0.15·1)·0.632 ≈ 0.246.
     */
    public static Vec3 velocity(Vec3 center, Vec3 anchor, double fieldRadius, double holdingHeight, long seed,
                                Vec3 position, double time, boolean captureReady, double drainStrength, boolean completed) {
        double x = position.f_82479_ - center.f_82479_;
        double z = position.f_82481_ - center.f_82481_;
        double radius = Math.sqrt(x * x + z * z);
        // On the axis, x and z are zero, so `radial` and `tangent` come out as zero vectors
        // instead of dividing by zero.
        double safeRadius = Math.max(0.001, radius);
        Vec3 radial = new Vec3(x / safeRadius, 0.0, z / safeRadius);
        Vec3 tangent = new Vec3(-z / safeRadius, 0.0, x / safeRadius);
        double core = Math.max(1.4, fieldRadius * 0.20);
        double regularized = (1.0 - Math.exp(-(radius * radius) / (core * core)))
                / Math.max(0.35, radius / core);
        double swirl = (0.24 + 0.15 * Mth.m_14008_(radius / core, 0.0, 2.0)) * regularized;
        // Grows with radius and caps at 0.23, which it reaches at radius (0.23 − 0.018)/0.012 ≈
        // 17.7.
        double inward = Math.min(0.23, 0.012 * radius + 0.018);
        // Positive below `holdingHeight`. After the clamp and the +0.02, the range is −0.08 to
        // 0.135.
        double vertical = Mth.m_14008_((holdingHeight - position.f_82480_) * 0.02, -0.10, 0.115) + 0.02;
        Vec3 velocity = tangent.m_82490_(swirl).m_82549_(radial.m_82490_(-inward)).m_82520_(0.0, vertical, 0.0);
        // Ramps from 0 to 1 starting at 88% of `fieldRadius`. For `fieldRadius` 10, it is zero up
        // to radius 8.8 and full at 8.8 + 3.5 = 12.3.
        double outer = Mth.m_14008_((radius - fieldRadius * 0.88) / Math.max(1.0, fieldRadius * 0.35), 0.0, 1.0);
        velocity = velocity.m_82549_(radial.m_82490_(-outer * 0.18));
        double throatDistance = position.m_82554_(anchor);
        // `throat` is 1 at the anchor and 0 beyond max(4.5, 0.42·`fieldRadius`); there the curl
        // term is cut by up to 78%.
        double throat = Mth.m_14008_(1.0 - throatDistance / Math.max(4.5, fieldRadius * 0.42), 0.0, 1.0);
        Vec3 curl = curl(position.m_82490_(0.115), time * 0.0105, seed);
        velocity = velocity.m_82549_(curl.m_82490_((0.105 + outer * 0.035) * (1.0 - throat * 0.78)));
        if (captureReady) {
            Vec3 toAnchor = anchor.m_82546_(position);
            double distance = Math.max(0.001, toAnchor.m_82553_());
            double capture = Mth.m_14008_(1.0 - distance / Math.max(7.0, fieldRadius * 0.62), 0.0, 1.0);
            double boost = 1.0 + drainStrength * 3.5;
            // `toAnchor` divided by `distance` is a unit vector, so the pull strength is (0.16 +
            // capture²·0.66)·boost.
            velocity = velocity.m_82549_(toAnchor.m_82490_((0.16 + capture * capture * 0.66) * boost / distance));
        } else {
            // Ramps from 0 at 2.8 below the anchor's height to 1 at 0.8 below it.
            double guard = Mth.m_14008_((position.f_82480_ - (anchor.f_82480_ - 2.8)) / 2.0, 0.0, 1.0);
            velocity = velocity.m_82520_(0.0, -guard * 0.22, 0.0).m_82549_(tangent.m_82490_(guard * 0.16));
        }
        // The length is capped at 1.35 once completed and at 0.92 otherwise; direction is kept.
        return clamp(velocity, completed ? 1.35 : 0.92);
    }

    // Curl of the noise potential via central differences
    private static Vec3 curl(Vec3 p, double time, long seed) {
        double e = CURL_EPSILON;
        double dAzDy = (potential(p.m_82520_(0, e, 0), time, seed, 2) - potential(p.m_82520_(0, -e, 0), time, seed, 2)) / (2 * e);
        double dAyDz = (potential(p.m_82520_(0, 0, e), time, seed, 1) - potential(p.m_82520_(0, 0, -e), time, seed, 1)) / (2 * e);
        double dAxDz = (potential(p.m_82520_(0, 0, e), time, seed, 0) - potential(p.m_82520_(0, 0, -e), time, seed, 0)) / (2 * e);
        double dAzDx = (potential(p.m_82520_(e, 0, 0), time, seed, 2) - potential(p.m_82520_(-e, 0, 0), time, seed, 2)) / (2 * e);
        double dAyDx = (potential(p.m_82520_(e, 0, 0), time, seed, 1) - potential(p.m_82520_(-e, 0, 0), time, seed, 1)) / (2 * e);
        double dAxDy = (potential(p.m_82520_(0, e, 0), time, seed, 0) - potential(p.m_82520_(0, -e, 0), time, seed, 0)) / (2 * e);
        return new Vec3(dAzDy - dAyDz, dAxDz - dAzDx, dAyDx - dAxDy);
    }

    private static double potential(Vec3 p, double time, long seed, int channel) {
        // Each channel takes 10 seed bits at shifts 0, 11 and 22, plus a fixed per-channel offset,
        // so the three potentials decorrelate.
        double ox = ((seed >>> (channel * 11)) & 1023) * 0.0137 + channel * 19.31;
        Vec3 drift = new Vec3(time * (0.31 + channel * 0.07), -time * (0.17 - channel * 0.03), time * 0.23);
        double first = valueNoise(p.m_82549_(drift).m_82520_(ox, channel * 7.13, -ox * 0.37), seed + channel * -7046029254386353131L);
        Vec3 high = p.m_82490_(2.17).m_82549_(drift.m_82490_(-1.43)).m_82520_(-ox * 0.51, channel * 13.7, ox);
        return first + valueNoise(high, seed ^ (channel * 7146057691288625177L)) * 0.42;
    }

    /**
     * Trilinearly blends hashed values at the eight surrounding lattice corners using smoothstep
     * weights, then maps the result from [0,1] to [−1,1].
     */
    private static double valueNoise(Vec3 p, long seed) {
        int ix = Mth.m_14107_(p.f_82479_), iy = Mth.m_14107_(p.f_82480_), iz = Mth.m_14107_(p.f_82481_);
        double fx = smooth(p.f_82479_ - ix), fy = smooth(p.f_82480_ - iy), fz = smooth(p.f_82481_ - iz);
        double x00 = lerp(fx, hash(ix, iy, iz, seed), hash(ix + 1, iy, iz, seed));
        double x10 = lerp(fx, hash(ix, iy + 1, iz, seed), hash(ix + 1, iy + 1, iz, seed));
        double x01 = lerp(fx, hash(ix, iy, iz + 1, seed), hash(ix + 1, iy, iz + 1, seed));
        double x11 = lerp(fx, hash(ix, iy + 1, iz + 1, seed), hash(ix + 1, iy + 1, iz + 1, seed));
        return lerp(fz, lerp(fy, x00, x10), lerp(fy, x01, x11)) * 2.0 - 1.0;
    }

    private static double hash(int x, int y, int z, long seed) {
        long value = seed ^ x * 7146057691288625177L ^ y * -7046029254386353131L ^ z * -7723592293110705685L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        // The top 53 bits of the mixed value are scaled by 2⁻⁵³, giving a double in [0,1).
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double value) {
        // Smoothstep 3t² − 2t³: value and slope are continuous at lattice boundaries for t in
        // [0,1].
        return value * value * (3.0 - 2.0 * value);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    private static Vec3 clamp(Vec3 value, double max) {
        double length = value.m_82553_();
        return length > max ? value.m_82490_(max / length) : value;
    }
}
