/*
 * Decides whether a megastructure host instance carries an anomaly pod and describes that pod's
 * shape. forHost hashes the world seed with the host's group id and position, so the same host
 * always gets the same pod or none. MegastructureFeature then samples each Pod's field and feature
 * test per block to carve rock, core and air.
 */
package com.renvivel.goeticlegacy.common.megastructure;

import java.util.Optional;

public final class AnomalyPodLayout {
    public enum Kind { MIRROR, NEBULA }

    public record Pod(double x, double y, double z, double radius, Kind kind, long id) {
        /**
         * Positive inside and zero on the boundary. MIRROR is a box with half-extents r, 0.62r and
         * 0.78r along x, y and z. NEBULA is an ellipsoid whose vertical half-axis is r·√1.55, so
         * it is taller than wide.
         */
        public double field(double px, double py, double pz) {
            double dx = Math.abs(px - x);
            double dy = Math.abs(py - y);
            double dz = Math.abs(pz - z);
            if (kind == Kind.MIRROR) {
                return Math.min(radius - dx, Math.min(radius * 0.62 - dy, radius * 0.78 - dz));
            }
            return radius - Math.sqrt(dx * dx + dz * dz + (dy * dy) / 1.55);
        }

        /**
         * Because dy is an absolute value, the MIRROR dais band (0.30r to 0.38r from centre)
         * appears both above and below the pod centre.
         */
        public boolean feature(double px, double py, double pz) {
            double dx = Math.abs(px - x);
            double dy = Math.abs(py - y);
            double dz = Math.abs(pz - z);
            if (kind == Kind.MIRROR) {
                boolean frame = (Math.abs(dx - radius * 0.42) < 1.2 || Math.abs(dz - radius * 0.42) < 1.2)
                        && dy < radius * 0.38;
                boolean dais = dy > radius * 0.30 && dy < radius * 0.38 && dx < radius * 0.35 && dz < radius * 0.35;
                return frame || dais;
            }
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Reads as a core sphere of radius 0.18r, or a shell at 0.48r kept only along the x=0
            // or z=0 cross ribs.
            return d < radius * 0.18 || Math.abs(d - radius * 0.48) < 1.15 && (dx < 1.5 || dz < 1.5);
        }
    }

    private AnomalyPodLayout() {
    }

    public static Optional<Pod> forHost(long worldSeed, MegastructureField.Instance host) {
        double chance = switch (host.type()) {
            case CORE -> 0.30;
            case SHARD -> 0.12;
            case SHEET -> 0.80;
            case SPIRE -> 0.10;
            default -> 0.0;
        };
        // Types without a listed chance, and hosts smaller than 28 in scale, never get a pod.
        if (chance == 0.0 || host.scale() < 28) return Optional.empty();
        long seed = mix64(worldSeed ^ host.groupId()
                ^ Double.doubleToLongBits(host.x() * 0.31 + host.y() * 0.17 + host.z() * 0.53));
        if (unit(seed) >= chance) return Optional.empty();
        // Clamped to 12..24. For example, scale 200 gives 13.0, while scale 500 gives 32.5 and is
        // capped to 24.
        double radius = Math.min(24.0, Math.max(12.0, host.scale() * 0.065));
        double x = host.x();
        double y = host.y();
        double z = host.z();
        if (host.type() == MegastructureField.Type.SHEET) {
            // A scale-500 sheet lowers the pod by 54, since 60 exceeds the cap.
            y -= Math.min(host.scale() * 0.12, 54.0);
        } else {
            double offset = Math.min(host.scale() * 0.08, 14.0);
            double theta = unit(mix64(seed + 0x9E3779B97F4A7C15L)) * Math.PI * 2.0;
            x += Math.cos(theta) * offset;
            z += Math.sin(theta) * offset;
        }
        // The same seed that passed the chance roll picks the kind from its low bit and becomes
        // the pod id.
        Kind kind = (seed & 1L) == 0L ? Kind.MIRROR : Kind.NEBULA;
        return Optional.of(new Pod(x, y, z, radius, kind, seed));
    }

    private static long mix64(long value) {
        long z = value;
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }

    private static double unit(long value) {
        return (value >>> 11) * 1.1102230246251565e-16;
    }
}
