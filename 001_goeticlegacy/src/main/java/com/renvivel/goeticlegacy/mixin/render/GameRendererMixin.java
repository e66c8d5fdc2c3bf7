/*
 * Drives the mod's deferred render effects in three phases of each renderLevel call. The two head
 * injections reset per-frame pending state: lantern streams, orb glow, orb charge items and the
 * sword hand replay. The hook just before RenderSystem.clear draws the world-space half of each
 * effect and captures hand depth. The tail hook then draws the hand-space halves. Every reset, and
 * several of the draws, are skipped while MirrorReflectionRenderer reports a capture, so a
 * reflection render within the frame leaves the main pass's queues alone.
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
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulStreams;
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
    private void goeticlegacy$resetOrbReplay(float partialTick, long nanoTime, PoseStack poseStack,
        CallbackInfo ci) {
        // The reset is skipped during a mirror reflection capture, so pending lantern and orb
        // state queued for the outer frame survives the nested render.
        if (!MirrorReflectionRenderer.isCapturing()) {
            LanternSoulStreams.beginLevel();
            OrbCoreGlow.clearPending();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbChargeItemPass.clearPending();
        }
    }

    /**
     * This is a separate head injection that clears only the sword hand replay, again only outside
     * a reflection capture.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetSwordReplay(float partialTick, long nanoTime, PoseStack poseStack,
        CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) {
            GalesWakeHandReplay.clear();
        }
    }

    /**
     * This runs right before the RenderSystem.clear call inside renderLevel, so these world-space
     * passes draw ahead of that clear. The hand-space halves wait for the tail hook.
     */
    @Inject(method = "renderLevel",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V",
            shift = At.Shift.BEFORE))
    private void goeticlegacy$renderWorldFocusSurfaces(float partialTick, long nanoTime, PoseStack poseStack,
        CallbackInfo ci) {
        // The scene is captured first, and only on request, so the capture holds the render target
        // before any of the passes below draw into it.
        ScreenSceneCapture.captureIfRequested(Minecraft.m_91087_().m_91385_());
        VoidShapingCubeRenderer.renderPendingWorld();
        // The false argument selects the world-space half of the pending charge items. Unlike the
        // glow below, this half still draws during a reflection capture.
        OrbChargeItemPass.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbCoreGlow.renderPending(false);
        }
        VoidShapingStaffRenderer.renderPendingWorld();
        VoidFocusBloomRenderer.renderWorld();
        FocusSurfaceOverlayRenderer.renderPendingWorld(partialTick);
        // Hand depth is captured last, after every world-space pass, for the lantern streams drawn
        // at the tail.
        LanternSoulStreams.captureHandDepth();
    }

    /**
     * At the tail the hand-space halves draw in the same order as the world-space passes. The orb
     * passes and the sword replay run only outside a reflection capture.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void onRenderLevelTail(float partialTick, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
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
            GalesWakeHandReplay.renderPending();
        }
        LanternSoulStreams.renderHands(partialTick);
    }
}
