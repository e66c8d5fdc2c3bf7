/*
 * Hooks GameRenderer.renderLevel to reset and then draw deferred client effects once per frame.
 * The two HEAD injections empty the orb and Gale's Wake hand replay queues. Just before the
 * RenderSystem.clear(IZ)V call, the world-space queues are drawn; at the tail, the hand-space
 * queues are drawn. Most clears and some draws are skipped while
 * MirrorReflectionRenderer.isCapturing() is true. A reflection capture therefore leaves the main
 * frame's queued entries in place.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.AnomalyItemRenderer;
import com.renvivel.goeticlegacy.client.render.FocusSurfaceOverlayRenderer;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.render.VoidFocusBloomRenderer;
import com.renvivel.goeticlegacy.client.render.VoidShapingCubeRenderer;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeHandReplay;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbChargeItemPass;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbCoreGlow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@OnlyIn(Dist.CLIENT)
@Mixin(GameRenderer.class)
public class GameRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetOrbReplay(float partialTick, long frameTimeNanos, PoseStack poseStack, CallbackInfo ci) {
        // Clearing at the start of each main render keeps entries queued in an earlier frame from
        // being drawn again. During a mirror capture nothing is cleared, so a capture cannot wipe
        // what the main frame still needs.
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbCoreGlow.clearPending();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbChargeItemPass.clearPending();
        }
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetSwordReplay(float partialTick, long frameTimeNanos, PoseStack poseStack, CallbackInfo ci) {
        // Same rule as the orb reset: the hand replay queue survives a mirror capture and is
        // emptied only at the start of a main render.
        if (!MirrorReflectionRenderer.isCapturing()) {
            GalesWakeHandReplay.clear();
        }
    }

    @Inject(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V",
                    shift = At.Shift.BEFORE
            )
    )
    private void goeticlegacy$renderWorldFocusSurfaces(float partialTick, long frameTimeNanos, PoseStack poseStack, CallbackInfo ci) {
        // captureIfRequested is called before any draw in this method, so it runs ahead of the
        // effects drawn below.
        ScreenSceneCapture.captureIfRequested(Minecraft.m_91087_().m_91385_());
        VoidShapingCubeRenderer.renderPendingWorld();
        // The false flag is used here and true at the tail, matching the world-versus-hand split
        // of the surrounding calls. This world pass runs even during a mirror capture, while
        // OrbCoreGlow's does not.
        OrbChargeItemPass.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbCoreGlow.renderPending(false);
        }
        VoidShapingStaffRenderer.renderPendingWorld();
        VoidFocusBloomRenderer.renderWorld();
        FocusSurfaceOverlayRenderer.renderPendingWorld(partialTick);
    }

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void onRenderLevelTail(float partialTick, long frameTimeNanos, PoseStack poseStack, CallbackInfo ci) {
        // Runs after the whole level has been rendered, drawing the hand-space counterparts of the
        // world passes above in the same order.
        VoidShapingCubeRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbChargeItemPass.renderPending(true);
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbCoreGlow.renderPending(true);
        }
        VoidShapingStaffRenderer.renderPendingHands();
        VoidFocusBloomRenderer.renderHands();
        FocusSurfaceOverlayRenderer.renderPendingHands(partialTick);
        AnomalyItemRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) {
            // Skipped during a capture, like its HEAD clear, so the replay runs only in a main
            // render.
            GalesWakeHandReplay.renderPending();
        }
    }
}
