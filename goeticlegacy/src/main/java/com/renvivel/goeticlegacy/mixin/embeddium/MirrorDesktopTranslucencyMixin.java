/*
 * While the reflection pass isolates terrain, the section manager skips its translucency change
 * check and caps its search distance at 256 blocks. With isolation off, both methods behave as
 * Sodium's own.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class MirrorDesktopTranslucencyMixin {
    /**
     * Upper bound, in blocks, on the section search during the reflection pass.
     */
    @Unique
    private static final float MAX_REFLECTION_SEARCH_BLOCKS = 256.0F;

    @Inject(
            method = "checkTranslucencyChange",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            allow = 1
    )
    private void mirrorProbe$deferTranslucencySort(CallbackInfo ci) {
        // Skip the translucency change check while the reflection pass isolates terrain.
        if (MirrorReflectionRenderer.isolatesTerrain()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "getSearchDistance",
            at = @At("RETURN"),
            cancellable = true,
            require = 1,
            allow = 1
    )
    private void goeticlegacy$capReflectionSearchDistance(CallbackInfoReturnable<Float> cir) {
        // Applied at RETURN, so the cap can only lower Sodium's result: a distance of 384 becomes
        // 256, while 128 or exactly 256 is returned unchanged.
        if (MirrorReflectionRenderer.isolatesTerrain()) {
            float distance = cir.getReturnValueF();
            if (distance > MAX_REFLECTION_SEARCH_BLOCKS) {
                cir.setReturnValue(MAX_REFLECTION_SEARCH_BLOCKS);
            }
        }
    }
}
