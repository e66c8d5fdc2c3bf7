/*
 * Wraps the static process(RenderTarget, float) of an external grayscale post-processor so
 * GrayscaleDepthCompatibility.process receives the main target and a callback that runs the
 * original with the same arguments. Whether and when the original runs is decided inside that
 * helper; @Pseudo lets the mixin load without the target class present.
 */
package com.renvivel.goeticlegacy.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.renvivel.goeticlegacy.client.compat.GrayscaleDepthCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "snow.unknown_continent.client.render.GrayscalePostProcessor", remap = false)
public abstract class UnknownContinentGrayscaleMixin {
    @WrapMethod(method = "process(Lcom/mojang/blaze3d/pipeline/RenderTarget;F)V", remap = false)
    private static void goeticlegacy$preserveWorldDepth(RenderTarget main, float partialTick, Operation<Void> original) {
        GrayscaleDepthCompatibility.process(main, () -> original.call(main, partialTick));
    }
}
