/*
 * Turns a long seed into a fixed pose for a lifted floor block, so the same seed always gives the
 * same pose. Each angle or offset hashes the seed with its own salt, gets a fraction in [0,1],
 * centres it on zero and scales it. lift builds the block's height from ramps, decaying pulses and
 * a periodic aftershock.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

// Seeded turn, tilt, offset and lift of a loose floor block pushed up by the rift.
final class AxisRiftBlockShape {

    private AxisRiftBlockShape() {
    }

    /**
     * Reaches half a block past the floor column on each side, from 1.5 below to 0.75 above the
     * surface, so a turned, tilted, lifted block still fits inside it for frustum tests.
     */
    static AABB renderBounds(BlockPos floor, double surfaceY) {
        return new AABB(floor.m_123341_() - 0.5, surfaceY - 1.5,
                floor.m_123343_() - 0.5, floor.m_123341_() + 1.5,
                surfaceY + 0.75, floor.m_123343_() + 1.5);
    }

    static double width(long seed) {
        return 1;
    }

    static double depth(long seed) {
        return 1;
    }

    static double angle(long seed) {
        // A fraction of 0 to 1 maps to about ±0.18 radians; for example, 0.75 gives 0.09.
        return (fraction(seed, 31) - 0.5) * 0.36;
    }

    static double pitch(long seed) {
        return (fraction(seed, 37) - 0.5) * 0.28;
    }

    static double roll(long seed) {
        return (fraction(seed, 41) - 0.5) * 0.28;
    }

    static double offset(long seed, int shift) {
        return (fraction(seed, shift) - 0.5) * 0.1;
    }

    /**
     * opening ramps up over 4 ticks after born and is scaled by the clamped close factor. A
     * long-settled block with close 1 gives settled (0.18 to 0.25) plus up to 0.008 of aftershock,
     * then the result is capped at 0.25.
     */
    static double lift(long born, long deepen, double now, long openTick,
                       double close, long seed) {
        double opening = smooth((now - born) / 4.0) * smooth(clamp(close));
        double second = deepen < 0 ? 0 : smooth((now - deepen) / 5.0);
        double firstPulse = pulse(now - born);
        double secondPulse = deepen < 0 ? 0 : pulse(now - deepen);
        double aftershock = now < openTick ? 0
                : 0.008 * Math.pow(Math.max(0,
                Math.sin((now - openTick) * Math.PI / 10.0
                        + fraction(seed, 43) * 2.4)), 4);
        double settled = 0.18 + fraction(seed, 53) * 0.07;

        return Math.min(0.25, opening * (settled
                + 0.025 * firstPulse
                + 0.035 * second * secondPulse
                + aftershock));
    }

    /**
     * Falls linearly from 1 at age 0 to 0 at age 10, and is 0 for negative ages.
     */
    private static double pulse(double age) {
        return age < 0 ? 0 : Math.max(0, 1 - age / 10.0);
    }

    /**
     * Smoothstep: clamps, then returns 3v²−2v³, so 0.5 maps to 0.5 and both ends are flat.
     */
    private static double smooth(double value) {
        value = clamp(value);
        return value * value * (3 - 2 * value);
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * Takes 16 mixed bits starting at bit 11 and divides by 65535, so the result covers 0 to 1
     * inclusive.
     */
    private static double fraction(long seed, int shift) {
        long bits = mix64(seed + shift * -7046029254386353131L);
        return (bits >>> 11 & 0xffffL) / 65535.0;
    }

    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        return value ^ value >>> 33;
    }

}
