/*
 * Computes keyframed, seeded-noise animation offsets for the eruption turret's body, its four
 * supports, their sockets and its muzzle. Body and support curves are Catmull-Rom splines over
 * keyframe tables in seconds, with jitter from a hash of the seed, tick and a salt, linearly
 * blended between ticks. Socket and muzzle points are laid out in model space, passed through the
 * shooting body pose and yaw, and added to the turret's position. Start times come from the synced
 * entity on the client and from persistent data on the server, so both sides compute matching
 * poses from the same seed.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class AxisVolcanoPose {
    /**
     * Parallel keyframe tables: each time in seconds pairs with the vertical and horizontal body
     * scale at the same index.
     */
    private static final double[] BODY_TIMES = {0, 0.75, 1.1667, 1.9583, 2, 3.75, 4};
    private static final double[] BODY_SCALE = {1, 1.2, 0.9, 0.8, 1.2, 1.2, 1};
    private static final double[] BODY_SCALE_XZ = {1, 0.9, 1, 1.1, 0.8, 0.8, 1};
    /**
     * Support keyframes; lift and shake amplitudes line up index by index with these times.
     */
    private static final double[] SUPPORT_TIMES = {0, 0.2083, 0.3333, 0.5833, 1.1667, 1.25, 1.4167, 1.5, 1.75};
    private static final double[] SUPPORT_LIFT = {0, 0.5, 0, -4, -4, 2, 2, 0, 0};
    private static final double[] SUPPORT_SHAKE = {0, 0, 0, 0.5, 0.5, 0.3, 0.3, 0, 0};
    private static final double SUPPORT_INTERVAL = 1.25;

    private AxisVolcanoPose() {
    }

    /**
     * Hashing both UUID halves with the start time gives each turret and each shot or wave its own
     * jitter pattern.
     */
    public static long seed(UUID id, long startTime) {
        return mix(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 23) ^ mix(startTime));
    }

    public static Body body(Phase phase, double age, long seed) {
        // A negative age means no recorded start, so the body is left unposed.
        if (age < 0 || phase == Phase.MISSILE)
            return new Body(0, 0, 0, 1, 1, 1);

        double seconds = age / 20, drop = 0, sx = 1, sy = 1, weight;
        if (phase == Phase.SHOOT) {
            sy = curve(BODY_TIMES, BODY_SCALE, seconds, true);
            sx = curve(BODY_TIMES, BODY_SCALE_XZ, seconds, true);
            // Jitter follows the amount of squash. At 0.75 s, scaleY 1.2 gives weight 0.4.
            weight = Math.abs(sy - 1) * 2;
        } else {
            double clipped = Math.min(1.5, seconds);
            // Weight rises from 0 to 1 over the first 0.5 s and falls back to 0 at 1.5 s, after
            // which age is clamped.
            weight = clipped <= 0.5 ? clipped / 0.5 : 1.5 - clipped;
            // RISE goes from -24 at 0 s through -16 at 0.5 s to 0 at 1.5 s. SINK mirrors it, from
            // 0 through -8 down to -24.
            if (phase == Phase.RISE)
                drop = clipped <= 0.5 ? -24 + clipped * 16 : -16 + (clipped - 0.5) * 16;
            else
                drop = clipped <= 0.5 ? -clipped * 16 : -8 - (clipped - 0.5) * 16;
        }
        // Salting with the phase ordinal keeps each phase's jitter different for the same seed.
        long phaseSalt = seed ^ phase.ordinal();
        return new Body(noise(phaseSalt, age, 0) * weight, drop, noise(phaseSalt, age, 1) * weight, sx, sy, sx);
    }

    public static Vec3 support(int index, double age, long seed) {
        AxisVolcanoCycle.launchOffset(index);
        // Each support starts 1.25 s after the one before it. Index 2 begins at 2.5 s.
        double seconds = age / 20 - index * SUPPORT_INTERVAL;
        // Outside its 0 to 1.75 s window a support returns f_82478_ instead of a curve value.
        if (age < 0 || seconds <= 0 || seconds >= SUPPORT_TIMES[SUPPORT_TIMES.length - 1])
            return Vec3.f_82478_;
        int left = segment(SUPPORT_TIMES, seconds);
        double amount = (seconds - SUPPORT_TIMES[left]) / (SUPPORT_TIMES[left + 1] - SUPPORT_TIMES[left]);
        // Each axis and support gets its own salt, so the x and z shakes are not correlated.
        double x = shakeCurve(left, amount, seed, age, index * 16);
        double z = shakeCurve(left, amount, seed, age, index * 16 + 8);
        double y = curve(SUPPORT_TIMES, SUPPORT_LIFT, seconds, true);
        return new Vec3(x, y, z);
    }

    public static Vec3 socket(int index, float bodyYaw, boolean staged, double shellAge, double supportAge,
                              long shellSeed, long supportSeed) {
        AxisVolcanoCycle.launchOffset(index);
        Vec3 moving = staged ? Vec3.f_82478_ : support(index, supportAge, supportSeed);
        // Index picks a corner: 0 is (+5.5, -5.5), 1 is (-5.5, -5.5), 2 is (-5.5, +5.5) and 3 is
        // (+5.5, +5.5).
        double x = (index == 0 || index == 3 ? 5.5 : -5.5) + moving.f_82479_;
        double z = (index < 2 ? -5.5 : 5.5) + moving.f_82481_;
        // A staged support sits at 32.5 with no motion. Otherwise the socket sits at 22.5 plus the
        // animated lift.
        double y = staged ? 32.5 : 22.5 + moving.f_82480_;
        // Passing the socket through the shooting body pose makes it follow the body's squash and
        // jitter.
        return body(Phase.SHOOT, shellAge, shellSeed).transform(x, y, z, bodyYaw);
    }

    public static Vec3 muzzle(float bodyYaw, double shotAge, long shotSeed) {
        return body(Phase.SHOOT, shotAge, shotSeed).transform(0, 23, 0, bodyYaw);
    }

    public static Vec3 socket(Entity turret, int index, boolean staged, double gameTime) {
        long shotStart = since(turret, false);
        long supportStart = since(turret, true);
        // A missing start becomes age -1, which body and support both treat as rest.
        double shotAge = shotStart < 0 ? -1 : gameTime - shotStart;
        double supportAge = supportStart < 0 ? -1 : gameTime - supportStart;
        return turret.m_20182_().m_82549_(socket(index, turret.m_146908_(), staged, shotAge, supportAge,
                seed(turret.m_20148_(), shotStart), seed(turret.m_20148_(), supportStart)));
    }

    public static Vec3 muzzle(Entity turret, double gameTime) {
        long shotStart = since(turret, false);
        return turret.m_20182_().m_82549_(muzzle(turret.m_146908_(), shotStart < 0 ? -1 : gameTime - shotStart,
                seed(turret.m_20148_(), shotStart)));
    }

    private static long since(Entity turret, boolean support) {
        // The client reads synced values from the entity. The server reads the WaveSince or
        // ShellSince persistent keys.
        if (turret.m_9236_().f_46443_ && turret instanceof AxisEruptionTurretEntity axis)
            return support ? axis.waveSince() : axis.shellSince();
        return AxisVolcanoCycle.since(turret.getPersistentData(), support ? "WaveSince" : "ShellSince");
    }

    private static double shakeCurve(int index, double amount, long seed, double age, int salt) {
        return catmull(amount, shakeValue(index - 1, seed, age, salt), shakeValue(index, seed, age, salt),
                shakeValue(index + 1, seed, age, salt), shakeValue(index + 2, seed, age, salt));
    }

    private static double shakeValue(int index, long seed, double age, int salt) {
        // Neighbour indices past either end reuse the edge keyframe's amplitude.
        int clipped = Math.max(0, Math.min(SUPPORT_SHAKE.length - 1, index));
        return SUPPORT_SHAKE[clipped] * noise(seed, age, salt + clipped);
    }

    private static double curve(double[] times, double[] values, double time, boolean smooth) {
        if (time <= times[0]) return values[0];
        if (time >= times[times.length - 1]) return values[values.length - 1];
        int left = segment(times, time);
        double amount = (time - times[left]) / (times[left + 1] - times[left]);
        if (!smooth)
            return values[left] + (values[left + 1] - values[left]) * amount;
        return catmull(amount, values[Math.max(0, left - 1)], values[left], values[left + 1],
                values[Math.min(values.length - 1, left + 2)]);
    }

    /**
     * Linear scan capped at length - 2, so left + 1 is always valid. Time 0.4 in SUPPORT_TIMES
     * gives 2, the span from 0.3333 to 0.5833.
     */
    private static int segment(double[] times, double time) {
        int left = 0;
        while (left < times.length - 2 && time > times[left + 1])
            left++;
        return left;
    }

    /**
     * Uniform Catmull-Rom spline: amount 0 returns b and amount 1 returns c, with a and d setting
     * the tangents.
     */
    private static double catmull(double amount, double a, double b, double c, double d) {
        return 0.5 * (2 * b + (c - a) * amount + (2 * a - 5 * b + 4 * c - d) * amount * amount
                + (3 * b - a - 3 * c + d) * amount * amount * amount);
    }

    private static double noise(long seed, double age, int salt) {
        // Example: age 10.25 blends 75% of the value for tick 10 with 25% of the value for tick
        // 11.
        long tick = (long) Math.floor(age);
        double amount = age - tick;
        double a = random(seed, tick, salt), b = random(seed, tick + 1, salt);
        return a + (b - a) * amount;
    }

    private static double random(long seed, long value, int salt) {
        // The top 53 mixed bits become a fraction in [0, 1), which is mapped to [-1, 1).
        return (mix(seed ^ mix(value) ^ mix(salt + 31L)) >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    private static long mix(long value) {
        value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
        value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
        return value ^ value >>> 31;
    }

    public enum Phase {RISE, SHOOT, MISSILE, SINK}

    public record Body(double offsetX, double offsetY, double offsetZ, double scaleX, double scaleY, double scaleZ) {
        public Vec3 transform(double x, double y, double z, float yaw) {
            // Z is negated, and the body offset is applied after scaling, so the offset itself is
            // not scaled.
            Vec3 local = new Vec3(x * scaleX + offsetX, y * scaleY + offsetY, -z * scaleZ - offsetZ).m_82490_(0.125);
            return local.m_82524_((float) -Math.toRadians(yaw));
        }
    }
}
