/*
 * Models a soft ellipsoidal boundary around a Starfall centre, with positions given as horizontal
 * offsets dx, dz and a height above the centre. Pressure is 0 inside the inner ellipsoid (radius,
 * height) and rises to 1 at the outer one (fullRadius, fullHeight). force turns that pressure into
 * a Force: an outward horizontal direction plus horizontal and vertical weights. apply bends a
 * motion vector inward with that Force, and limitMotion then clips the step so its end stays
 * inside the outer shell; constrainMotion runs force, apply and limitMotion in that order.
 * Non-finite inputs give zero pressure or return the vector unchanged.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import net.minecraft.world.phys.Vec3;

public final class StarfallBoundaryRules {
    public record Settings(double radius, double fullRadius, double height, double fullHeight, int graceTicks,
                           double registrationRadius, double acceleration, double inwardSpeed, double downwardSpeed) {
        public Settings {
            // Rejects any NaN or infinite value, inner extents below 4, outer extents that do not
            // strictly exceed the inner ones, a registration radius smaller than fullRadius, and
            // non-positive speeds.
            if (!finite(radius, fullRadius, height, fullHeight, registrationRadius, acceleration, inwardSpeed, downwardSpeed)
                    || radius < 4.0 || fullRadius <= radius || height < 4.0 || fullHeight <= height
                    || graceTicks < 0 || registrationRadius < fullRadius
                    || acceleration <= 0.0 || inwardSpeed <= 0.0 || downwardSpeed <= 0.0) {
                throw new IllegalArgumentException("Invalid boundary settings");
            }
        }
    }

    public record Force(double radialX, double radialZ, double horizontal, double vertical, double acceleration,
                        double inwardSpeed, double downwardSpeed) {
        public Force {
            double norm = radialX * radialX + radialZ * radialZ;
            // When horizontal is positive, the radial direction must be a unit vector within 1e-5.
            // Settings whose acceleration exceeds 0.06, inwardSpeed exceeds 0.5 or downwardSpeed
            // exceeds 0.25 pass Settings validation but make every force call throw here.
            if (!finite(radialX, radialZ, horizontal, vertical, acceleration, inwardSpeed, downwardSpeed)
                    || norm > 1.00001 || horizontal < 0.0 || horizontal > 1.0 || vertical < 0.0 || vertical > 1.0
                    || horizontal > 0.0 && Math.abs(norm - 1.0) > 0.00001
                    || acceleration <= 0.0 || acceleration > 0.06
                    || inwardSpeed <= 0.0 || inwardSpeed > 0.5
                    || downwardSpeed <= 0.0 || downwardSpeed > 0.25) {
                throw new IllegalArgumentException("Invalid boundary force");
            }
        }

        public boolean present() {
            return horizontal > 0.0 || vertical > 0.0;
        }
    }

    private StarfallBoundaryRules() {
    }

    public static Settings defaults() {
        // The inner shell is 52 by 16 and the outer shell 64 by 22, which leaves a 12-block
        // horizontal and 6-block vertical band for the pressure ramp.
        return new Settings(52.0, 64.0, 16.0, 22.0, 0, 72.0, 0.025, 0.22, 0.16);
    }

    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    private static double smooth(double low, double high, double value) {
        // Smoothstep: the value is clamped to [low, high] and eased, so a midpoint gives 0.5 and
        // both ends have zero slope.
        double t = Math.max(0.0, Math.min(1.0, (value - low) / (high - low)));
        return t * t * (3.0 - 2.0 * t);
    }

    public static double pressure(Settings s, double distance, double height) {
        if (!finite(distance, height) || distance < 0.0) return 0.0;
        return shell(s.radius, s.height, s.fullRadius, s.fullHeight, distance, height);
    }

    private static double shell(double r, double h, double outerR, double outerH, double distance, double height) {
        // Heights below the centre are clamped to 0, so points underneath are measured on the
        // ground plane.
        height = Math.max(0.0, height);
        double inner = Math.hypot(distance / r, height / h);
        double outer = Math.hypot(distance / outerR, height / outerH);
        if (inner <= 1.0) return 0.0;
        if (outer >= 1.0) return 1.0;
        // Along any ray from the centre, inner and outer both grow linearly, so this ratio is 0 on
        // the inner shell and 1 on the outer. With defaults, distance 58 and height 0 give inner
        // 1.115 and outer 0.906, a ratio of about 0.55, and a pressure of about 0.575.
        return smooth(0.0, 1.0, (inner - 1.0) / (inner - outer));
    }

    public static double screenPressure(Settings s, double distance, double height) {
        if (!finite(distance, height) || distance < 0.0) return 0.0;
        // The inner shell is shrunk by 4 horizontally and 2 vertically, with neither extent going
        // below 4, so screen pressure starts earlier than the physical push. With defaults the
        // ramp begins at 48 by 14.
        return shell(Math.max(4.0, s.radius - 4.0), Math.max(4.0, s.height - 2.0),
                s.fullRadius, s.fullHeight, distance, height);
    }

    public static double screenHeight(Settings s, double height) {
        // With defaults this ramps from height 14 to 22 and ignores horizontal distance.
        return Double.isFinite(height) ? smooth(Math.max(0.0, s.height - 2.0), s.fullHeight, height) : 0.0;
    }

    public static Force force(Settings s, double dx, double dz, double height) {
        double distance = Math.hypot(dx, dz);
        double p = pressure(s, distance, height);
        // radial and up are proportional to the gradient of the outer ellipsoid, so the split
        // between horizontal and vertical follows that shell's normal. At height 0, up is 0 and
        // all pressure goes horizontal.
        double radial = distance / (s.fullRadius * s.fullRadius);
        double up = Math.max(0.0, height) / (s.fullHeight * s.fullHeight);
        double norm = Math.hypot(radial, up);
        if (!finite(dx, dz, height, distance) || norm < 1.0e-12 || p == 0.0) {
            // A zero force still carries the configured speeds so that Force validation passes.
            return new Force(0.0, 0.0, 0.0, 0.0, s.acceleration, s.inwardSpeed, s.downwardSpeed);
        }
        return new Force(distance > 1.0e-6 ? dx / distance : 0.0,
                distance > 1.0e-6 ? dz / distance : 0.0,
                p * radial / norm, p * up / norm, s.acceleration, s.inwardSpeed, s.downwardSpeed);
    }

    public static Vec3 constrainMotion(Settings s, double dx, double dz, double height, Vec3 motion, boolean grounded) {
        if (!finite(dx, dz, height, motion.f_82479_, motion.f_82480_, motion.f_82481_)) return motion;
        Vec3 result = apply(force(s, dx, dz, height), motion, grounded);
        // apply pushes the velocity inward, then limitMotion ensures that the pushed step cannot
        // leave the shell.
        return limitMotion(s, dx, dz, height, result, grounded);
    }

    public static Vec3 limitMotion(Settings s, double dx, double dz, double height, Vec3 result, boolean grounded) {
        if (!finite(dx, dz, height, result.f_82479_, result.f_82480_, result.f_82481_)) return result;
        // Measure against a shell slightly inside the full boundary.
        double outerR = s.fullRadius - 0.35;
        double outerH = s.fullHeight - 0.35;
        // Grounded motion is measured on the ground plane and never moves vertically.
        double h = grounded ? 0.0 : Math.max(0.0, height);
        // Already past the inner shell: measure against the full boundary instead.
        if (Math.hypot(Math.hypot(dx, dz) / outerR, h / outerH) > 1.0) {
            outerR = s.fullRadius;
            outerH = s.fullHeight;
        }
        // Positions and steps are divided by the shell extents, so the shell becomes a unit sphere
        // and the clipping below is plain sphere geometry.
        Vec3 q = new Vec3(dx / outerR, h / outerH, dz / outerR);
        Vec3 step = new Vec3(result.f_82479_ / outerR, grounded ? 0.0 : result.f_82480_ / outerH,
                result.f_82481_ / outerR);
        Vec3 end = q.m_82549_(step);
        end = new Vec3(end.f_82479_, Math.max(0.0, end.f_82480_), end.f_82481_);
        // Inside the shell the bound is 1. Outside it, the bound is the current normalized
        // distance, so a step may hold or reduce that distance but never increase it.
        double bound = Math.max(1.0, q.m_82553_());
        if (end.m_82556_() <= bound * bound) return result;

        // At the centre there is no outward normal; pull the end point back onto the shell.
        if (q.m_82556_() < 1.0e-12) {
            Vec3 capped = end.m_82541_();
            return new Vec3(capped.f_82479_ * outerR,
                    grounded || result.f_82480_ < 0.0 ? result.f_82480_ : capped.f_82480_ * outerH,
                    capped.f_82481_ * outerR);
        }

        // Because q lies along the normal, the end point's squared length is the tangent's squared
        // length plus the square of (q length plus the outward component).
        Vec3 normal = q.m_82541_();
        double outward = step.m_82526_(normal);
        Vec3 tangent = step.m_82546_(normal.m_82490_(outward));
        double tangentLength = tangent.m_82553_();
        // Keeping the tangent just under the bound leaves a positive square root below, so some
        // outward or inward room always remains.
        if (tangentLength > bound * 0.999) tangent = tangent.m_82490_(bound * 0.999 / tangentLength);
        // This solves (|q| + allowed)² + |tangent|² = bound² for the outward component that puts
        // the end exactly on the bound.
        double allowed = Math.sqrt(Math.max(0.0, bound * bound - tangent.m_82556_())) - q.m_82553_();
        if (outward <= allowed) return result;
        Vec3 capped = tangent.m_82549_(normal.m_82490_(allowed));
        // Rising motion follows the capped step, but sinks no faster than downwardSpeed.
        double y = grounded || result.f_82480_ < 0.0
                ? result.f_82480_ : Math.max(capped.f_82480_ * outerH, -s.downwardSpeed);

        // Scale the horizontal end position back into the shell's cross-section
        // at the resulting height.
        double nextHeight = grounded ? 0.0 : Math.max(0.0, height + y);
        // This is the horizontal radius of the bound ellipsoid at nextHeight. For example, when
        // grounded with defaults and bound 1 it is 63.65.
        double allowedRadius = outerR * Math.sqrt(Math.max(0.0,
                bound * bound - nextHeight * nextHeight / (outerH * outerH)));
        double nextX = dx + capped.f_82479_ * outerR;
        double nextZ = dz + capped.f_82481_ * outerR;
        double nextRadius = Math.hypot(nextX, nextZ);
        double scale = nextRadius > allowedRadius ? allowedRadius / nextRadius : 1.0;
        return new Vec3(nextX * scale - dx, y, nextZ * scale - dz);
    }

    public static Vec3 apply(Force force, Vec3 motion, boolean grounded) {
        if (!finite(motion.f_82479_, motion.f_82480_, motion.f_82481_)) return motion;
        // Overall pressure is capped at 1. When grounded, the vertical weight is dropped and the
        // full pressure goes horizontal, provided a direction exists.
        double p = Math.min(1.0, Math.hypot(force.horizontal, force.vertical));
        double radial = grounded ? (force.radialX * force.radialX + force.radialZ * force.radialZ) > 0.0 ? p : 0.0 : force.horizontal;
        double up = grounded ? 0.0 : force.vertical;
        double norm = Math.hypot(radial, up);
        if (norm < 1.0e-12) return motion;
        Vec3 normal = new Vec3(force.radialX * radial / norm, up / norm, force.radialZ * radial / norm);
        double outward = motion.m_82526_(normal);
        // The inward-speed limit blends inwardSpeed and downwardSpeed by the weight of each axis
        // in the push.
        double cap = p * (force.inwardSpeed * radial + force.downwardSpeed * up) / norm;
        // Motion that already points inward faster than the limit is left alone.
        if (outward <= -cap) return motion;
        // Removes the outward component in proportion to p and adds an inward pull of acceleration
        // times p. For example, with p 1, outward 0.3 and acceleration 0.025, the result is
        // -0.025. With p 0.5 and outward 0.2, it is 0.0875.
        double next = Math.max(-cap, outward - Math.max(0.0, outward) * p - force.acceleration * p);
        Vec3 result = motion.m_82549_(normal.m_82490_(next - outward));
        // The push cannot make an airborne entity fall faster than downwardSpeed unless it was
        // already falling faster. Grounded motion keeps its original vertical speed.
        double y = grounded ? motion.f_82480_ : Math.max(result.f_82480_, Math.min(motion.f_82480_, -force.downwardSpeed));
        return new Vec3(result.f_82479_, y, result.f_82481_);
    }

    public static Vec3 constrainHorizontalInput(Force force, Vec3 input) {
        if (force.horizontal == 0.0 || !finite(input.f_82479_, input.f_82480_, input.f_82481_)) return input;
        // Remove the outward part of the input in proportion to the pressure,
        // keeping tangential steering.
        double scale = Math.max(1.0, Math.hypot(input.f_82479_, input.f_82481_));
        double x = input.f_82479_ / scale;
        double z = input.f_82481_ / scale;
        // For example, with horizontal 1 and input pointing straight outward, the whole input is
        // removed. Sideways input passes through, and vertical input is never changed.
        double outward = Math.max(0.0, x * force.radialX + z * force.radialZ) * force.horizontal;
        return new Vec3(x - outward * force.radialX, input.f_82480_, z - outward * force.radialZ);
    }
}
