/*
 * Adjusts HumanoidModel so that a held spear drives the arm pose. setupAttackAnimation is skipped
 * at HEAD for a swinging main-hand spear, and the setupAnim TAIL hook picks one hand and passes
 * its arm to SpearPose. Because the TAIL hook runs after the original pose is set, SpearPose's
 * changes override it.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.spear.SpearPose;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the third-person arm holding a spear, charging and stabbing included.
 * {@code setupAttackAnimation} is cancelled while the main hand swings a spear,
 * so the vanilla melee swing is replaced by the spear stab.
 */
@Mixin(HumanoidModel.class)
public abstract class SpearPlayerModelMixin<T extends LivingEntity> {
    /**
     * f_102811_ is posed when the spear's arm is on the right and f_102812_ when it is on the
     * left; f_102808_ is passed to applyThirdPersonArm alongside that arm.
     */
    @Shadow public ModelPart f_102811_;
    @Shadow public ModelPart f_102812_;
    @Shadow public ModelPart f_102808_;

    @Inject(method = "setupAttackAnimation", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$skipWhackForSpear(T entity, float ageInTicks, CallbackInfo ci) {
        // Only the main-hand item is checked, so a spear held just in the off hand keeps the
        // original setupAttackAnimation.
        if (entity.f_20921_ > 0f && entity.f_20912_ == InteractionHand.MAIN_HAND
                && entity.m_21205_().m_41720_() instanceof SpearItem) {
            ci.cancel();
        }
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void goeticlegacy$spearArm(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                       float netHeadYaw, float headPitch, CallbackInfo ci) {
        ItemStack mainHand = entity.m_21205_();
        ItemStack offHand = entity.m_21206_();
        InteractionHand hand;
        ItemStack stack;
        boolean charging;
        // The hand is chosen in this order: a charging main hand, a charging off hand, then a
        // spear merely held in the main hand, then one in the off hand. With spears in both hands
        // and only the off hand charging, the off hand is posed as charging.
        if (SpearPose.isChargingSpear(entity, InteractionHand.MAIN_HAND, mainHand)) {
            hand = InteractionHand.MAIN_HAND;
            stack = mainHand;
            charging = true;
        } else if (SpearPose.isChargingSpear(entity, InteractionHand.OFF_HAND, offHand)) {
            hand = InteractionHand.OFF_HAND;
            stack = offHand;
            charging = true;
        } else if (mainHand.m_41720_() instanceof SpearItem) {
            hand = InteractionHand.MAIN_HAND;
            stack = mainHand;
            charging = false;
        } else if (offHand.m_41720_() instanceof SpearItem) {
            hand = InteractionHand.OFF_HAND;
            stack = offHand;
            charging = false;
        } else {
            return;
        }

        // The main hand uses the entity's m_5737_ side and the off hand uses its m_20828_, so when
        // m_5737_ is LEFT the main hand poses f_102812_.
        HumanoidArm holdingArm = hand == InteractionHand.MAIN_HAND ? entity.m_5737_() : entity.m_5737_().m_20828_();
        boolean rightSide = holdingArm == HumanoidArm.RIGHT;
        ModelPart arm = rightSide ? f_102811_ : f_102812_;

        // heldTicks is called only while charging; otherwise held stays 0.
        float held = charging ? SpearPose.heldTicks(entity, stack, ageInTicks - entity.f_19797_) : 0f;
        SpearPose.applyThirdPersonArm(arm, f_102808_, rightSide, entity, stack, held);

        // Stab only while the main hand swings a spear that isn't charging.
        if (!charging && hand == InteractionHand.MAIN_HAND
                && entity.f_20912_ == InteractionHand.MAIN_HAND && entity.f_20921_ > 0f) {
            // Runs after applyThirdPersonArm, so the stab acts on the arm pose that call just set.
            SpearPose.applyThirdPersonStab(arm, entity.f_20921_);
        }
    }
}
