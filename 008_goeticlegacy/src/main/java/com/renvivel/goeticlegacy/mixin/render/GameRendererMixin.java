/*
 * Hooks GameRenderer.renderLevel at three points so the mod's client effects are drawn inside the
 * vanilla level pass. At the head, the replay and effect classes are reset for the new frame. Just
 * before the RenderSystem.clear call, world-space effects are drawn. At the tail, hand-space
 * effects are drawn. Most steps are skipped while MirrorReflectionRenderer reports a capture, so a
 * reflection pass neither resets nor draws them, while the unconditioned calls also run during a
 * capture.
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
import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleModelRenderer;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidShaderReplay;
import com.renvivel.goeticlegacy.client.visual.voidsword.VoidSwordRenderer;
import com.renvivel.goeticlegacy.client.visual.voidswordcombat.VoidSwordCombatRenderer;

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
     * Runs before any vanilla work in renderLevel, so the begin and clear calls below take effect
     * before anything else in this frame's level pass reaches these classes.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetOrbReplay(float partialTick, long finishNanoTime, PoseStack poseStack, CallbackInfo ci) {
        // During a mirror capture renderLevel is re-entered for the reflection, and skipping the
        // reset keeps the main frame's state intact.
        if (!MirrorReflectionRenderer.isCapturing()) {
            VoidAppleModelRenderer.beginLevel();
            VoidSwordRenderer.beginLevel();
            VoidSwordCombatRenderer.beginFrame();
            VoidShaderReplay.beginLevel();
            LanternSoulStreams.beginLevel();
            OrbCoreGlow.clearPending();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbChargeItemPass.clearPending();
        }
    }

    /**
     * Kept as its own head injection on renderLevel, guarded by the same capture check as the
     * reset above.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetSwordReplay(float partialTick, long finishNanoTime, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) {
            GalesWakeHandReplay.clear();
        }
    }

    /**
     * Injected ahead of the RenderSystem.clear(int, boolean) call inside renderLevel, so
     * everything here draws before that clear runs.
     */
    @Inject(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V",
                    shift = At.Shift.BEFORE
            )
    )
    private void goeticlegacy$renderWorldFocusSurfaces(
            float partialTick,
            long finishNanoTime,
            PoseStack poseStack,
            CallbackInfo ci
    ) {
        // Takes the requested scene capture from the main render target before any effect below
        // draws into it.
        ScreenSceneCapture.captureIfRequested(Minecraft.m_91087_().m_91385_());
        if (!MirrorReflectionRenderer.isCapturing()) VoidShaderReplay.renderPending();
        // Unlike the guarded calls, the cube, orb charge, staff, bloom and overlay world passes
        // also run during a mirror capture.
        VoidShapingCubeRenderer.renderPendingWorld();
        if (!MirrorReflectionRenderer.isCapturing()) VoidAppleModelRenderer.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) VoidSwordRenderer.renderPending(false);
        // Passes false here for the world pass, while the tail hook passes true for the hands.
        OrbChargeItemPass.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) OrbCoreGlow.renderPending(false);
        VoidShapingStaffRenderer.renderPendingWorld();
        VoidFocusBloomRenderer.renderWorld();
        FocusSurfaceOverlayRenderer.renderPendingWorld(partialTick);
        if (!MirrorReflectionRenderer.isCapturing()) {
            VoidSwordCombatRenderer.renderWorld(partialTick, poseStack);
        }
        // Runs last, after every world-space effect above and still before the clear.
        LanternSoulStreams.captureHandDepth();
    }

    /**
     * TAIL runs after the vanilla body of renderLevel, so these are the hand-space counterparts of
     * the world passes above.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void onRenderLevelTail(float partialTick, long finishNanoTime, PoseStack poseStack, CallbackInfo ci) {
        // Called here as well as before the clear, each time only outside a mirror capture.
        if (!MirrorReflectionRenderer.isCapturing()) VoidShaderReplay.renderPending();
        VoidShapingCubeRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) OrbChargeItemPass.renderPending(true);
        if (!MirrorReflectionRenderer.isCapturing()) OrbCoreGlow.renderPending(true);
        VoidShapingStaffRenderer.renderPendingHands();
        VoidFocusBloomRenderer.renderHands();
        FocusSurfaceOverlayRenderer.renderPendingHands(partialTick);
        AnomalyItemRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) {
            VoidAppleModelRenderer.renderPending(true);
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            VoidSwordRenderer.renderPending(true);
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            VoidSwordCombatRenderer.renderHands();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            GalesWakeHandReplay.renderPending();
        }
        // Unguarded, so the lantern hand pass also runs during a mirror capture.
        LanternSoulStreams.renderHands(partialTick);
    }
}
