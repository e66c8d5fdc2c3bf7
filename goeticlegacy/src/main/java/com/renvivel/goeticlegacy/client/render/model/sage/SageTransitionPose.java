/*
 * Poses the sage model procedurally along a timeline clamped to 0–5.8. Every part is reset, then
 * eased weights from SageTransitionTimeline drive a root lift, torso and head tilts, cloak sway
 * and leg angles. Arm directions, a staff grip point and a hand correction are then solved in
 * model space with JOML matrices that stack part transforms as the renderer does. Finally, every
 * part's offsets and angles are blended by the handoff weight toward the poses the parts held on
 * entry.
 */
package com.renvivel.goeticlegacy.client.render.model.sage;

import com.renvivel.goeticlegacy.client.visual.sage.SageTransitionTimeline;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class SageTransitionPose {
    private SageTransitionPose() {
    }

    static void apply(final ModelPart root, final float age) {
        // Age 7 clamps to 5.8 and −1 to 0.
        final float time = Math.max(0.0F, Math.min(5.8F, age));
        final List<ModelPart> parts = root.m_171331_().toList();
        // Read before the reset below, so the handoff target is the pose the parts had on entry,
        // not their defaults.
        final List<PartPose> idleHumanoid = parts.stream().map(ModelPart::m_171308_).toList();
        parts.forEach(part -> {
            part.m_233569_();
        });

        final ModelPart bone = root.m_171324_("bone");
        final ModelPart all = bone.m_171324_("all");
        final ModelPart body = all.m_171324_("body");
        final ModelPart head = body.m_171324_("head");
        final ModelPart right = body.m_171324_("right_arm");
        final ModelPart left = body.m_171324_("left_arm");
        final ModelPart staff = root.m_171324_("staff");
        final float lift = SageTransitionTimeline.ease(0.00F, 0.40F, time);
        final float carry = SageTransitionTimeline.ease(0.65F, 1.30F, time);
        final float throwPhase = SageTransitionTimeline.ease(1.30F, 2.55F, time);
        final float recover = SageTransitionTimeline.ease(3.05F, 4.45F, time);
        final float rise = SageTransitionTimeline.ease(1.50F, 2.75F, time);
        final float settle = SageTransitionTimeline.ease(4.45F, 5.05F, time);
        // With rise and settle both 1, Y is −16 × 0.52 = −8.32.
        root.f_104201_ = -16.0F * (0.62F * rise - 0.10F * settle);
        body.f_104203_ = 0.11F * (1.0F - SageTransitionTimeline.ease(0.70F, 2.05F, time))
                - 0.040F * throwPhase * (1.0F - recover);
        body.f_104204_ = -0.080F * throwPhase * (1.0F - recover);
        head.f_104203_ = 0.240F * (1.0F - SageTransitionTimeline.ease(1.35F, 2.75F, time)) - 0.055F * recover;
        head.f_104204_ = -0.035F * recover;
        // With recover at 1, only 0.28 of the cloth weight remains.
        final float cloth = SageTransitionTimeline.ease(1.55F, 2.85F, time) * (1.0F - 0.72F * recover);
        // The cloak angles are added to their reset defaults rather than replacing them.
        body.m_171324_("right_cloak").f_104205_ += 0.26F * cloth;
        body.m_171324_("left_cloak").f_104205_ -= 0.26F * cloth;
        body.m_171324_("cloak").f_104203_ -= 0.16F * cloth;
        all.m_171324_("right_leg").f_104203_ = 0.060F * SageTransitionTimeline.ease(1.70F, 2.70F, time);
        all.m_171324_("left_leg").f_104203_ = -0.045F * SageTransitionTimeline.ease(1.70F, 2.70F, time);

        // Chain root → bone → all → body gives the frame both arms hang from, so shoulder and hand
        // points come out in model space.
        final Matrix4f humanoid = matrix(root, bone, all, body);
        final Vector3f rightShoulder = partMatrix(humanoid, right).transformPosition(new Vector3f());
        // Starts as the direction from the shoulder to a fixed point, then is pulled toward three
        // directions by carry, throwPhase and recover in turn. It is renormalized after each lerp
        // because blending unit vectors shortens them.
        final Vector3f cast = new Vector3f(0.55F, 0.98F, -0.34F).sub(rightShoulder).normalize();
        cast.lerp(new Vector3f(-0.23F, -0.12F, -0.97F).normalize(), carry).normalize();
        cast.lerp(new Vector3f(0.78F, 0.18F, -0.60F).normalize(), throwPhase).normalize();
        cast.lerp(new Vector3f(0.25F, -0.77F, -0.40F).normalize(), recover).normalize();
        aim(right, humanoid, cast);

        final Vector3f leftRest = new Vector3f(-0.18F, -0.91F, -0.18F).normalize();
        final Vector3f leftOut = new Vector3f(-0.59F, -0.38F, -0.71F).normalize();
        final Vector3f leftOpen = new Vector3f(-0.35F, -0.78F, -0.40F).normalize();
        // JOML lerp mutates its receiver, so leftRest itself becomes the blended direction.
        final Vector3f leftAim = leftRest.lerp(leftOut, SageTransitionTimeline.ease(3.05F, 3.70F, time)).normalize()
                .lerp(leftOpen, SageTransitionTimeline.ease(4.05F, 4.80F, time)).normalize();
        aim(left, humanoid, leftAim);

        final Vector3f rightTarget = new Vector3f(0.55F + 0.58F * SageTransitionTimeline.ease(0.68F, 1.45F, time),
                1.07F - 0.09F * lift + 0.23F * SageTransitionTimeline.ease(0.78F, 1.65F, time),
                -0.34F + 0.44F * SageTransitionTimeline.ease(0.68F, 1.45F, time));
        final float plant = SageTransitionTimeline.ease(3.45F, 4.60F, time);
        // lerp mutates rightTarget, so rightGrip is that same vector moved toward the left hand by
        // plant.
        final Vector3f rightGrip = rightTarget.lerp(hand(humanoid, left), plant);
        // sin(π·plant) is 0 at both ends and 1 at plant 0.5, giving an arc that peaks at z − 0.32
        // and y + 0.12.
        rightGrip.z -= 0.32F * (float) Math.sin(Math.PI * plant);
        rightGrip.y += 0.12F * (float) Math.sin(Math.PI * plant);
        staff.f_104203_ = 0.040F * plant;
        staff.f_104205_ = -0.120F * plant;

        // Move the staff so its grip point lands on the target, in model units.
        final Matrix4f refined = matrix(root);
        // Grip point sits 7.8/16 along the staff's local Y.
        final Vector3f currentTip = partMatrix(refined, staff).transformPosition(new Vector3f(0.0F, 7.8F / 16.0F, 0.0F));
        // The world-space gap is rotated back into root-local axes, with translation ignored, and
        // multiplied by 16 because partMatrix divides part offsets by 16.
        final Vector3f tipMove = new Matrix4f(refined).invert().transformDirection(new Vector3f(rightGrip).sub(currentTip))
                .mul(16.0F);
        staff.f_104200_ += tipMove.x;
        staff.f_104201_ += tipMove.y;
        staff.f_104202_ += tipMove.z;

        // Keep the right hand on the grip until the staff is released.
        final Vector3f handMove = new Matrix4f(humanoid).invert()
                .transformDirection(new Vector3f(rightGrip).sub(hand(humanoid, right)))
                .mul(16.0F * (1.0F - carry));
        right.f_104200_ += handMove.x;
        right.f_104201_ += handMove.y;
        right.f_104202_ += handMove.z;

        // Handoff 0 keeps the procedural pose, and 1 lands on the entry pose. Scales are not
        // blended.
        final float handoff = SageTransitionTimeline.handoff(time);
        for (int index = 0; index < parts.size(); ++index) {
            final ModelPart part = parts.get(index);
            final PartPose idle = idleHumanoid.get(index);
            part.f_104200_ += (idle.f_171405_ - part.f_104200_) * handoff;
            part.f_104201_ += (idle.f_171406_ - part.f_104201_) * handoff;
            part.f_104202_ += (idle.f_171407_ - part.f_104202_) * handoff;
            part.f_104203_ += (idle.f_171408_ - part.f_104203_) * handoff;
            part.f_104204_ += (idle.f_171409_ - part.f_104204_) * handoff;
            part.f_104205_ += (idle.f_171410_ - part.f_104205_) * handoff;
        }
        // Swing the staff back along Z during the handoff; the offset vanishes
        // at both ends of the blend.
        staff.f_104202_ -= 3.0F * (float) Math.sin(Math.PI * handoff);
    }

    /** Model-space matrix of the last part in the chain, after the renderer's flip and offset. */
    private static Matrix4f matrix(final ModelPart... hierarchy) {
        // Parents must come first in the argument list, since each part's transform is appended
        // after its predecessor's.
        Matrix4f out = new Matrix4f().translate(0.0F, 1.501F, 0.0F).scale(-1.0F, -1.0F, 1.0F);
        for (final ModelPart part : hierarchy) {
            out = partMatrix(out, part);
        }
        return out;
    }

    private static Matrix4f partMatrix(final Matrix4f parent, final ModelPart part) {
        // Translate, then Z-Y-X rotation, then scale, with offsets divided by 16. Offsets computed
        // from these matrices are multiplied by 16 before being added back to parts.
        return new Matrix4f(parent).translate(part.f_104200_ / 16.0F, part.f_104201_ / 16.0F, part.f_104202_ / 16.0F)
                .rotateZYX(part.f_104205_, part.f_104204_, part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    private static Vector3f hand(final Matrix4f humanoid, final ModelPart arm) {
        // Hand point lies 0.5625 along the arm's local Y and −0.3/16 along its Z.
        return partMatrix(humanoid, arm).transformPosition(new Vector3f(0.0F, 0.5625F, (float) -0.3 / 16.0F));
    }

    private static void aim(final ModelPart part, final Matrix4f humanoid, final Vector3f target) {
        // The model-space direction is moved into the body frame, where the arm's angles live.
        final Vector3f local = new Matrix4f(humanoid).invert().transformDirection(new Vector3f(target)).normalize();
        // The shortest-arc rotation from +Y to the target is decomposed into Z-Y-X angles, which
        // replace the arm's angles outright.
        final Vector3f euler = new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), local)
                .getEulerAnglesZYX(new Vector3f());
        part.f_104203_ = euler.x;
        part.f_104204_ = euler.y;
        part.f_104205_ = euler.z;
    }
}
