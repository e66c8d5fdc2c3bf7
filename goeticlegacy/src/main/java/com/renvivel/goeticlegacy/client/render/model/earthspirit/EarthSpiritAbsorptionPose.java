/*
 * Works out where an earth spirit being absorbed should point and travel while rendering: the
 * vector from the spirit's interpolated position to the centre of its target's bounding box. When
 * no valid target is found, it uses the spirit's stored absorption offset instead. facingYaw turns
 * that vector into a heading. applyFacing and the model's absorption pose both use that heading,
 * and renderBounds widens the culling box to cover the path.
 */
package com.renvivel.goeticlegacy.client.render.model.earthspirit;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EarthSpiritAbsorptionPose {
    private EarthSpiritAbsorptionPose() {
    }

    /**
     * For a player spirit, the live target only counts if it is in the spirit's level and its UUID
     * equals the Target UUID in the absorption result tag. Otherwise the stored offset is
     * returned. The result is the target's box-centre offset from its feet, plus its interpolated
     * position, minus the spirit's interpolated position.
     */
    public static Vec3 relativeTarget(EarthSpiritEntity spirit, float partialTick) {
        Entity target = spirit.m_9236_().m_6815_(spirit.absorptionTargetId());
        if (spirit.isPlayerSpirit()) {
            CompoundTag receipt = spirit.sageAbsorptionResult();
            if (target != null && target.m_9236_() == spirit.m_9236_()
                && receipt.m_128403_("Target") && target.m_20148_().equals(receipt.m_128342_("Target"))) {
                return target.m_20191_().m_82399_().m_82546_(target.m_20182_())
                    .m_82549_(interpolatedPosition(target, partialTick))
                    .m_82546_(interpolatedPosition(spirit, partialTick));
            }
            return spirit.absorptionOffset();
        }

        // The target's UUID, level, sage check, previous and current position and box centre are
        // captured into a frame, so the overload below needs no live entity.
        TargetFrame frame = target == null ? null : new TargetFrame(
            target.m_20148_(), target.m_9236_(), target instanceof SageEntity,
            new Vec3(target.f_19790_, target.f_19791_, target.f_19792_), target.m_20182_(),
            target.m_20191_().m_82399_());
        return relativeTarget(
            spirit.ownerId(), spirit.m_9236_(), interpolatedPosition(spirit, partialTick), frame,
            spirit.absorptionOffset(), partialTick);
    }

    /**
     * Returns the fallback unless the target is a sage, is in the same level (compared by
     * identity) and its UUID equals the owner id. An empty owner id always falls back. Example:
     * centre offset (0,1,0), previous (0,0,0), current (2,0,0), partialTick 0.5 gives centre
     * (1,1,0), then minus the spirit position.
     */
    static Vec3 relativeTarget(Optional<UUID> ownerId, Object level, Vec3 spiritPosition,
                                TargetFrame target, Vec3 fallback, float partialTick) {
        if (target == null || !target.sage() || target.level() != level
            || ownerId.filter(target.uuid()::equals).isEmpty()) {
            return fallback;
        }
        Vec3 centerOffset = target.center().m_82546_(target.position());
        Vec3 currentCenter = centerOffset.m_82549_(
            target.previousPosition().m_165921_(target.position(), partialTick));
        return currentCenter.m_82546_(spiritPosition);
    }

    record TargetFrame(UUID uuid, Object level, boolean sage, Vec3 previousPosition,
                       Vec3 position, Vec3 center) {
    }

    /**
     * Rotates the pose by 180 degrees minus the heading from facingYaw.
     */
    public static void applyFacing(PoseStack poses, Vec3 relativeTarget) {
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - facingYaw(relativeTarget)));
    }

    public static void applyScale(PoseStack poses) {
        poses.m_85841_(0.6F, 0.6F, 0.6F);
    }

    /**
     * previousOrigin is the step from the current position back to the previous tick's position.
     * The box combines the body moved to that position with the target vectors at both tick ends.
     */
    public static AABB renderBounds(EarthSpiritEntity spirit) {
        Vec3 previousOrigin = interpolatedPosition(spirit, 0.0F).m_82546_(spirit.m_20182_());
        return renderBounds(spirit.m_20191_().m_82369_(previousOrigin),
            relativeTarget(spirit, 0.0F).m_82549_(previousOrigin), relativeTarget(spirit, 1.0F));
    }

    /**
     * Unions the body with copies moved onto each target and copies moved a quarter of the way in
     * the opposite direction, then grows the result by 2 on every side. Example: a target of
     * (4,0,0) adds copies shifted by (4,0,0) and (-1,0,0).
     */
    static AABB renderBounds(AABB body, Vec3 previousTarget, Vec3 currentTarget) {
        return body.m_82367_(body.m_82383_(previousTarget))
            .m_82367_(body.m_82383_(currentTarget))
            .m_82367_(body.m_82383_(previousTarget.m_82490_(-0.25D)))
            .m_82367_(body.m_82383_(currentTarget.m_82490_(-0.25D)))
            .m_82400_(2.0D);
    }

    /**
     * Yaw in degrees is -atan2(x, z): (0,0,1) gives 0 and (1,0,0) gives -90.
     */
    public static float facingYaw(Vec3 relativeTarget) {
        return (float) Math.toDegrees(-Math.atan2(relativeTarget.f_82479_, relativeTarget.f_82481_));
    }

    /**
     * Blends each axis from the old-position fields toward the current coordinates, so a
     * partialTick of 0 yields the previous tick's position.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }
}
