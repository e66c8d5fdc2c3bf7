package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.megastructure.MirrorDesktopObservations;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the mirror probe's frame sample as a frame's render begins; MirrorDesktopBlitMixin ends it
 * when the main target is blitted.
 */
@Mixin(GameRenderer.class)
public abstract class MirrorDesktopFrameMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void mirrorProbe$beginFrame(float partialTick, long nanoTime, boolean renderLevel, CallbackInfo callback) {
        MirrorDesktopObservations.beginFrameSample();
    }
}
