/*
 * Drives the mod's deferred render passes from the client level render. Two HEAD injections reset
 * the per-frame state, an injection just before the RenderSystem.clear call inside renderLevel
 * draws the world-space pending items, and the TAIL injection draws the hand-space ones. Most
 * calls are skipped while MirrorReflectionRenderer.isCapturing() is true, so a reflection pass
 * neither resets nor draws the queues the main pass uses. The VoidShaping, VoidFocusBloom,
 * FocusSurfaceOverlay, AnomalyItem and lantern calls run in both passes. Mixin picks the order of
 * the two HEAD hooks, but both run before every render hook in the same renderLevel call.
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
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.client.visual.nihilsword.NihilSwordRenderer;
import com.renvivel.goeticlegacy.client.visual.nihilswordcombat.NihilSwordCombatRenderer;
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
    /**
     * Calls each renderer's begin or clear hook at the start of renderLevel, before anything below
     * draws in the same call. A mirror capture skips them all.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetOrbReplay(float partialTicks, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilAppleModelRenderer.beginLevel();
            NihilSwordRenderer.beginLevel();
            NihilSwordCombatRenderer.beginFrame();
            NihilShaderReplay.beginLevel();
            LanternSoulStreams.beginLevel();
            OrbCoreGlow.clearPending();
        }
        if (!MirrorReflectionRenderer.isCapturing()) OrbChargeItemPass.clearPending();
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetSwordReplay(float partialTicks, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) GalesWakeHandReplay.clear();
    }

    /**
     * Runs just before the RenderSystem.clear call inside renderLevel, so these passes draw after
     * level rendering and before the hand is drawn later in the same method. The false argument
     * selects the world variant of the calls that take true in the tail hook.
     */
    @Inject(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V", shift = At.Shift.BEFORE))
    private void goeticlegacy$renderWorldFocusSurfaces(float partialTicks, long nanoTime, PoseStack poseStack,
                                                       CallbackInfo ci) {
        // Runs first, so whatever it captures is taken before any pass below draws into the frame.
        ScreenSceneCapture.captureIfRequested(Minecraft.m_91087_().m_91385_());
        if (!MirrorReflectionRenderer.isCapturing()) NihilShaderReplay.renderPending();
        VoidShapingCubeRenderer.renderPendingWorld();
        if (!MirrorReflectionRenderer.isCapturing()) NihilAppleModelRenderer.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) NihilSwordRenderer.renderPending(false);
        OrbChargeItemPass.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) OrbCoreGlow.renderPending(false);
        VoidShapingStaffRenderer.renderPendingWorld();
        VoidFocusBloomRenderer.renderWorld();
        FocusSurfaceOverlayRenderer.renderPendingWorld(partialTicks);
        if (!MirrorReflectionRenderer.isCapturing()) NihilSwordCombatRenderer.renderWorld(partialTicks, poseStack);
        // Called last, after every world pass here; LanternSoulStreams.renderHands runs later, at
        // the tail of the same renderLevel call.
        LanternSoulStreams.captureHandDepth();
    }

    /**
     * Runs at the end of renderLevel, after the vanilla hand. The true arguments pick the hand
     * variant of the calls made with false before the clear. NihilShaderReplay.renderPending is
     * called here as well as in the world hook.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void onRenderLevelTail(float partialTick, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) NihilShaderReplay.renderPending();
        VoidShapingCubeRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) OrbChargeItemPass.renderPending(true);
        if (!MirrorReflectionRenderer.isCapturing()) OrbCoreGlow.renderPending(true);
        VoidShapingStaffRenderer.renderPendingHands();
        VoidFocusBloomRenderer.renderHands();
        FocusSurfaceOverlayRenderer.renderPendingHands(partialTick);
        AnomalyItemRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) NihilAppleModelRenderer.renderPending(true);
        if (!MirrorReflectionRenderer.isCapturing()) NihilSwordRenderer.renderPending(true);
        if (!MirrorReflectionRenderer.isCapturing()) NihilSwordCombatRenderer.renderHands();
        if (!MirrorReflectionRenderer.isCapturing()) GalesWakeHandReplay.renderPending();
        LanternSoulStreams.renderHands(partialTick);
    }

}
