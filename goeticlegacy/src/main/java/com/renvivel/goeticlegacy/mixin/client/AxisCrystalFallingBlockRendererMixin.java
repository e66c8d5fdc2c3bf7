/*
 * Replaces Goety's falling-block render for blocks whose persistent data holds SageCrystalSlam
 * true while in POPUP_ANIM mode, drawing them with AxisCrystalSlamMaterial instead. Any other
 * block or mode, or a null block, falls through to the original render.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.client.render.ModFallingBlockRenderer;
import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.axis.gravity.AxisCrystalSlamMaterial;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModFallingBlockRenderer.class, remap = false)
public abstract class AxisCrystalFallingBlockRendererMixin {
    @Inject(method = "render(Lcom/Polarice3/Goety/common/entities/util/ModFallingBlock;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$crystalPopup(ModFallingBlock block, float yaw, float partialTick, PoseStack matrix, MultiBufferSource source, int light, CallbackInfo ci) {
        if (!block.getPersistentData().m_128471_("SageCrystalSlam") || block.getMode() != ModFallingBlock.FallingBlockMode.POPUP_ANIM || block.getBlock() == null) {
            return;
        }
        matrix.m_85836_();
        // The translations sum to (-0.5, animY - 1, -0.5), with animY interpolated from prevAnimY
        // by partialTick. For example, an animY of 1 leaves the block's corner at y 0.
        matrix.m_85837_(0.0, 0.5, 0.0);
        matrix.m_252880_(0.0f, Mth.m_14179_(partialTick, block.prevAnimY, block.animY), 0.0f);
        matrix.m_252880_(0.0f, -1.0f, 0.0f);
        matrix.m_85837_(-0.5, -0.5, -0.5);
        AxisCrystalSlamMaterial.block(block.getBlock(), matrix, source, light, true);
        // Popping before cancel keeps the pose stack balanced, because the original render is
        // skipped.
        matrix.m_85849_();
        ci.cancel();
    }
}
