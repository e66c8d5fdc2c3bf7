/*
 * Client event handlers that tick and render the mod's world visuals and tear them down on logout.
 * Each render frame captures a WorldVisualFrame at AFTER_PARTICLES and draws with it at
 * AFTER_LEVEL. The frame is used only if the level is unchanged in between. The pending pair is
 * reset at AFTER_SKY and whenever no level exists, so a frame never survives into another frame or
 * world. Passes run while MirrorReflectionRenderer is capturing are ignored, so reflections
 * neither capture nor consume the pending frame. Burrowing-ray input is refreshed at
 * AFTER_ENTITIES, and its failures are contained and logged at a limited rate.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.beam.BeamImpactHalo;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRayAdapter;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.staffcast.StellarChargeVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class VisualRuntimeEvents {
    /**
     * Frame captured at AFTER_PARTICLES, waiting to be drawn at AFTER_LEVEL; null when there is
     * nothing to draw.
     */
    private static WorldVisualFrame pendingFrame;
    /**
     * The level that was current when pendingFrame was captured, compared by identity before
     * drawing.
     */
    private static Object pendingLevel;
    /**
     * System.nanoTime() value before which further burrowing-input errors are not logged.
     */
    private static long nextInputError;
    private VisualRuntimeEvents() { }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.m_91265_() == null) EffectResources.preload(GfbsVisualAssetService.backend());
        StellarChargeVisuals.tick(mc.f_91073_);
        // Game time falls back to 0 when there is no level, so the runtime still ticks and can
        // wind down with no world loaded.
        GfbsVisualAssetService.runtime().tick(mc.f_91073_, mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        // AFTER_SKY opens a new frame, so any capture left over from an earlier frame is dropped
        // here.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            pendingFrame = null;
            pendingLevel = null;
        }
        if (mc.f_91073_ == null) { pendingFrame = null; pendingLevel = null; return; }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            updateBurrowingInput(event.getPartialTick());
        // The capture is only stored here and drawn later at AFTER_LEVEL, once the rest of the
        // level has rendered.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            pendingFrame = WorldVisualFrame.from(event);
            pendingLevel = mc.f_91073_;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        WorldVisualFrame frame = pendingFrame;
        Object level = pendingLevel;
        pendingFrame = null;
        pendingLevel = null;
        // A level switch between capture and use makes the frame stale, so nothing is drawn.
        if (frame == null || level != mc.f_91073_) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            mc.m_91385_().m_83947_(true);
            StellarChargeVisuals.updateAnchors(mc.f_91073_, event.getPartialTick());
            GfbsVisualAssetService.runtime().render(mc.f_91073_, mc.f_91073_.m_46467_(), event.getPartialTick(), frame);
            BurrowingRayAdapter.drawBackups(frame, event.getPartialTick());
            // Rotating the unit X and Y axes by the camera rotation gives the screen's right and
            // up directions in world space; with no rotation they stay (1,0,0) and (0,1,0). These
            // are the axes the impact halos are laid out on.
            Vector3f right = new Vector3f(1f, 0f, 0f).rotate(event.getCamera().m_253121_());
            Vector3f up = new Vector3f(0f, 1f, 0f).rotate(event.getCamera().m_253121_());
            BeamImpactHalo.submit(BurrowingRayAdapter.impacts(event.getPartialTick()),
                frame.view(), event.getCamera().m_90583_(),
                new Vec3(right.x, right.y, right.z), new Vec3(up.x, up.y, up.z));
        } finally {
            // Runs even if a renderer throws, restoring the model-view matrix and the event's
            // projection so that later rendering starts from the expected matrices.
            RenderSystem.applyModelViewMatrix();
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        }
    }

    /**
     * Failures are swallowed rather than rethrown so one bad frame cannot stop the render event,
     * and inputs are discarded on every failure even when logging is suppressed.
     */
    private static void updateBurrowingInput(float partial) {
        try {
            BurrowingRayAdapter.renderInput(partial);
        } catch (RuntimeException e) {
            BurrowingRayAdapter.discardInputs();
            long now = System.nanoTime();
            // log at most once every ten seconds
            if (now >= nextInputError) {
                // For example, a failure at time t logs, and any failure before t + 10^10 ns only
                // discards the inputs.
                nextInputError = now + 10_000_000_000L;
                LogUtils.getLogger().error(
                    "Burrowing input frame failed; original beam retained, retry next frame", e);
            }
        }
    }

    /**
     * After this, the next AFTER_LEVEL finds no frame and draws nothing until AFTER_PARTICLES
     * captures again.
     */
    public static void discardFrame() { pendingFrame = null; pendingLevel = null; }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        discardFrame();
        StellarChargeVisuals.clear();
        GalesWakeSlashAdapter.clear();
        GfbsVisualAssetService.runtime().clear();
        BurrowingRayAdapter.clear();
    }
}
