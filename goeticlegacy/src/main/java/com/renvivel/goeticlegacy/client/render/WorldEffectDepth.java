/*
 * Keeps a depth snapshot of the main render target for world effects to draw against or sample. It
 * copies only when requested or when there are consumers, and frees the snapshot after 60
 * consecutive idle capture calls. begin points target() at the snapshot for a frame and returns a
 * Scope that restores the previous target, so scopes nest in try-with-resources. The snapshot is
 * invalidated at AFTER_SKY and at every capture call, and all state is reset on logout and on
 * resource reload.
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
     * This is the target returned by target(); null means the main target.
     */
    private static RenderTarget active;
    private static int idleFrames;
    private static boolean reported;

    private WorldEffectDepth() {}

    public static void request() { DEMAND.request(2); }

    static void capture(RenderLevelStageEvent event, boolean hasConsumers) {
        SNAPSHOT.invalidate();
        // With no demand and no consumers nothing is copied. The 60th consecutive idle call closes
        // the snapshot exactly once, because the check is an equality.
        if (!DEMAND.beginCopyPoint() && !hasConsumers) {
            if (++idleFrames == 60) SNAPSHOT.close();
            return;
        }
        idleFrames = 0;
        try {
            if (!SNAPSHOT.capture(Minecraft.m_91087_().m_91385_(), event)) {
                // A failed or throwing capture is logged only once until the next reset, and
                // effects keep using the current-frame depth.
                unavailable(null);
            }
        } catch (RuntimeException exception) {
            SNAPSHOT.invalidate();
            unavailable(exception);
        }
    }

    public static Scope begin(RenderLevelStageEvent event) {
        RenderTarget previous = active;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        active = SNAPSHOT.forFrame(main, event);
        // When the snapshot is null, target() falls back to the main target, which is then bound
        // here with stencil testing off.
        target().m_83947_(true);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        return new Scope(previous);
    }

    public static RenderTarget target() {
        return active == null ? Minecraft.m_91087_().m_91385_() : active;
    }

    public static int sampledDepth(RenderLevelStageEvent event) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        RenderTarget snapshot = SNAPSHOT.forFrame(main, event);
        // Returns 0 when there is no snapshot for this frame or when the snapshot's framebuffer is
        // the one bound for drawing.
        return snapshot != null && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != snapshot.f_83920_
                ? snapshot.m_83980_() : 0;
    }

    public static final class Scope implements AutoCloseable {
        private final RenderTarget previous;

        private Scope(RenderTarget previous) { this.previous = previous; }

        @Override
        public void close() { active = previous; }
    }

    private static void unavailable(RuntimeException exception) {
        if (reported) return;
        reported = true;
        LogUtils.getLogger().warn("World effect private depth unavailable; retaining current-frame depth", exception);
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // This is skipped while a mirror reflection is capturing, so only the non-reflection
        // AFTER_SKY stage invalidates the snapshot.
        if (!MirrorReflectionRenderer.isCapturing()
                && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) SNAPSHOT.invalidate();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

    private static void reset() {
        Runnable action = () -> {
            active = null;
            SNAPSHOT.close();
            DEMAND.reset();
            idleFrames = 0;
            reported = false;
            ProjectileEffectBatch.clear();
        };
        // The reset runs directly on the render thread; from any other thread it is queued with
        // recordRenderCall.
        if (RenderSystem.isOnRenderThread()) action.run();
        else RenderSystem.recordRenderCall(action::run);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // A reload does not reset inside the listener; it defers the reset through
            // Minecraft.execute.
            event.registerReloadListener((ResourceManagerReloadListener) manager ->
                    Minecraft.m_91087_().execute(WorldEffectDepth::reset));
        }
    }
}
