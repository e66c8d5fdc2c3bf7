/*
 * Brackets each Iris hand pass with a NihilDomainHandMask capture. begin() opens the capture
 * before the pass, finish() runs after the pass returns normally, and try-with-resources closes
 * the capture on every exit. require = 2 needs both named methods to match.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.nihildomain.NihilDomainHandMask;

import net.irisshaders.iris.pathways.HandRenderer;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Wraps Iris's solid and translucent hand passes in a domain hand mask capture.
 */
@Pseudo
@Mixin(value = HandRenderer.class, remap = false)
public abstract class NihilDomainHandMaskMixin {
    @WrapMethod(method = {"renderSolid", "renderTranslucent"}, require = 2)
    private void goeticlegacy$domainHandReceipt(PoseStack stack, float tickDelta, Camera camera,
                                                GameRenderer gameRenderer, WorldRenderingPipeline pipeline,
                                                Operation<Void> original) {
        try (NihilDomainHandMask.Capture capture = NihilDomainHandMask.begin()) {
            original.call(stack, tickDelta, camera, gameRenderer, pipeline);
            // begin may return null; the pass still runs, and try-with-resources skips close for a
            // null resource. If the original throws, finish is skipped but close still runs.
            if (capture != null) capture.finish();
        }
    }
}
