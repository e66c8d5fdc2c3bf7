/*
 * Computes a soft boundary around a starfall arena as an ellipsoid shell: inside the inner radius
 * and height nothing happens, between the inner and full extents a smoothstep pressure rises from
 * 0 to 1, and beyond them it is 1. Positions come in as offsets from the center plus a height
 * above it. force turns pressure into an outward direction with horizontal and vertical weights.
 * apply slows or reverses motion along that direction, and limitMotion clips the step so it cannot
 * leave the full ellipsoid. constrainMotion runs the three in that order, and
 * constrainHorizontalInput strips the outward part of movement input.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import net.minecraft.world.phys.Vec3;

public final class StarfallBoundaryRules {
    /**
     * Defaults used by defaults(); Force separately rejects values above 0.06, 0.5 and 0.25, so
     * larger Settings values make force throw.
     */
    public static final double RETURN_ACCELERATION = 0.025D;
    public static final double MAX_INWARD_SPEED = 0.22D;
    public static final double MAX_DOWNWARD_SPEED = 0.16D;

    private StarfallBoundaryRules() {
    }

    public record Settings(double radius, double fullRadius, double height, double fullHeight,
                           int graceTicks, double registrationRadius, double acceleration,
                           double inwardSpeed, double downwardSpeed) {
        /**
         * Requires finite values, inner extents of at least 4, full extents strictly larger, and
         * positive speeds, so the later divisions by radius, height and the shell gap never divide
         * by zero.
         */
        public Settings {
            if (!finite(radius, fullRadius, height, fullHeight, registrationRadius, acceleration,
                    inwardSpeed, downwardSpeed)
                    || radius < 4.0D
                    || fullRadius <= radius
                    || height < 4.0D
                    || fullHeight <= height
                    || graceTicks < 0
                    || registrationRadius < fullRadius
                    || acceleration <= 0.0D
                    || inwardSpeed <= 0.0D
                    || downwardSpeed <= 0.0D) {
                throw new IllegalArgumentException("Invalid boundary settings");
            }
        }
    }

    public record Force(double radialX, double radialZ, double horizontal, double vertical,
                        double acceleration, double inwardSpeed, double downwardSpeed) {
        public Force {
            double planarRadiusSquared = radialX * radialX + radialZ * radialZ;
            // A nonzero horizontal weight demands a unit radial vector within 1e-5, and both
            // weights must stay within 0..1.
            if (!finite(radialX, radialZ, horizontal, vertical, acceleration, inwardSpeed, downwardSpeed)
                    || planarRadiusSquared > 1.00001D
                    || horizontal < 0.0D || horizontal > 1.0D
                    || vertical < 0.0D || vertical > 1.0D
                    || (horizontal > 0.0D && Math.abs(planarRadiusSquared - 1.0D) > 0.00001D)
                    || acceleration <= 0.0D || acceleration > 0.06D
                    || inwardSpeed <= 0.0D || inwardSpeed > 0.5D
                    || downwardSpeed <= 0.0D || downwardSpeed > 0.25D) {
                throw new IllegalArgumentException("Invalid boundary force");
            }
        }

        public boolean present() {
            return this.horizontal > 0.0D || this.vertical > 0.0D;
        }
    }

    /**
     * Pressure starts 52 blocks out or 16 up and is full at 64 and 22; registration reaches 72.
     */
    public static Settings defaults() {
        return new Settings(52.0D, 64.0D, 16.0D, 22.0D, 0, 72.0D,
                RETURN_ACCELERATION, MAX_INWARD_SPEED, MAX_DOWNWARD_SPEED);
    }

    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Smoothstep: clamp t to 0..1, then 3t² − 2t³; t = 0.5 gives 0.5 and t = 0.25 gives 0.15625.
     */
    private static double smooth(double edge0, double edge1, double value) {
        double t = Math.max(0.0D, Math.min(1.0D, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0D - 2.0D * t);
    }

    public static double pressure(Settings settings, double horizontalDistance, double verticalDistance) {
        if (!finite(horizontalDistance, verticalDistance) || horizontalDistance < 0.0D) {
            return 0.0D;
        }
        return shell(settings.radius, settings.height, settings.fullRadius, settings.fullHeight,
                horizontalDistance, verticalDistance);
    }

    private static double shell(double innerRadius, double innerHeight, double outerRadius, double outerHeight,
                                double horizontalDistance, double verticalDistance) {
        // Only height above the center counts; anything below is treated as level with it.
        double height = Math.max(0.0D, verticalDistance);
        double inner = Math.hypot(horizontalDistance / innerRadius, height / innerHeight);
        double outer = Math.hypot(horizontalDistance / outerRadius, height / outerHeight);
        if (inner <= 1.0D) return 0.0D;
        if (outer >= 1.0D) return 1.0D;
        // inner and outer are the point's normalized distance to each ellipsoid, and (inner −
        // 1)/(inner − outer) is how far between them it lies; with defaults at 58 blocks, level:
        // inner ≈ 1.115, outer ≈ 0.906, t ≈ 0.55, pressure ≈ 0.58.
        return smooth(0.0D, 1.0D, (inner - 1.0D) / (inner - outer));
    }

    /**
     * The same shell, started 4 blocks further in and 2 lower (48 and 14 with defaults) and
     * floored at 4, so screen effects begin before the push does.
     */
    public static double screenPressure(Settings settings, double horizontalDistance, double verticalDistance) {
        if (!finite(horizontalDistance, verticalDistance) || horizontalDistance < 0.0D) {
            return 0.0D;
        }

        double inner = Math.max(4.0D, settings.radius - 4.0D);
        double innerHeight = Math.max(4.0D, settings.height - 2.0D);
        return shell(inner, innerHeight, settings.fullRadius, settings.fullHeight,
                horizontalDistance, verticalDistance);
    }

    /**
     * A height-only ramp from 2 below height up to fullHeight; with defaults it runs from 14 to
     * 22, so 18 gives 0.5.
     */
    public static double screenHeight(Settings settings, double verticalDistance) {
        if (!Double.isFinite(verticalDistance)) {
            return 0.0D;
        }

        double start = Math.max(0.0D, settings.height - 2.0D);
        return smooth(start, settings.fullHeight, verticalDistance);
    }

    public static Force force(Settings settings, double centerX, double centerZ, double verticalDistance) {
        double horizontalDistance = Math.hypot(centerX, centerZ);
        double pressure = pressure(settings, horizontalDistance, verticalDistance);
        // The weights follow the gradient of the full ellipsoid (distance over the squared extent)
        // and are normalized by scale, so their combined length equals the pressure.
        double horizontal = horizontalDistance / (settings.fullRadius * settings.fullRadius);
        double vertical = Math.max(0.0D, verticalDistance) / (settings.fullHeight * settings.fullHeight);
        double scale = Math.hypot(horizontal, vertical);
        // Zero pressure, a point at the exact center, or non-finite input gives an all-zero force
        // that still carries the speeds, so present() is false.
        if (!finite(centerX, centerZ, verticalDistance, horizontalDistance) || scale < 0.000000000001D || pressure == 0.0D) {
            return new Force(0.0D, 0.0D, 0.0D, 0.0D, settings.acceleration, settings.inwardSpeed, settings.downwardSpeed);
        }

        return new Force(
                horizontalDistance > 0.000001D ? centerX / horizontalDistance : 0.0D,
                horizontalDistance > 0.000001D ? centerZ / horizontalDistance : 0.0D,
                pressure * horizontal / scale,
                pressure * vertical / scale,
                settings.acceleration,
                settings.inwardSpeed,
                settings.downwardSpeed
        );
    }

    /**
     * Non-finite input returns the motion unchanged; otherwise it pushes first, then clips.
     */
    public static Vec3 constrainMotion(Settings settings, double centerX, double centerZ,
                                       double verticalDistance, Vec3 motion, boolean onGround) {
        if (!finite(centerX, centerZ, verticalDistance, motion.f_82479_, motion.f_82480_, motion.f_82481_)) {
            return motion;
        }

        Force force = force(settings, centerX, centerZ, verticalDistance);
        Vec3 constrained = apply(force, motion, onGround);
        return limitMotion(settings, centerX, centerZ, verticalDistance, constrained, onGround);
    }

    public static Vec3 limitMotion(Settings settings, double centerX, double centerZ,
                                   double verticalDistance, Vec3 motion, boolean onGround) {
        if (!finite(centerX, centerZ, verticalDistance, motion.f_82479_, motion.f_82480_, motion.f_82481_)) {
            return motion;
        }

        // Works in normalized space where the boundary is the unit sphere, using an ellipsoid 0.35
        // blocks inside the full one, and switching to the full one once the entity is past that
        // margin.
        double radius = settings.fullRadius - 0.35D;
        double height = settings.fullHeight - 0.35D;
        // On the ground, height and vertical motion are ignored, so only the horizontal ring
        // matters.
        double baseHeight = onGround ? 0.0D : Math.max(0.0D, verticalDistance);
        if (Math.hypot(Math.hypot(centerX, centerZ) / radius, baseHeight / height) > 1.0D) {
            radius = settings.fullRadius;
            height = settings.fullHeight;
        }
        Vec3 base = new Vec3(centerX / radius, baseHeight / height, centerZ / radius);
        Vec3 delta = new Vec3(
                motion.f_82479_ / radius,
                onGround ? 0.0D : motion.f_82480_ / height,
                motion.f_82481_ / radius
        );

        Vec3 result = base.m_82549_(delta);
        result = new Vec3(result.f_82479_, Math.max(0.0D, result.f_82480_), result.f_82481_);
        // allowed is 1, or the current normalized distance if already outside, so an entity beyond
        // the edge may keep its distance but not grow it; any step ending within allowed passes
        // unchanged.
        double allowed = Math.max(1.0D, base.m_82553_());
        if (result.m_82556_() <= allowed * allowed) return motion;
        // At the exact center there is no outward normal, so the step is rescaled along its own
        // direction to land on the boundary, keeping grounded or downward vertical motion.
        if (base.m_82556_() < 0.000000000001D) {
            Vec3 direction = result.m_82541_();
            return new Vec3(direction.f_82479_ * radius,
                    onGround || motion.f_82480_ < 0.0D ? motion.f_82480_ : direction.f_82480_ * height,
                    direction.f_82481_ * radius);
        }

        // Splits the step into an outward part along the position's direction and a tangential
        // rest; the tangent is capped just below allowed so a little outward room always remains.
        Vec3 normal = base.m_82541_();
        double maxOutward = delta.m_82526_(normal);
        Vec3 tangent = delta.m_82546_(normal.m_82490_(maxOutward));
        double tangentSquared = tangent.m_82556_();
        if (tangentSquared > (allowed * 0.999D) * (allowed * 0.999D)) {
            tangent = tangent.m_82490_((allowed * 0.999D) / Math.sqrt(tangentSquared));
        }
        // Picks the outward step s with (|base| + s)² + |tangent|² = allowed², so the end point
        // lies on the allowed sphere; |base| = 0.9, |tangent| = 0.3 and allowed = 1 give s = √0.91
        // − 0.9 ≈ 0.054.
        double allowedOutward = Math.sqrt(Math.max(0.0D,
                allowed * allowed - tangent.m_82556_())) - base.m_82553_();
        if (maxOutward <= allowedOutward) return motion;
        result = tangent.m_82549_(normal.m_82490_(allowedOutward));
        double outputHeight;
        // Rising or level airborne motion takes the clipped height, but never below
        // −downwardSpeed; falling or grounded motion keeps its own vertical speed.
        if (!onGround && motion.f_82480_ >= 0.0D) {
            outputHeight = Math.max(result.f_82480_ * height, -settings.downwardSpeed);
        } else outputHeight = motion.f_82480_;
        // Because the vertical part may differ from the clipped one, the horizontal end point is
        // checked again against the ellipse slice at the new height and pulled toward the center
        // axis if it is past it.
        double nextHeight = onGround ? 0.0D : Math.max(0.0D, verticalDistance + outputHeight);
        double maxHorizontal = radius * Math.sqrt(Math.max(0.0D,
                allowed * allowed - (nextHeight * nextHeight) / (height * height)));
        double nextX = centerX + result.f_82479_ * radius;
        double nextZ = centerZ + result.f_82481_ * radius;
        double horizontal = Math.hypot(nextX, nextZ);
        double scale = horizontal > maxHorizontal ? maxHorizontal / horizontal : 1.0D;
        return new Vec3(
                nextX * scale - centerX,
                outputHeight,
                nextZ * scale - centerZ
        );
    }

    /**
     * Moves velocity along the boundary normal inward: outward speed is removed in proportion to
     * magnitude, then extra inward acceleration is added, with the inward speed capped.
     */
    public static Vec3 apply(Force force, Vec3 motion, boolean onGround) {
        if (!finite(motion.f_82479_, motion.f_82480_, motion.f_82481_)) {
            return motion;
        }
        double magnitude = Math.min(1.0D, Math.hypot(force.horizontal, force.vertical));
        // On the ground the whole magnitude acts horizontally whenever there is a radial
        // direction, since the vertical part cannot act there.
        double radial = onGround
                ? force.radialX * force.radialX + force.radialZ * force.radialZ > 0.0D ? magnitude : 0.0D
                : force.horizontal;
        double upward = onGround ? 0.0D : force.vertical;
        double scale = Math.hypot(radial, upward);
        if (scale < 0.000000000001D) return motion;
        Vec3 normal = new Vec3(force.radialX * radial / scale, upward / scale, force.radialZ * radial / scale);
        double outward = motion.m_82526_(normal);
        // The cap blends inwardSpeed and downwardSpeed by the normal's horizontal and vertical
        // shares; motion already moving inward faster than the cap is left alone.
        double cap = magnitude * (force.inwardSpeed * radial + force.downwardSpeed * upward) / scale;
        if (outward <= -cap) return motion;
        // At full horizontal pressure with defaults, outward 0.1 becomes 0.1 − 0.1 − 0.025 =
        // −0.025, outward −0.1 becomes −0.125, and nothing goes below −0.22.
        double limited = Math.max(-cap, outward - Math.max(0.0D, outward) * magnitude
                - force.acceleration * magnitude);
        Vec3 adjusted = motion.m_82549_(normal.m_82490_(limited - outward));
        // Airborne vertical speed is kept at or above the smaller of the original speed and
        // −downwardSpeed, so the push never drives an entity down faster than it was already going
        // or faster than downwardSpeed.
        return new Vec3(adjusted.f_82479_,
                onGround ? motion.f_82480_ : Math.max(adjusted.f_82480_,
                        Math.min(motion.f_82480_, -force.downwardSpeed)),
                adjusted.f_82481_);
    }

    /**
     * Horizontal input longer than 1 is normalized first, then its outward share is removed in
     * proportion to horizontal; at full pressure straight-outward input drops to zero, sideways
     * input is untouched, and Y passes through.
     */
    public static Vec3 constrainHorizontalInput(Force force, Vec3 input) {
        if (force.horizontal == 0.0D || !finite(input.f_82479_, input.f_82480_, input.f_82481_)) {
            return input;
        }
        double inputLength = Math.max(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
        double x = input.f_82479_ / inputLength;
        double z = input.f_82481_ / inputLength;
        double outward = Math.max(0.0D, x * force.radialX + z * force.radialZ) * force.horizontal;
        return new Vec3(x - outward * force.radialX, input.f_82480_, z - outward * force.radialZ);
    }
}
