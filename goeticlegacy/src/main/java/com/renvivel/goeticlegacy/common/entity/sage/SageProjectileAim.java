/*
 * Computes an aim point at the target's bounding-box center, shifted by its horizontal velocity
 * over the projectile's estimated flight time.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SageProjectileAim {
    private SageProjectileAim() {
    }

    public static Vec3 basic(Vec3 origin, LivingEntity target, double speed) {
        return basic(origin, target.m_20191_(), target.m_20184_(), speed);
    }

    static Vec3 basic(Vec3 origin, AABB targetBounds, Vec3 targetVelocity, double speed) {
        var targetCenter = targetBounds.m_82399_();
        // Flight time is distance divided by speed, capped at 6 ticks; for example, a distance of
        // 12 at speed 3 gives a lead of 4, so a velocity of (0.5,-0.1,0) shifts the aim by
        // (2,0,0).
        var lead = Math.min(6.0D, origin.m_82554_(targetCenter) / speed);
        return targetCenter.m_82549_(horizontalVelocity(targetVelocity).m_82490_(lead));
    }

    public static Vec3 horizontalVelocity(Vec3 velocity) {
        return new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
    }
}
