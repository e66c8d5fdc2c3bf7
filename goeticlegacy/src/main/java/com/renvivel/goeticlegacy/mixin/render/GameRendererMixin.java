/*
 * Drives many deferred client renderers from GameRenderer.renderLevel in a fixed order within each
 * frame. Two HEAD injections call the begin, clear and clearPending entry points. An injection
 * just before renderLevel's RenderSystem.clear call flushes the world-space queues through
 * renderPending(false) and the renderPendingWorld variants. The TAIL injection then flushes the
 * hand-space queues through renderPending(true) and the renderPendingHands variants.
 * MirrorReflectionRenderer.isCapturing() guards most calls, so while it reports true those
 * renderers are neither reset nor drawn, but the unguarded calls run in every pass.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.item.DoomBottleSurfaceRenderer;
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
import com.renvivel.goeticlegacy.client.visual.nihilblock.NihilBlockWorldRenderer;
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
     * Runs before any of renderLevel's own work, so these begin and clear calls come before every
     * renderPending call later in the same frame. While isCapturing() is true they are skipped, so
     * this call leaves those renderers' state as it was.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetOrbReplay(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilAppleModelRenderer.beginLevel();
            NihilBlockWorldRenderer.beginLevel();
            NihilSwordRenderer.beginLevel();
            NihilSwordCombatRenderer.beginFrame();
            NihilShaderReplay.beginLevel();
            DoomBottleSurfaceRenderer.beginLevel();
            LanternSoulStreams.beginLevel();
            OrbCoreGlow.clearPending();
        }
        // OrbChargeItemPass is cleared only outside capture. Its world-space flush at the
        // pre-clear point is unguarded, so a capturing pass can still draw what an earlier pass
        // queued.
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbChargeItemPass.clearPending();
        }
    }

    /**
     * A separate HEAD hook for GalesWakeHandReplay, which is cleared here and drawn only at the
     * tail of the same frame.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void goeticlegacy$resetSwordReplay(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) {
            GalesWakeHandReplay.clear();
        }
    }

    /**
     * Fires immediately before renderLevel invokes RenderSystem.clear(int, boolean), the clear
     * vanilla issues ahead of the first-person hand. Everything here therefore draws after the
     * level and before the hand, and the order of the calls below is the world-space draw order.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V", shift = At.Shift.BEFORE))
    private void goeticlegacy$renderWorldFocusSurfaces(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        // Scene capture comes first, before any of this mod's world-space draws below, and it runs
        // even while mirror capture is active.
        ScreenSceneCapture.captureIfRequested(Minecraft.m_91087_().m_91385_());
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilShaderReplay.renderPending();
        }
        VoidShapingCubeRenderer.renderPendingWorld();
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilAppleModelRenderer.renderPending(false);
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilBlockWorldRenderer.renderPendingWorld();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilSwordRenderer.renderPending(false);
        }
        // Unlike its neighbours, this world flush is not guarded by isCapturing().
        OrbChargeItemPass.renderPending(false);
        if (!MirrorReflectionRenderer.isCapturing()) {
            OrbCoreGlow.renderPending(false);
        }
        VoidShapingStaffRenderer.renderPendingWorld();
        VoidFocusBloomRenderer.renderWorld();
        FocusSurfaceOverlayRenderer.renderPendingWorld(partialTick);
        if (!MirrorReflectionRenderer.isCapturing()) {
            DoomBottleSurfaceRenderer.renderPendingWorld();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilSwordCombatRenderer.renderWorld(partialTick, poseStack);
        }
        // Runs last at this point, after every world-space draw and before the clear. Its
        // counterpart renderHands runs at the very end of the tail hook.
        LanternSoulStreams.captureHandDepth();
    }

    /**
     * At the tail, after the hand has been drawn, the hand-space queues are flushed in this order.
     * NihilShaderReplay.renderPending is called here and also at the pre-clear point, both times
     * only outside capture.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void onRenderLevelTail(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilShaderReplay.renderPending();
        }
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
        if (!MirrorReflectionRenderer.isCapturing()) {
            DoomBottleSurfaceRenderer.renderPendingHands();
        }
        AnomalyItemRenderer.renderPendingHands();
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilAppleModelRenderer.renderPending(true);
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilSwordRenderer.renderPending(true);
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            NihilSwordCombatRenderer.renderHands();
        }
        if (!MirrorReflectionRenderer.isCapturing()) {
            GalesWakeHandReplay.renderPending();
        }
        // Always runs, as the final call of the frame, and takes partialTick like
        // FocusSurfaceOverlayRenderer above.
        LanternSoulStreams.renderHands(partialTick);
    }
}
