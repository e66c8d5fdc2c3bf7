/*
 * Finds the staff head's world position by sampling a model-space pose offset for an action and
 * pose tick, then replaying the renderer's model transform on it. The public entry points use the
 * caster's live action and pose clock, while the package-private overloads fix both the action and
 * the tick.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Resolves Sage's keyframed staff-head socket from its rendered transform. */
public final class SageStaffOrigin {
    private SageStaffOrigin() {
    }

    public static Vec3 basic(SageEntity caster) {
        return current(caster);
    }

    public static Vec3 beam(SageEntity caster) {
        return current(caster);
    }

    public static Vec3 release(SageEntity caster, SageSpellId ignoredSpell) {
        return current(caster);
    }

    public static Vec3 current(SageEntity caster) {
        return atAction(caster.m_20182_(), caster.f_20883_, caster.currentAction(),
                SageCastPoseClock.sample(caster, caster.actionAgeTicks()));
    }

    /** Replays the keyframe and renderer transform for an action pose. */
    public static Vec3 atAction(Vec3 basePosition, float bodyYaw, SageAction action, double poseTick) {
        Vector3f position = SageOrbPoseData.modelCenter(action, poseTick);
        // transformPosition applies the composed matrix, so the point is translated first, then
        // flipped, then turned by (180 - bodyYaw) degrees converted to radians. For example, a
        // model point at y 1.501 ends up at the base height.
        new Matrix4f()
                .rotateY((180.0F - bodyYaw) * 0.017453292F)
                .scale(-1.0F, -1.0F, 1.0F)
                .translate(0.0F, -1.501F, 0.0F)
                .transformPosition(position);
        return basePosition.m_82520_(position.x, position.y, position.z);
    }

    static Vec3 basic(Vec3 feet, float yaw) {
        return atAction(feet, yaw, SageAction.CAST_SHORT, 10.0D);
    }

    static Vec3 beam(Vec3 feet, float yaw) {
        return atAction(feet, yaw, SageAction.CAST_LONG_2, 24.0D);
    }
}
