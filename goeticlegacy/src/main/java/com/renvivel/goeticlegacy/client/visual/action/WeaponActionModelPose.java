/*
 * Temporarily rewrites a humanoid model's torso, head, arms and hat for weapon poses, then puts
 * them back. apply saves the five part poses into prior before changing anything. It then either
 * copies the Gale's Wake authored pose onto the rig or poses the single arm holding a spear.
 * restore writes prior back and clears it. Each instance holds one saved pose at a time, so each
 * apply needs its restore before the next apply. hasGalesWakePose lets the item layer check that
 * the rig currently carries a given player's authored pose.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeAuthoredPose;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePoseState;
import com.renvivel.goeticlegacy.client.visual.spear.SpearPose;
import com.renvivel.goeticlegacy.common.item.spear.EnhancedSpearItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Applies weapon poses to a vanilla humanoid model and restores the prior pose afterwards. */
public final class WeaponActionModelPose {
    /**
     * Snapshot of the five parts in parts() order; null means no pose is currently applied.
     */
    private PartPose[] prior;
    private UUID galesWakePlayer;

    /**
     * True only between a Gale's Wake apply and the next restore, and only for that same player
     * UUID. A null argument throws.
     */
    public boolean hasGalesWakePose(UUID player) { return prior != null && player.equals(galesWakePlayer); }

    /** Call whether the caller renders, cancels, or throws after {@link #apply}. */
    public void restore(HumanoidModel<?> model) {
        // The player link is cleared even when nothing was saved, so hasGalesWakePose is false
        // after any restore.
        galesWakePlayer = null;
        if (prior == null) return;
        ModelPart[] parts = parts(model);
        // Relies on parts() returning the same order that save used to fill prior.
        for (int i = 0; i < parts.length; i++) parts[i].m_171322_(prior[i]);
        prior = null;
    }

    /** Whether the vanilla swing should be suppressed for a main-hand spear attack. */
    public static boolean suppressVanillaSwing(LivingEntity entity) {
        // Either field being positive is enough. The swing must also belong to the main hand, and
        // the main-hand item must be a spear.
        return (entity.f_20921_ > 0 || entity.m_21324_(0) > 0)
                && entity.f_20912_ == InteractionHand.MAIN_HAND
                && entity.m_21205_().m_41720_() instanceof SpearItem;
    }

    /** Use {@link #restore} in a finally block. */
    public void apply(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // A rig that is not reported as vanilla skips all posing. After a paired restore, prior
        // stays null and restore does nothing.
        if (entity instanceof Player player
                && !WeaponActionOwnership.allowVanillaRig(Ysm265Hands.current(player))) return;
        // Gale's Wake drives the rig from its authored pose.
        if (entity instanceof Player player
                && GalesWakePoseState.active(player.m_20148_()) && GalesWakeAuthoredPose.available()
                && !player.m_6117_() && !player.m_6047_()
                && !player.m_6069_() && !player.m_21255_()) {
            save(model);
            assign(model.f_102810_, "torso"); assign(model.f_102808_, "head");
            assign(model.f_102811_, "right_arm"); assign(model.f_102812_, "left_arm");
            // Keep the hat on the head and remember which player the pose belongs to.
            model.f_102809_.m_104315_(model.f_102808_);
            galesWakePlayer = player.m_20148_();
            return;
        }
        ItemStack mainHand = entity.m_21205_(), offHand = entity.m_21206_();
        InteractionHand hand; ItemStack stack; boolean charging;
        // Hand priority is a charging main hand, then a charging off hand, then any spear in the
        // main hand, then any spear in the off hand. For example, an idle main-hand spear with a
        // charging off-hand spear poses the off arm.
        if (SpearPose.isChargingSpear(entity, InteractionHand.MAIN_HAND, mainHand)) {
            hand = InteractionHand.MAIN_HAND; stack = mainHand; charging = true;
        } else if (SpearPose.isChargingSpear(entity, InteractionHand.OFF_HAND, offHand)) {
            hand = InteractionHand.OFF_HAND; stack = offHand; charging = true;
        } else if (mainHand.m_41720_() instanceof SpearItem) {
            hand = InteractionHand.MAIN_HAND; stack = mainHand; charging = false;
        } else if (offHand.m_41720_() instanceof SpearItem) {
            hand = InteractionHand.OFF_HAND; stack = offHand; charging = false;
        } else return;
        save(model);
        HumanoidArm holdingArm = hand == InteractionHand.MAIN_HAND
                ? entity.m_5737_() : entity.m_5737_().m_20828_();
        boolean rightSide = holdingArm == HumanoidArm.RIGHT;
        ModelPart arm = rightSide ? model.f_102811_ : model.f_102812_;
        // Subtracting the entity's tick count from ageInTicks leaves the partial tick, which is
        // used for both held time and swing progress.
        float held = charging ? SpearPose.heldTicks(entity, stack, ageInTicks - entity.f_19797_) : 0;
        SpearPose.applyThirdPersonArm(arm, model.f_102808_, rightSide, entity, stack, held);
        if (model.f_102817_) arm.f_104203_ += 0.4F /* crouching */;
        // Enhanced spears keep their stab while charging.
        float swingProgress = entity.m_21324_(ageInTicks - entity.f_19797_);
        if ((!charging || stack.m_41720_() instanceof EnhancedSpearItem)
                && hand == InteractionHand.MAIN_HAND && entity.f_20912_ == InteractionHand.MAIN_HAND && swingProgress > 0)
            SpearPose.applyThirdPersonStab(arm, swingProgress);
    }

    /**
     * Allocates a fresh array on every call, so it overwrites any earlier snapshot that was never
     * restored.
     */
    void save(HumanoidModel<?> model) {
        ModelPart[] parts = parts(model); prior = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) prior[i] = parts[i].m_171308_();
    }

    private static ModelPart[] parts(HumanoidModel<?> model) {
        return new ModelPart[]{model.f_102810_, model.f_102808_, model.f_102811_, model.f_102812_, model.f_102809_};
    }

    /**
     * Replaces the part's position with the matrix translation and its rotation with the angles
     * from modelAngles, so no earlier offset on the part survives.
     */
    private static void assign(ModelPart part, String name) {
        Matrix4f matrix = GalesWakeAuthoredPose.modelMatrix(name);
        Vector3f position = matrix.getTranslation(new Vector3f());
        Vector3f rotation = GalesWakeAuthoredPose.modelAngles(matrix);
        part.m_104227_(position.x, position.y, position.z);
        part.m_171327_(rotation.x, rotation.y, rotation.z);
    }

}
