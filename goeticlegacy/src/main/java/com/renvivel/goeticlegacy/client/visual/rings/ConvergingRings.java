/*
 * Computes, for a given age, the rings an effect shows as immutable lists of records that the
 * renderer draws. `sample` rejects invalid input, then produces either up to three flat rings that
 * rise and shrink, or delegates to `charge`. `charge` produces up to nine rings, from three pulses
 * of three orbits each, and each carries an arc band trailing behind it. Both paths filter through
 * `drawable`, which also requires values to stay well inside float range. The methods keep no
 * state; the result depends only on the arguments.
 */
package com.renvivel.goeticlegacy.client.visual.rings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class ConvergingRings {
    public enum Profile { RISING_ABSORPTION, INWARD_CHARGE }
    /**
     * Both durations are measured in ticks.
     */
    public static final int ABSORPTION_TICKS = 10, CHARGE_DRAIN_TICKS = 28;
    private ConvergingRings() {}

    /**
     * A ring whose band is null is drawn as a flat quad; a ring with a band is drawn only as a
     * swept arc.
     */
    public record Ring(Vec3 center, float radius, float yaw, float alpha,
                       int rgb, ArcBand band) {
        public Ring(Vec3 center, float radius, float yaw, float alpha, int rgb) {
            this(center, radius, yaw, alpha, rgb, null);
        }
        /**
         * Besides being finite, centre coordinates must stay under a quarter of the float maximum
         * and the radius under a sixteenth of it, and alpha must be visible (above 0.001). An
         * attached band must also pass its own check.
         */
        public boolean drawable() {
            return center != null && Double.isFinite(center.m_82556_())
                    && Float.isFinite(radius)
                    && Math.max(Math.max(Math.abs(center.f_82479_), Math.abs(center.f_82480_)),
                    Math.abs(center.f_82481_)) < Float.MAX_VALUE / 4f && radius > 0f
                    && radius < Float.MAX_VALUE / 16f && Float.isFinite(yaw)
                    && Float.isFinite(alpha) && alpha > .001f
                    && (band == null || band.drawable());
        }
    }

    /** Tapered swept arc trailing behind a ring. */
    public record ArcBand(float sweep, float width, float bank, float tailRadius,
                          float tailHeight, float materialFrom, float materialTo) {
        public ArcBand(float sweep, float width, float bank, float tailRadius,
                       float tailHeight) {
            // Without explicit bounds, the band covers the full material range, 0 to 1.
            this(sweep, width, bank, tailRadius, tailHeight, 0f, 1f);
        }
        /**
         * The sweep must lie strictly between 0 and 2π, the bank within ±0.5 radians, and the
         * material range must be ordered and inside [0, 1].
         */
        public boolean drawable() {
            return Float.isFinite(sweep) && sweep > 0f && sweep < 6.283185307179586d
                    && Float.isFinite(width) && width > 0f
                    && width < Float.MAX_VALUE / 16f && Float.isFinite(bank)
                    && Math.abs(bank) <= .5f && Float.isFinite(tailRadius)
                    && tailRadius > 0f && tailRadius < Float.MAX_VALUE / 16f
                    && Float.isFinite(materialFrom) && Float.isFinite(materialTo)
                    && materialFrom >= 0f && materialTo <= 1f
                    && materialFrom < materialTo && Float.isFinite(tailHeight)
                    && Math.abs(tailHeight) < Float.MAX_VALUE / 16f;
        }
        /**
         * Along the band, the angle sweeps backward from the ring's yaw by `sweep·t`, and the
         * radius moves linearly toward `tailRadius`. The height climbs by `tailHeight·t` and is
         * tilted by the bank. For example, at t = 0 the point sits at the ring's own radius and
         * yaw, raised by r·sin(yaw)·sin(bank).
         */
        public Vec3 point(Ring ring, double t) {
            double angle = ring.yaw() - sweep * t;
            double r = ring.radius() + (tailRadius - ring.radius()) * t;
            return ring.center().m_82520_(Math.cos(angle) * r,
                    tailHeight * t + Math.sin(angle) * r * Math.sin(bank),
                    Math.sin(angle) * r);
        }
    }

    /**
     * The age must lie in [0, duration); otherwise the result is an empty list.
     */
    public static List<Ring> sample(Profile profile, Vec3 feet, double height,
                                     double scale, int rgb, double age, double duration) {
        if (profile == null || feet == null || !Double.isFinite(feet.m_82556_())
                || !Double.isFinite(height) || height <= 0 || !Double.isFinite(scale)
                || scale <= 0 || !Double.isFinite(age) || !Double.isFinite(duration)
                || age < 0 || age >= duration || duration <= 0) return List.of();
        ArrayList<Ring> rings = new ArrayList<>(6);
        if (profile == Profile.RISING_ABSORPTION) {
            // The clock rescales any duration onto 0..10 ticks.
            double clock = age / duration * ABSORPTION_TICKS;
            for (int i = 0; i < 3; ++i) {
                // Ring i starts at clock 2i and lives for 6 clock units. At clock 5, for example,
                // p is 5/6, 1/2 and 1/6 for the three rings.
                double p = (clock - i * 2.0) / 6.0;
                if (p <= 0 || p >= 1) continue;
                // Each ring rises from 0.08 to 0.08 + 0.9·height, shrinks from 2.4·scale to
                // 0.35·scale, and fades in and out through sin(πp)·0.85.
                rings.add(new Ring(feet.m_82520_(0, .08 + height * .9 * p, 0),
                        (float)(scale * (2.4 - 2.05 * p)),
                        (float)(clock * .07 + i * .35),
                        (float)(Math.sin(Math.PI * p) * .85), rgb));
            }
            rings.removeIf(ring -> !ring.drawable());
            return List.copyOf(rings);
        }
        // Any profile other than `RISING_ABSORPTION` uses the charge pattern, with `duration`
        // serving as the end of emission.
        return charge(feet, height, scale, rgb, age, duration);
    }

    /** Rolling swept-arc bands: a pulse of three orbits every twenty ticks. */
    public static List<Ring> charge(Vec3 feet, double height, double scale, int rgb,
                                    double age, double emissionEnd) {
        // Rings keep draining for `CHARGE_DRAIN_TICKS` after emission ends, so an age up to that
        // point still yields output.
        if (feet == null || !Double.isFinite(feet.m_82556_()) || !Double.isFinite(height)
                || height <= 0 || !Double.isFinite(scale) || scale <= 0
                || !Double.isFinite(age) || age <= 0
                || !Double.isFinite(emissionEnd) || emissionEnd <= 0
                || age >= emissionEnd + ConvergingRings.CHARGE_DRAIN_TICKS) return List.of();
        ArrayList<Ring> result = new ArrayList<>(6);
        // An orbit is born at pulse·20 + orbit·2 and is gone by about born + 35, so earlier pulses
        // are skipped. For example, age 60 gives floor(25/20) = 1, and pulses 1 to 3 are checked.
        long first = Math.max(0, (long) Math.floor(
                (age - ConvergingRings.CHARGE_DRAIN_TICKS - 7d) / 20d));
        for (long pulse = first; pulse <= first + 2; ++pulse) {
            for (int orbit = 0; orbit < 3; ++orbit) {
                double born = pulse * 20d + orbit * 2d;
                // Orbits born after emission ends, or not yet born, are skipped.
                if (born >= emissionEnd || born >= age) continue;
                double travel = orbit == 0 ? 24d : 28d;
                // The emitted window [born, born + 7] is clipped to emission end and the current
                // age. Its start is pushed later so that no part is older than `travel`.
                double from = Math.max(born, age - travel + .001d);
                double to = Math.min(born + 7d, Math.min(emissionEnd, age));
                if (to - from <= .001d) continue;
                // Head and tail are fractions of the travel time; the head is always at least the
                // tail because `from` ≤ `to`.
                double head = (age - from) / travel;
                double tail = (age - to) / travel;
                // Orbit 0 is a wide outer ring (5.5); orbits 1 and 2 are tight, at 1.12 and 1.30.
                double radius = orbit == 0 ? 5.5d : 1.12d + (orbit - 1) * .18d;
                // The outer orbit eases quadratically, while the inner ones use a fifth power, so
                // they hold their radius longer before collapsing.
                double headEase = orbit == 0 ? head * head : Math.pow(head, 5d);
                double tailEase = orbit == 0 ? tail * tail : Math.pow(tail, 5d);
                double baseHeight = orbit == 0 ? 1.12d : .28d + (orbit - 1) * .4d;
                // Height moves from `baseHeight·height` (1.12, 0.28 or 0.68) toward 0.52·height as
                // the ease grows.
                double headY = height * (baseHeight + (.52d - baseHeight) * headEase);
                double tailY = height * (baseHeight + (.52d - baseHeight) * tailEase);
                // The sweep is 0.45 radians per tick of window, at most 3.15 for a full 7-tick
                // window. The material bounds place the window within the 7-tick emission span.
                ArcBand band = new ArcBand((float)((to - from) * .45d),
                        (float)(scale * (orbit == 0 ? .46d : .32d + (orbit - 1) * .04d)),
                        orbit == 0 ? .12f : orbit == 1 ? -.16f : .19f,
                        (float)(scale * Math.max(.001d, radius * (1d - tailEase))),
                        (float)(tailY - headY), (float)((from - born) / 7d),
                        (float)((to - born) / 7d));
                // The ring marks the band's head, and its radius collapses toward a floor of
                // 0.001·scale as `headEase` nears 1.
                result.add(new Ring(feet.m_82520_(0d, headY, 0d),
                        (float)(scale * Math.max(.001d, radius * (1d - headEase))),
                        (float)(age * .15d - from * .45d + orbit * 2.7d),
                        .88f, rgb, band));
            }
        }
        result.removeIf(ring -> !ring.drawable());
        return List.copyOf(result);
    }
}
