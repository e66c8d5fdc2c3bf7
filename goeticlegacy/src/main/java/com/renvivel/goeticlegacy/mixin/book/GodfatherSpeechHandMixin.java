/*
 * Runs vanilla arm-and-item rendering inside a PoseStack transform chosen by GodfatherSpeechPose,
 * keeping the stack balanced around it.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.book.GodfatherSpeechPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/** Wraps first-person arm rendering in the speech pose and pops it again afterwards. */
@Mixin(ItemInHandRenderer.class)
public abstract class GodfatherSpeechHandMixin {

    @WrapMethod(method = "renderArmWithItem")
    private void goeticlegacy$speech(AbstractClientPlayer player, float partialTick, float pitch,
                                     InteractionHand hand, float swingProgress, ItemStack item,
                                     float equipProgress, PoseStack pose,
                                     MultiBufferSource buffers, int light,
                                     Operation<Void> original) {
        // firstPerson reports whether it changed the pose stack; only then is there anything to
        // undo.
        boolean transformed = GodfatherSpeechPose.firstPerson(
                player, hand, partialTick, pose);
        // The finally block calls m_85849_ even if vanilla rendering throws, so a failure cannot
        // leave the transform on the stack for later rendering.
        try {
            original.call(player, partialTick, pitch, hand, swingProgress, item,
                    equipProgress, pose, buffers, light);
        } finally {
            if (transformed) pose.m_85849_();
        }
    }
}
