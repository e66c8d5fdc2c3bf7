/*
 * Builds AnchorProvider lambdas that place an effect relative to a player: a point ahead of the
 * view, a hand point, and a sword point whose direction runs sideways from the arm. The swing
 * helpers tilt that sword direction by an angle chosen from a serial. Every provider returns empty
 * when the owner is null, in another level, or fails the m_6084_ check.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

public final class PlayerAnchors {
    /**
     * Anchor 3 units along the view from the player's position.
     */
    public static AnchorProvider view() {
        return player(false);
    }

    /**
     * Anchor 0.65 along the view, then shifted sideways and down.
     */
    public static AnchorProvider hand() {
        return player(true);
    }

    public static AnchorProvider sword() {
        return (level, owner, partialTick) -> {
            if (owner == null || owner.m_9236_() != level || !owner.m_6084_()) return Optional.empty();
            return Optional.of(swordSample(owner.m_20299_(partialTick), owner.m_20252_(partialTick),
                    owner.m_5675_(partialTick), owner.m_5737_(), owner == Minecraft.m_91087_().m_91288_()
                            && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()));
        };
    }

    /**
     * Origin is 0.55 on the view vector, 0.3 on the arm's side vector and -0.48 on Y. Direction is
     * that side vector and up is world Y.
     */
    static AnchorProvider.Sample swordSample(Vec3 position, Vec3 view, float yaw,
                                             HumanoidArm arm, boolean firstPerson) {
        double radians = Math.toRadians(yaw);
        // For the right arm this yields (-cos yaw, 0, -sin yaw), matching the side offset player()
        // applies for the right arm with its opposite sign.
        Vec3 side = new Vec3(-Math.cos(radians), 0, -Math.sin(radians));
        double sign = arm == HumanoidArm.RIGHT ? 1 : -1;
        Vec3 sideways = side.m_82490_(sign);
        Vec3 origin = position.m_82549_(view.m_82490_(0.55))
                .m_82549_(sideways.m_82490_(0.3))
                .m_82520_(0, -0.48, 0);
        return new AnchorProvider.Sample(origin, sideways, new Vec3(0, 1, 0), firstPerson);
    }

    static AnchorProvider.Sample swingSample(Vec3 position, Vec3 view, float yaw,
                                             HumanoidArm arm, boolean firstPerson, int serial) {
        // Only the low two bits count: 0 gives 0°, 1 and 2 give 90°, 3 gives 45°.
        float angle = switch (serial & 3) {
            case 0 -> 0f;
            case 1, 2 -> 90f;
            default -> 45f;
        };
        return swingPlane(position, view, yaw, arm, firstPerson, angle);
    }

    /**
     * Blends the sword direction with a vector derived from it and the view. 0° keeps the sword
     * direction, 90° uses the derived vector, and 45° weights both by 0.707. Up is rebuilt from
     * the new direction and the view, and the origin is kept.
     */
    static AnchorProvider.Sample swingPlane(Vec3 position, Vec3 view, float yaw,
                                            HumanoidArm arm, boolean firstPerson, float angleDegrees) {
        AnchorProvider.Sample base = swordSample(position, view, yaw, arm, firstPerson);
        Vec3 horizontal = base.direction();
        Vec3 vertical = horizontal.m_82537_(view).m_82541_();
        double angle = Math.toRadians(angleDegrees);
        Vec3 direction = horizontal.m_82490_(Math.cos(angle))
                .m_82549_(vertical.m_82490_(Math.sin(angle))).m_82541_();
        Vec3 up = direction.m_82537_(view).m_82541_();
        return new AnchorProvider.Sample(base.origin(), direction, up, firstPerson);
    }

    private static AnchorProvider player(boolean hand) {
        return (level, owner, partialTick) -> {
            if (owner == null || owner.m_9236_() != level || !owner.m_6084_()) return Optional.empty();
            Minecraft minecraft = Minecraft.m_91087_();
            boolean firstPerson = owner == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_();
            Vec3 view = owner.m_20252_(partialTick);
            double yawRadians = Math.toRadians(owner.m_5675_(partialTick));
            Vec3 side = new Vec3(Math.cos(yawRadians), 0, Math.sin(yawRadians));
            Vec3 up = view.m_82537_(side).m_82541_();
            Vec3 position = owner.m_20299_(partialTick).m_82549_(view.m_82490_(hand
                    ? 0.65
                    : 3.0));
            if (hand) {
                // The right arm uses -1 here because side points the opposite way from
                // swordSample's side vector.
                double sign = owner.m_5737_() == HumanoidArm.RIGHT ? -1 : 1;
                // The downward offset is 0.25 in first person and 0.55 otherwise.
                position = position.m_82549_(side.m_82490_(0.35 * sign))
                        .m_82549_(up.m_82490_(firstPerson
                                ? -0.25
                                : -0.55));
            }
            return Optional.of(new AnchorProvider.Sample(position, view, up, firstPerson));
        };
    }

    private PlayerAnchors() {}
}
