/*
 * Takes over ItemInHandRenderer.renderArmWithItem for spears that are charging or mid-thrust,
 * drawing the stack itself with a custom offset and SpearPose transform. m_85836_ and m_85849_
 * bracket all pose changes, so nothing leaks into later hand rendering. The vanilla call is then
 * cancelled.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.spear.SpearPose;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the selected hand's item with a custom spear pose while a spear is
 * charging or thrusting. Other items remain on the vanilla first-person path.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class SpearFirstPersonMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$spearArm(
        AbstractClientPlayer player,
        float partialTick,
        float xRot,
        InteractionHand hand,
        float attackProgress,
        ItemStack stack,
        float equipProgress,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int light,
        CallbackInfo callback
    ) {
        boolean charging = SpearPose.isChargingSpear(player, hand, stack);
        // Charging takes precedence: a thrust counts only when not charging, attackProgress is
        // above zero and the item is a SpearItem.
        boolean thrusting = !charging && attackProgress > 0.0F && stack.m_41720_() instanceof SpearItem;
        if (!charging && !thrusting) return;

        // The main hand uses the player's m_5737_ arm, and the off hand uses that arm's m_20828_.
        // The sign mirrors the x offset: 0.56 for the right arm, -0.56 for the left.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.m_85836_();
        if (charging) {
            poseStack.m_252880_(sign * 0.56F, -0.52F, -0.72F);
            SpearPose.applyFirstPerson(poseStack, arm, player, stack, partialTick);
        } else {
            // The thrust offset sinks with equipProgress. For example, 0.5 gives y = -0.52 + 0.5 *
            // -0.6 = -0.82.
            poseStack.m_252880_(sign * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F);
            SpearPose.applyFirstPersonAttack(poseStack, arm, attackProgress);
        }
        // The display context follows the arm, and the boolean argument is true only for the left
        // arm.
        Minecraft.m_91087_().m_91291_().m_269491_(
            player,
            stack,
            arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
            arm != HumanoidArm.RIGHT,
            poseStack,
            buffer,
            player.m_9236_(),
            light,
            OverlayTexture.f_118083_,
            player.m_19879_()
        );
        poseStack.m_85849_();
        // Cancelled only after the pose stack is restored, so vanilla never draws this hand's item
        // on top.
        callback.cancel();
    }
}
