/*
 * Wraps Iris's HandRenderer renderSolid and renderTranslucent so each hand pass runs inside a
 * VoidDomainHandMask capture. Because of @Pseudo, the mixin applies only when Iris is present, and
 * require = 2 demands that both methods match.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.voiddomain.VoidDomainHandMask;

import net.irisshaders.iris.pathways.HandRenderer;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(value = HandRenderer.class, remap = false)
public abstract class VoidDomainHandMaskMixin {
    @WrapMethod(method = {"renderSolid", "renderTranslucent"}, require = 2)
    private void goeticlegacy$domainHandReceipt(
            PoseStack poseStack,
            float partial,
            Camera camera,
            GameRenderer gameRenderer,
            WorldRenderingPipeline pipeline,
            Operation<Void> original
    ) {
        // begin may return null. try-with-resources accepts a null resource and skips close, and
        // otherwise closes the capture even when the hand pass throws.
        try (VoidDomainHandMask.Capture capture = VoidDomainHandMask.begin()) {
            original.call(poseStack, partial, camera, gameRenderer, pipeline);
            // finish is reached only after a normal return from the hand pass, and only when a
            // capture was started.
            if (capture != null) capture.finish();
        }
    }
}
