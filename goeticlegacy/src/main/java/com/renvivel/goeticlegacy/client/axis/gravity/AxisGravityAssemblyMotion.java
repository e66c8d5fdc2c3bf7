/*
 * Builds and evaluates a per-sample flight path in timed stages. The path waits at the source,
 * lifts, arcs along a sideways bow to a near point, and settles onto a landing point that circles
 * the anchor. prepare derives delay, stage ends, lift height and bow from one hashed value of seed
 * and sampleKey, so each sample gets a repeatable but distinct path. All times are scaled to a
 * duration of at most 54 ticks. Path.position picks the stage by age in seconds and blends it with
 * hermite. Adjacent stages share their boundary position and velocity, so the motion has no jumps.
 */
package com.renvivel.goeticlegacy.client.axis.gravity;

import net.minecraft.world.phys.Vec3;

/** Quintic Hermite path that lifts a source point and carries it onto an orbiting landing point. */
public final class AxisGravityAssemblyMotion {
    /**
     * 40 degrees per second in radians, matching t measured in seconds.
     */
    private static final double OMEGA = Math.toRadians(40.0);

    private AxisGravityAssemblyMotion() {}

    public record Path(Vec3 source, Vec3 lift, Vec3 near, Vec3 landing,
                       Vec3 liftVelocity, Vec3 nearVelocity, Vec3 landingVelocity,
                       Vec3 landingAcceleration, Vec3 bow, double delay,
                       double liftEnd, double approachEnd, double duration,
                       double startTick, long endTick) {
        public Vec3 position(double ageTicks, Vec3 currentTarget) {
            double t = ageTicks / 20.0;
            if (t <= delay) return source;
            // Once the path has run its course, follow the current target directly.
            if (t >= duration) return currentTarget;
            // The lift starts at rest and reaches lift with liftVelocity. Passing the stage length
            // as h keeps per-second velocities in the right units.
            if (t < liftEnd) return hermite(source, Vec3.f_82478_, Vec3.f_82478_, lift,
                    liftVelocity, Vec3.f_82478_, liftEnd - delay, (t - delay) / (liftEnd - delay));
            if (t < approachEnd) {
                double u = (t - liftEnd) / (approachEnd - liftEnd);
                return hermite(lift, liftVelocity, Vec3.f_82478_, near, nearVelocity, Vec3.f_82478_,
                        approachEnd - liftEnd, u).m_82549_(bow.m_82490_(Math.pow(Math.sin(Math.PI * u), 3.0)));
            }
            // The final stage arrives with the orbit's velocity and acceleration, which eases the
            // hand-off to currentTarget once t reaches duration.
            return hermite(near, nearVelocity, Vec3.f_82478_, landing,
                    landingVelocity, landingAcceleration, duration - approachEnd,
                    (t - approachEnd) / (duration - approachEnd));
        }

        /** Zero until the lift ends, then eases to one by the end of the path. */
        public double alignment(double ageTicks) {
            // With liftEnd 0.5 s and duration 2.7 s, age 32 ticks gives 1.6 s, then 0.5, which
            // smooths to 0.5.
            return smooth((ageTicks / 20.0 - liftEnd) / (duration - liftEnd));
        }
    }

    public static Path prepare(Vec3 anchor, Vec3 offsetAtArrival, Vec3 source, long seed,
                               long sampleKey, long startTick, long deadline) {
        // Clamped to 1..54 ticks, so a deadline at or before startTick still gives a 1-tick path.
        double durationTicks = Math.max(1, Math.min(54, deadline - startTick));
        double duration = durationTicks / 20.0;
        // Every stage time shrinks in proportion, so a 27-tick path runs each stage at half
        // length.
        double scale = durationTicks / 54.0;
        long hash = mix(seed ^ sampleKey);
        // Separate hash bit fields drive delay, lift span, approach, height and bow, so these
        // values vary independently. Delay is 0..0.16 s times scale.
        double delay = ((hash >>> 7) & 31) / 31.0 * 0.16 * scale;
        double liftEnd = delay + (0.50 + ((hash >>> 35) & 15) / 15.0 * 0.12) * scale;
        // 2.08..2.23 s unscaled, which leaves at least 0.47 s of the 2.7 s full duration for the
        // settle.
        double approachEnd = (2.08 + ((hash >>> 15) & 31) / 31.0 * 0.15) * scale;
        Vec3 landing = anchor.m_82549_(offsetAtArrival);
        Vec3 horizontal = new Vec3(anchor.f_82479_ - source.f_82479_, 0,
                anchor.f_82481_ - source.f_82481_).m_82541_();
        Vec3 lift = source.m_82549_(horizontal.m_82490_(0.14))
                .m_82520_(0, 1.0 + ((hash >>> 25) & 7) / 7.0 * 0.15, 0);
        Vec3 direction = landing.m_82546_(lift).m_82541_();
        // The near point is 0.32 short of landing on the line from lift.
        Vec3 near = landing.m_82546_(direction.m_82490_(0.32));
        // (-ωz, 0, ωx) is the velocity of a point rotating about anchor at OMEGA; the acceleration
        // −ω²·offset points back to the anchor.
        Vec3 orbitVelocity = new Vec3(-OMEGA * offsetAtArrival.f_82481_, 0,
                OMEGA * offsetAtArrival.f_82479_);
        Vec3 orbitAcceleration = new Vec3(-OMEGA * OMEGA * offsetAtArrival.f_82479_, 0,
                -OMEGA * OMEGA * offsetAtArrival.f_82481_);
        // Dividing by scale makes shorter paths move proportionally faster.
        Vec3 liftVelocity = horizontal.m_82490_(0.7 / scale).m_82520_(0, 1.25 / scale, 0);
        Vec3 nearVelocity = direction.m_82490_(0.9 / scale).m_82549_(orbitVelocity.m_82490_(0.55));
        // The bow is horizontal and perpendicular to the approach, with signed size −0.19..+0.19.
        Vec3 tangent = new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_)
                .m_82490_((((hash >>> 44) & 7) / 7.0 - 0.5) * 0.38);
        return new Path(source, lift, near, landing, liftVelocity, nearVelocity,
                orbitVelocity, orbitAcceleration, tangent, delay,
                liftEnd, approachEnd, duration, startTick, startTick + (long) durationTicks);
    }

    /** Quintic Hermite position with exact endpoint value, slope, and second derivative. */
    private static Vec3 hermite(Vec3 p0, Vec3 v0, Vec3 a0, Vec3 p1, Vec3 v1, Vec3 a1,
                                double h, double u) {
        Vec3 m0 = v0.m_82490_(h);
        Vec3 m1 = v1.m_82490_(h);
        Vec3 k0 = a0.m_82490_(h * h / 2.0);
        Vec3 b0 = p1.m_82546_(p0).m_82546_(m0).m_82546_(k0);
        Vec3 b1 = m1.m_82546_(m0).m_82546_(k0.m_82490_(2.0));
        Vec3 b2 = a1.m_82490_(h * h).m_82546_(k0.m_82490_(2.0));
        Vec3 c0 = b0.m_82490_(10.0).m_82546_(b1.m_82490_(4.0)).m_82549_(b2.m_82490_(0.5));
        Vec3 c1 = b0.m_82490_(-15.0).m_82549_(b1.m_82490_(7.0)).m_82546_(b2);
        Vec3 c2 = b0.m_82490_(6.0).m_82546_(b1.m_82490_(3.0)).m_82549_(b2.m_82490_(0.5));
        // Horner form of p0 + m0·u + k0·u² + c0·u³ + c1·u⁴ + c2·u⁵.
        return p0.m_82549_(m0.m_82549_(k0.m_82549_(c0.m_82549_(c1.m_82549_(c2.m_82490_(u)).m_82490_(u)).m_82490_(u)).m_82490_(u)).m_82490_(u));
    }

    private static double smooth(double u) {
        u = Math.max(0, Math.min(1, u));
        return u * u * (3 - 2 * u);
    }

    private static long mix(long value) {
        // Spreads the input bits, so nearby sampleKeys produce unrelated bit fields.
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec55L;
        return value ^ (value >>> 33);
    }
}
