package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import net.minecraft.world.phys.Vec3;

/**
 * Continuous trajectory for rain missiles, rebuilt from a fixed entry point
 * and landing point.
 */
public final class StarfallRainFlight {

    public static final int APPROACH_TICKS = 32;

    private StarfallRainFlight() {}

    public static Vec3 velocity(Vec3 entry, Vec3 landing) {
        // Scaled so the vertical component is always -2 per tick. A 10-block drop lands in 5
        // ticks. Equal heights divide by zero, and validEntry rejects them.
        return landing.m_82546_(entry).m_82490_(2 / (entry.f_82480_ - landing.f_82480_));
    }

    /** The origin behind and to the side of the entry point, based on the actual arc. */
    public static Vec3 source(Vec3 entry, Vec3 landing) {
        Vec3 velocity = velocity(entry, landing);
        // Horizontal perpendicular to the flight direction.
        Vec3 side = new Vec3(-velocity.f_82481_, 0, velocity.f_82479_).m_82541_();
        // 40 ticks of flight back along the arc, then 12 blocks to the side.
        return entry.m_82546_(velocity.m_82490_(40)).m_82549_(side.m_82490_(12));
    }

    /**
     * A cubic Bezier from the source to the recorded entry, with both control
     * points set along the flight velocity.
     */
    public static Vec3 approach(Vec3 entry, Vec3 landing, double ticksBeforeRelease) {
        // t is 0 at 32 or more ticks before release and 1 at release.
        double t = Math.max(0, Math.min(1, 1 - (ticksBeforeRelease / APPROACH_TICKS)));
        double inverse = 1 - t;
        Vec3 velocity = velocity(entry, landing);
        Vec3 source = source(entry, landing);
        Vec3 sourceControl = source.m_82549_(velocity.m_82490_(5));
        // The end tangent is 3 * (64/6) = 32 velocities per unit t. Since t advances 1/32 per
        // tick, the missile arrives at exactly the flight velocity, so the approach hands off to
        // velocity() without a jump.
        Vec3 entryControl = entry.m_82546_(velocity.m_82490_(64 / 6d));
        return source.m_82490_(inverse * inverse * inverse)
                .m_82549_(sourceControl.m_82490_(3 * inverse * inverse * t))
                .m_82549_(entryControl.m_82490_(3 * inverse * t * t))
                .m_82549_(entry.m_82490_(t * t * t));
    }

    public static boolean validEntry(Vec3 entry, Vec3 landing) {
        if (entry == null || landing == null
                || !Double.isFinite(entry.m_82556_()) || !Double.isFinite(landing.m_82556_())) {
            return false;
        }
        double height = entry.f_82480_ - landing.f_82480_;
        // Requires a 2 to 48.01 block drop and at most 20 blocks of horizontal travel.
        return height >= 2 && height <= 48.01
                && Math.hypot(entry.f_82479_ - landing.f_82479_, entry.f_82481_ - landing.f_82481_) <= 20;
    }
}
