/*
 * After each RenderTarget._blitToScreen call returns, reports the viewport width and height to
 * MirrorDesktopObservations. It does so only for the render target returned by
 * Minecraft.m_91087_().m_91385_().
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.renvivel.goeticlegacy.client.megastructure.MirrorDesktopObservations;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTarget.class)
public abstract class MirrorDesktopBlitMixin {
    @Inject(method = "_blitToScreen", at = @At("TAIL"))
    private void goeticlegacy$observePresentation(
            int viewportWidth,
            int viewportHeight,
            boolean disableBlend,
            CallbackInfo callback) {
        // This is a reference comparison, so any other render target blitting to the screen is
        // ignored.
        if ((Object) this == Minecraft.m_91087_().m_91385_()) {
            MirrorDesktopObservations.afterBlit(viewportWidth, viewportHeight);
        }
    }
}
