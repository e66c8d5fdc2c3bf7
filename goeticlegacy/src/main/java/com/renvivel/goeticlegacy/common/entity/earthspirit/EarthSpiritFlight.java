/*
 * Holds stateless flight rules for an earth spirit. It picks follow or wander from the distance to
 * the owner, samples a wander offset and bends it toward a target, eases velocity toward a desired
 * step, and vetoes movement that is not allowed. The caller carries velocity between ticks by
 * feeding steer's result back in on the next call.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EarthSpiritFlight {
    private EarthSpiritFlight() {
    }

    /**
     * Within 0.1 of the goal, or with no allowed speed, velocity is halved as a brake. Otherwise
     * the target speed is 0.3 × distance, capped at maxSpeed, and velocity moves 20% toward it;
     * from rest with a step of 2 and max 1, that gives 0.12 along the step.
     */
    public static Vec3 steer(Vec3 velocity, Vec3 desiredStep, double maxSpeed) {
        double distance = desiredStep.m_82553_();
        if (distance < 0.1D || maxSpeed <= 0.0D) {
            return velocity.m_82490_(0.5D);
        }
        double targetSpeed = Math.min(maxSpeed, distance * 0.3D);
        Vec3 desired = desiredStep.m_82490_(targetSpeed / distance);
        Vec3 steer = desired.m_82546_(velocity);
        Vec3 next = velocity.m_82549_(steer.m_82490_(0.2D));
        if (next.m_82556_() > maxSpeed * maxSpeed) {
            next = next.m_82541_().m_82490_(maxSpeed);
        }
        return next;
    }

    public static Vec3 safeMovement(Vec3 desired, AABB inactiveBounds,
            EarthSpiritLifecycle.State lifecycle,
            EarthSpiritEntity.Behavior behavior,
            Predicate<AABB> withinHorizontalRange) {
        // && binds tighter than ||, so this passes only for a LIVE spirit whose behaviour is
        // FOLLOW or WANDER.
        if (lifecycle != EarthSpiritLifecycle.State.LIVE
                || behavior != EarthSpiritEntity.Behavior.FOLLOW
                        && behavior != EarthSpiritEntity.Behavior.WANDER) {
            return Vec3.f_82478_;
        }

        // Reject non-finite movement and movement leaving the allowed bounds.
        if (!Double.isFinite(desired.f_82479_) || !Double.isFinite(desired.f_82480_)
                || !Double.isFinite(desired.f_82481_)
                || !withinHorizontalRange.test(inactiveBounds.m_82369_(desired))) {
            return Vec3.f_82478_;
        }
        return desired;
    }

    /**
     * minY is inclusive and maxYExclusive is exclusive; with a limit of 256, a box whose top is
     * exactly 256 fails.
     */
    public static boolean withinHeight(AABB inactiveBounds, int minY, int maxYExclusive) {
        return inactiveBounds.f_82289_ >= minY && inactiveBounds.f_82292_ < maxYExclusive;
    }

    /**
     * Follows the owner while the box centres are within the given range,
     * otherwise wanders.
     */
    public static EarthSpiritEntity.Behavior movementBehavior(
            AABB inactiveBounds, AABB ownerBounds, double followRange) {
        if (ownerBounds == null) {
            return EarthSpiritEntity.Behavior.WAIT_OWNER;
        }
        // Comparing squared distance to squared range avoids a square root, and a spirit exactly
        // at the range still follows.
        return inactiveBounds.m_82399_().m_82557_(ownerBounds.m_82399_()) <= followRange * followRange
                ? EarthSpiritEntity.Behavior.FOLLOW
                : EarthSpiritEntity.Behavior.WANDER;
    }

    // Samples a local wander offset at a horizontal radius of 2 to 6 blocks.
    public static Vec3 wanderOffset(
            double angleSample, double radiusSample, double verticalSample) {
        // Samples are taken from 0 to 1. Samples 0.25, 0.5 and 1.0 give radius 4, a quarter turn
        // and a vertical lift of 2, so the offset is about (0, 2, 4).
        double radius = 2.0D + radiusSample * 4.0D;
        double angle = angleSample * Math.PI * 2.0D;
        return new Vec3(
                Math.cos(angle) * radius,
                (verticalSample - 0.5D) * 4.0D,
                Math.sin(angle) * radius);
    }

    // Bends the sampled wander offset toward the target while keeping its length.
    public static Vec3 wanderToward(Vec3 fallback, Vec3 targetOffset, double targetAffinity) {
        // Blends the unit fallback and target directions by affinity and restores the fallback's
        // length. Opposite directions at affinity 0.5 cancel, so the fallback is kept. Clamping y
        // to ±2 afterwards can shorten the result.
        if (targetOffset == null || targetOffset.m_82556_() < 0.01D
                || !Double.isFinite(targetOffset.m_82556_())) {
            return fallback;
        }
        double affinity = Math.max(0.0D, Math.min(1.0D, targetAffinity));
        Vec3 blended = fallback.m_82541_().m_82490_(1.0D - affinity)
                .m_82549_(targetOffset.m_82541_().m_82490_(affinity));
        if (blended.m_82556_() < 1.0E-6D) {
            return fallback;
        }
        Vec3 direction = blended.m_82541_().m_82490_(fallback.m_82553_());
        return new Vec3(direction.f_82479_, Math.max(-2.0D, Math.min(2.0D, direction.f_82480_)), direction.f_82481_);
    }
}
