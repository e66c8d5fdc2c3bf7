/*
 * Samples the Minister SPEECH keyframe animation into a private four-part rig and adds the results
 * to a humanoid model's head, body and arms in proportion to the speaker's progress. apply saves
 * the poses of five model parts before changing them, and restore must be called after rendering
 * to put them back; the saved poses live in the instance field prior. firstPerson uses the sampled
 * arm alone to transform the pose stack for a held hand. The static RIG and SCRATCH are
 * overwritten by each sample call, so results are read right after sampling.
 */
package com.renvivel.goeticlegacy.client.book;

import com.Polarice3.Goety.client.render.animation.MinisterAnimations;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.action.Ysm265Hands;

import java.util.List;
import java.util.Map;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/** Applies Goety's Minister speech animation to a speaking player's model. */
public final class GodfatherSpeechPose {
    /**
     * A single static rig is shared by all callers. Its part values hold only the most recent
     * sample.
     */
    private static final Rig RIG = new Rig();
    private static final Vector3f SCRATCH = new Vector3f();
    /**
     * Null when there is nothing to restore, and then restore does nothing.
     */
    private PartPose[] prior;

    private static ModelPart[] parts(HumanoidModel<?> model) {
        // The order matters: indices 0 to 3 match the rig names in apply, and index 4 is restored
        // but set from part 0 only at the end of apply.
        return new ModelPart[]{model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102809_};
    }

    public void restore(HumanoidModel<?> model) {
        if (prior == null) return;
        var parts = parts(model);
        for (int i = 0; i < parts.length; ++i) {
            parts[i].m_171322_(prior[i]);
        }
        prior = null;
    }

    private static void sample(float progress) {
        // Resets every rig part before sampling so that earlier samples do not build up.
        RIG.root.m_171331_().forEach(ModelPart::m_233569_);
        // Progress is scaled by 2500 to give the time passed to the animation, so progress 0.5
        // gives 1250.
        KeyframeAnimations.m_232319_(RIG, MinisterAnimations.SPEECH, (long) (progress * 2500.0F), 1.0F, SCRATCH);
    }

    public void apply(HumanoidModel<?> model, LivingEntity entity, float age) {
        if (!(entity instanceof Player player)) return;
        // Passing age minus the tick count gives the fractional part of the current tick.
        float progress = GodfatherSpeechClient.progress(player, age - entity.f_19797_);
        if (progress < 0.0F) return;
        if (!Ysm265Hands.allowsVanillaModelPose(player)) return;
        var parts = parts(model);
        // Takes the snapshot before any part changes, so restore returns the exact incoming pose.
        prior = new PartPose[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            prior[i] = parts[i].m_171308_();
        }
        sample(progress);
        var names = new String[] {"head", "body", "right_arm", "left_arm"};
        for (int i = 0; i < names.length; ++i) {
            ModelPart delta = RIG.root.m_171324_(names[i]);
            ModelPart part = parts[i];
            // Resets the position to x -5 for the right arm, 5 for the left arm and 0 for the
            // others, keeps the saved y, and then adds the sampled offset.
            part.m_104227_(i == 2 ? -5.0F : i == 3 ? 5.0F : 0.0F, prior[i].f_171406_, 0.0F);
            part.f_104200_ += delta.f_104200_;
            part.f_104201_ += delta.f_104201_;
            part.f_104202_ += delta.f_104202_;
            if (i == 1) {
                // Shift the body so its sampled rotation turns around an offset pivot.
                Vector3f offset = new Vector3f(0.0F, -12.0F, 0.0F)
                        .rotateX(delta.f_104203_).rotateY(delta.f_104204_).rotateZ(delta.f_104205_);
                // With zero sampled rotation the offset is (0, -12, 0), so y gains 12 - 12 = 0 and
                // the body does not move.
                part.f_104201_ += 12.0F + offset.y;
                part.f_104200_ += offset.x;
                part.f_104202_ += offset.z;
            }
            // Head and body add the sampled rotation to their existing one. The arms instead take
            // the sampled rotation, plus 0.4 on x when that model flag is set.
            if (i < 2) {
                part.f_104203_ += delta.f_104203_;
                part.f_104204_ += delta.f_104204_;
                part.f_104205_ += delta.f_104205_;
            } else {
                part.m_171327_(delta.f_104203_ + (model.f_102817_ ? 0.4F : 0.0F), delta.f_104204_, delta.f_104205_);
            }
        }
        // The fifth part is made to follow the head after it has been posed.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Returns false without touching the pose stack when there is no speech or the pose is not
     * allowed. When it returns true it has already changed the pose stack, and undoing that is
     * left to the caller.
     */
    public static boolean firstPerson(Player player, InteractionHand hand, float partial, PoseStack pose) {
        float progress = GodfatherSpeechClient.progress(player, partial);
        if (progress < 0.0F) return false;
        if (!Ysm265Hands.allowsVanillaModelPose(player)) return false;
        sample(progress);
        // The off hand uses the arm opposite the main arm.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        ModelPart delta = RIG.root.m_171324_(arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm");
        pose.m_85836_();
        // x and y are divided by 16 and z by 32, with y negated. Each rotation below is scaled to
        // 0.35 of the sampled angle.
        pose.m_252880_(delta.f_104200_ / 16.0F, -delta.f_104201_ / 16.0F, delta.f_104202_ / 32.0F);
        pose.m_252781_(Axis.f_252529_.m_252961_(delta.f_104203_ * 0.35F));
        pose.m_252781_(Axis.f_252436_.m_252961_(delta.f_104204_ * 0.35F));
        pose.m_252781_(Axis.f_252403_.m_252961_(delta.f_104205_ * 0.35F));
        return true;
    }

    /**
     * Holds four empty named children and exists only as a target for sampling, so setting up
     * animation does nothing.
     */
    private static final class Rig extends HierarchicalModel<LivingEntity> {
        final ModelPart root = new ModelPart(List.of(), Map.of(
                "head", part(), "body", part(), "right_arm", part(), "left_arm", part()));

        private static ModelPart part() {
            return new ModelPart(List.of(), Map.of());
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(LivingEntity entity, float limb, float amount, float age, float y, float x) {
        }
    }
}
