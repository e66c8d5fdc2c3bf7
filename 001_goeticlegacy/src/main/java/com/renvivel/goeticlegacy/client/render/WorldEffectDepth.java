/*
 * Keeps a per-frame copy of the main render target's depth for world effects and tracks which
 * target effect drawing should use. WorldEffectRenderer calls capture once per AFTER_LEVEL frame,
 * then opens a Scope with begin while it draws, and target and sampledDepth read the shared static
 * state in between. The snapshot is invalidated at every AFTER_SKY stage outside mirror capture
 * and at the start of each capture call. It is released after a run of idle frames and fully reset
 * on logout or resource reload.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class WorldEffectDepth {
    private static final WorldDepthSnapshot SNAPSHOT = new WorldDepthSnapshot();
    private static final SceneCaptureDemand DEMAND = new SceneCaptureDemand();
    /**
     * Target chosen by the innermost open Scope; null means effects draw into the main target.
     */
    private static RenderTarget active;
    /**
     * Counts consecutive frames with neither a copy point from DEMAND nor consumers; reset to zero
     * whenever a capture is attempted.
     */
    private static int idleFrames;
    /**
     * Limits the unavailable warning to one log line until reset clears it.
     */
    private static boolean reported;

    private WorldEffectDepth() {}

    public static void request() { DEMAND.request(2); }

    /** Snapshots the main target's depth when it is needed; the snapshot is released after 60 idle frames. */
    static void capture(RenderLevelStageEvent event, boolean hasConsumers) {
        // Invalidated first so a skipped or failed copy never leaves last frame's snapshot marked
        // valid for this frame.
        SNAPSHOT.invalidate();
        if (!DEMAND.beginCopyPoint() && !hasConsumers) {
            // The == test closes the snapshot exactly once per idle run; later idle frames keep
            // counting without closing again.
            if (++idleFrames == 60) SNAPSHOT.close();
            return;
        }
        idleFrames = 0;
        try {
            // A true result means the copy worked; false falls through to the one-time warning
            // while drawing keeps using current-frame depth.
            if (SNAPSHOT.capture(Minecraft.m_91087_().m_91385_(), event)) return;
            unavailable(null);
        } catch (RuntimeException failure) {
            // Invalidated again so a partly completed copy is not handed out by forFrame.
            SNAPSHOT.invalidate();
            unavailable(failure);
        }
    }

    static Scope begin(RenderLevelStageEvent event) {
        // Saved so the returned Scope can restore it, which lets scopes nest.
        RenderTarget previous = active;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Can be null when no snapshot is available for this frame, in which case target() falls
        // back to the main target.
        active = SNAPSHOT.forFrame(main, event);
        target().m_83947_(true);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        return new Scope(previous);
    }

    /** The active depth target, or the main target when no scope has one. */
    public static RenderTarget target() {
        return active == null ? Minecraft.m_91087_().m_91385_() : active;
    }

    public static int sampledDepth(RenderLevelStageEvent event) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        RenderTarget snapshot = SNAPSHOT.forFrame(main, event);
        // Zero when there is no snapshot or when the snapshot's framebuffer is the current draw
        // framebuffer, so a caller never samples the target it is drawing into.
        return snapshot != null && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != snapshot.f_83920_
                ? snapshot.m_83980_() : 0;
    }

    static final class Scope implements AutoCloseable {
        private final RenderTarget previous;
        private Scope(RenderTarget previous) { this.previous = previous; }
        /**
         * Puts back whatever target was active when begin ran.
         */
        @Override public void close() { active = previous; }
    }

    private static void unavailable(RuntimeException failure) {
        if (reported) return;
        reported = true;
        LogUtils.getLogger().warn("World effect private depth unavailable; retaining current-frame depth", failure);
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // Skipped while a mirror reflection is being captured so that pass does not discard the
        // snapshot of the main view.
        if (!MirrorReflectionRenderer.isCapturing() && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY)
            SNAPSHOT.invalidate();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

    private static void reset() {
        // Every step runs on the render thread; from any other thread the whole action is queued
        // with recordRenderCall rather than touching GL resources directly.
        Runnable action = () -> {
            active = null;
            SNAPSHOT.close();
            DEMAND.reset();
            idleFrames = 0;
            reported = false;
            ProjectileEffectBatch.clear();
        };
        if (RenderSystem.isOnRenderThread()) action.run();
        else RenderSystem.recordRenderCall(action::run);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Reset is handed to the client's executor, so it runs after the reload callback
            // returns.
            event.registerReloadListener((ResourceManagerReloadListener) manager ->
                    Minecraft.m_91087_().execute(WorldEffectDepth::reset));
        }
    }
}
