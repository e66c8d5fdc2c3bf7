/*
 * Marks in the mirror probe's observations the moment a level render's main terrain setup has
 * finished. MirrorDesktopMainMixin fires at the same setupRender call just before it runs, so the
 * two hooks bracket that single call and whatever the observations measure between them covers the
 * setup step alone.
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

/** Ends the mirror probe trial's main phase once the main terrain setup has returned. */
@Mixin(LevelRenderer.class)
public abstract class MirrorDesktopMainTerrainMixin {
    /**
     * Shift AFTER moves the callback past the setupRender invocation, so it runs once that call
     * has returned. Without the shift it would fire before the call, at the same point as
     * MirrorDesktopMainMixin.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;setupRender(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;ZZ)V",
            shift = At.Shift.AFTER))
    private void mirrorProbe$afterMainTerrain(PoseStack pose, float partialTick, long finishNanos, boolean outline,
                                              Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                              Matrix4f projection, CallbackInfo callback) {
        // Unlike beforeMain, this call passes no arguments, so any link to the earlier phase rests
        // on state held inside MirrorDesktopObservations.
        MirrorDesktopObservations.afterMainTerrain();
    }
}
