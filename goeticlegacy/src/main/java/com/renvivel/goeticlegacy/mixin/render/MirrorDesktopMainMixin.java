/*
 * Tells the mirror probe's observations, with the frame's partial tick, that a level render is
 * about to set up its main terrain. MirrorDesktopFrameMixin starts the frame's sample at the head
 * of GameRenderer.render, this hook fires later inside renderLevel, and
 * MirrorDesktopMainTerrainMixin closes the span once setupRender has returned.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorDesktopObservations;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the armed mirror probe trial's capture just before the main terrain setup. */
@Mixin(LevelRenderer.class)
public abstract class MirrorDesktopMainMixin {
    /**
     * No shift is given, so the callback runs just before setupRender is invoked.
     * MirrorCaptureMixin hooks the same call site. The handler's parameters mirror renderLevel's
     * own, plus the CallbackInfo, which the injection needs in order to apply.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;setupRender(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;ZZ)V"))
    private void mirrorProbe$beforeMain(PoseStack pose, float partialTick, long finishNanos, boolean outline,
                                        Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                        Matrix4f projection, CallbackInfo callback) {
        // The partial tick is passed through unchanged, so the trial uses the same interpolation
        // value as this frame.
        MirrorDesktopObservations.beforeMain(partialTick);
    }
}
