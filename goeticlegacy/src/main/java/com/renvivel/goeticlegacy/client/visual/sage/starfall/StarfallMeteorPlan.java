/*
 * Shapes a meteor's fall. direction derives a unit sky direction from the entity id, round, slot
 * and index, using one of three angle layouts. flight, size, gain and tailReveal ramp the meteor's
 * position, scale, gain and tail with its age in seconds.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class StarfallMeteorPlan {
    static final double INTRO = 0.55;
    private StarfallMeteorPlan() { }
    static Vec3 direction(UUID id, boolean first, boolean wheel, int round, int slot, int index) {
        // Per-entity yaw offset: the hash of the id's low 16 bits minus a fixed hash, scaled to a
        // full turn, so it lies strictly between -2π and 2π.
        double drift = (seed(Math.floorMod(id.hashCode(), 1 << 16), 18) - seed(4, 18))
                * Math.PI * 2;
        double yaw = -0.72 + drift;
        // thrown and side lie in [-0.5, 0.5) and jitter the azimuth and altitude.
        double thrown = seed(index + Math.floorMod(id.hashCode(), 1 << 16) * 173, 29) - 0.5;
        double side = seed(index + Math.floorMod(id.hashCode(), 1 << 16) * 227, 30) - 0.5;
        double azimuth;
        double altitude;
        if (wheel) {
            // Wheel rounds cycle through six fixed azimuths, with matching altitudes in degrees.
            azimuth = switch (round % 6) {
                case 0 -> -0.38;
                case 1 -> 1.24;
                case 2 -> -1.85;
                case 3 -> 2.60;
                case 4 -> 0.48;
                default -> -0.96;
            };
            altitude = switch (round % 6) {
                case 0 -> 44;
                case 1 -> 51;
                case 2 -> 57;
                case 3 -> 63;
                case 4 -> 70;
                default -> 76;
            };
            azimuth += thrown * 0.86;
            altitude += side * 14;
        } else if (first) {
            azimuth = switch (round % 4) {
                case 0 -> -0.52;
                case 1 -> 0.24;
                case 2 -> 0.68;
                default -> -0.12;
            };
            azimuth += thrown * 0.36;
            altitude = 48 + 16 * Math.sin(azimuth + 0.5) + side * 12;
        } else {
            // Slot 2 is treated as the echo, and the side flips with the parity of the round.
            boolean echo = slot == 2;
            double side0 = echo ? 0.72 : -0.37;
            azimuth = (round % 2 == 0 ? 1 : -1) * side0
                    + thrown * (echo ? 0.20 : 0.38);
            altitude = echo ? 43 + side * 14 : 62 + side * 18;
        }
        double pitch = Math.toRadians(altitude), yawForward = yaw + azimuth;
        // Altitude is in degrees. The result has length 1, with y equal to the sine of the
        // altitude.
        return new Vec3(Math.sin(yawForward) * Math.cos(pitch), Math.sin(pitch),
                -Math.cos(yawForward) * Math.cos(pitch));
    }
    static Vec3 flight(Vec3 sky, Vec3 ground, double age) {
        // The fraction passed is age / 3, capped at 1 from 3 s on.
        return sky.m_165921_(ground, Math.min(1, age / 3.0));
    }
    static double size(double age) {
        return 0.08 + 0.92 * smooth(0, INTRO, age);
    }
    static double gain(double age) {
        return smooth(0, 0.43000000000000005, age);
    }
    static double tailReveal(double age, double progress, double flight) {
        // head is the age, capped at 3, minus the unfinished share of flight. Age 1, progress 0.5
        // and flight 1 give head 0.5, which is full reveal.
        double head = Math.min(age, 3.0) - (1 - Math.max(0, Math.min(1, progress))) * flight;
        return smooth(0, 0.20, head);
    }
    private static double smooth(double min, double max, double value) {
        double amount = Math.max(0, Math.min(1, (value - min) / (max - min)));
        return amount * amount * (3 - 2 * amount);
    }
    private static double seed(int value, int salt) {
        // Returns the fractional part of a scaled sine, so the result lies in [0, 1).
        double point = Math.sin(value * 127.1 + salt * 311.7) * 43_758.545_3;
        return point - Math.floor(point);
    }
}
