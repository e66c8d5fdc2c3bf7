/*
 * Moves a cavalry body by heading and speed for the combat goal, and falls back to ordinary move
 * control when it is not steered. A steer call is honoured only for the current and next level
 * tick, so the goal must repeat it to keep control. Speed ramps through approachSpeed, turning is
 * capped by a rate tied to current forward speed, and horizontal velocity is written directly
 * while the other movement inputs are zeroed.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

final class SageCavalryMoveControl extends MoveControl {
    private final Mob horse; private Vec3 routeHeading = Vec3.f_82478_, lookHeading = Vec3.f_82478_;
    private double routeSpeed, forwardSpeed; private long routeUntil = Long.MIN_VALUE;
    SageCavalryMoveControl(Mob horse) { super(horse); this.horse = horse; }
    /**
     * routeUntil of now plus 1 makes the route lapse unless steer is called again.
     */
    void steer(Vec3 heading, double speed) { routeHeading = heading; lookHeading = Vec3.f_82478_; routeSpeed = Math.max(0D, speed); routeUntil = horse.m_9236_().m_46467_() + 1L; }
    void steer(Vec3 heading, double speed, Vec3 look) { routeHeading = heading; lookHeading = look; routeSpeed = Math.max(0D, speed); routeUntil = horse.m_9236_().m_46467_() + 1L; }
    void stop() {
        // Clears the route and zeroes inputs and horizontal velocity, keeping vertical velocity.
        routeUntil = Long.MIN_VALUE; routeHeading = lookHeading = Vec3.f_82478_; forwardSpeed = routeSpeed = 0D; f_24981_ = Operation.WAIT;
        horse.m_7910_(0F); horse.m_21564_(0F); horse.m_21570_(0F); horse.m_20334_(0D, horse.m_20184_().f_82480_, 0D);
    }
    @Override public void m_8126_() {
        if (horse instanceof SageCavalryEntity foot && foot.isDismounted()) { super.m_8126_(); return; }
        SageCavalryEntity rider = horse instanceof SageCavalryEntity unit ? unit : horse.m_146895_() instanceof SageCavalryEntity passenger ? passenger : null;
        // Halts when there is no live rider, or when the rider is unavailable and not returning.
        if (rider == null || !rider.m_6084_() || rider.m_21525_() || (!rider.combatAvailable() && !CoreGuards.returning(rider)) || horse.m_21525_()) { stop(); return; }
        Vec3 desired; double requested;
        if (horse.m_9236_().m_46467_() <= routeUntil) {
            desired = routeHeading; requested = routeSpeed; f_24981_ = Operation.WAIT;
            // With a look heading the body faces it while travelling along desired; otherwise it
            // faces the travel direction.
            Vec3 facing = lookHeading.m_82556_() > 1.0E-8D ? lookHeading : desired;
            if (facing.m_82556_() > 1.0E-8D) {
                float yaw = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
                horse.m_146922_(m_24991_(horse.m_146908_(), yaw, (float) SageCavalryPassGeometry.turnRate(forwardSpeed)));
            }
        } else {
            lookHeading = Vec3.f_82478_; boolean navigating = f_24981_ == Operation.MOVE_TO || f_24981_ == Operation.JUMPING;
            // During path movement the path target becomes a flat heading; otherwise the body
            // keeps its own facing at speed 0.
            desired = navigating ? SageCavalryPassGeometry.flatDirection(horse.m_20182_(), new Vec3(f_24975_, f_24976_, f_24977_)) : SageCavalryPassGeometry.forward(horse.m_146908_());
            super.m_8126_(); requested = navigating ? horse.m_6113_() : 0D;
        }
        Vec3 forward = SageCavalryPassGeometry.forward(horse.m_146908_());
        boolean decoupledFacing = lookHeading.m_82556_() > 1.0E-8D;
        // Decoupled facing moves at full requested speed, while normal travel is scaled by
        // alignedSpeed according to the angle between facing and desired.
        double targetSpeed = decoupledFacing ? Math.max(0D, requested) : SageCavalryPassGeometry.alignedSpeed(requested, SageCavalryPassGeometry.angle(forward, desired));
        forwardSpeed = SageCavalryPassGeometry.approachSpeed(forwardSpeed, targetSpeed);
        horse.m_7910_(0F); horse.m_21564_(0F); horse.m_21570_(0F);
        Vec3 travel = decoupledFacing && desired.m_82556_() > 1.0E-8D ? desired.m_82541_() : forward;
        horse.m_20334_(travel.f_82479_ * forwardSpeed, horse.m_20184_().f_82480_, travel.f_82481_ * forwardSpeed);
        horse.f_20883_ = horse.m_146908_(); horse.m_5616_(horse.m_146908_());
    }
    @Override protected float m_24991_(float current, float desired, float maximum) {
        // Rotation limit follows the current forward speed rather than a fixed maximum.
        float limit = (float) SageCavalryPassGeometry.turnRate(forwardSpeed); return current + Mth.m_14036_(Mth.m_14177_(desired - current), -limit, limit);
    }
}
