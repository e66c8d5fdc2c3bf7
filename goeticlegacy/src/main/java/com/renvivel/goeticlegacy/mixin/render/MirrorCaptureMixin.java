package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the requested mirror planes once per frame, in the main level render just before its
 * terrain setup. The capture's own level render reaches this point again and is turned away by the
 * capture's reentrancy guard.
 */
@Mixin(LevelRenderer.class)
public abstract class MirrorCaptureMixin {
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;setupRender(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;ZZ)V"))
    private void goeticlegacy$captureMirrors(PoseStack pose, float partialTick, long finishNanos, boolean outline,
                                             Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                             Matrix4f projection, CallbackInfo callback) {
        MirrorReflectionRenderer.captureFrame(partialTick);
    }
}
