/*
 * Holds the world view matrix, camera position, yaw, pitch and level captured at AFTER_SKY within
 * one frame. view returns a copy of that matrix only while the same level and the exact same
 * camera pose still apply; otherwise it returns the caller's fallback. The cache is cleared at
 * render tick start, after AFTER_LEVEL, on logout, on client level unload and on resource reload.
 * Mirror reflection captures never write or read it.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Records this frame's world camera view after the sky pass for later reuse. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallPoolCamera {
    private static Matrix4f view;
    private static Vec3 position;
    private static float yaw;
    private static float pitch;
    /**
     * A weak reference, so the cache never keeps a level alive; it is compared to the current
     * level by identity.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);

    private StarfallPoolCamera() {
    }

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // Clearing first means a frame with no level leaves nothing stale behind.
        clear();
        if (Minecraft.m_91087_().f_91073_ == null) return;
        // Copied so that later changes to the pose stack do not alter the stored view.
        view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        position = event.getCamera().m_90583_();
        yaw = event.getCamera().m_90590_();
        pitch = event.getCamera().m_90589_();
        world = new WeakReference<>(Minecraft.m_91087_().f_91073_);
    }

    /**
     * Position uses equals and the angles use exact float comparison, so any camera change returns
     * the fallback. On success the caller gets a fresh copy that it may modify.
     */
    static Matrix4f view(RenderLevelStageEvent event, Matrix4f fallback) {
        return view == null || MirrorReflectionRenderer.isCapturing()
            || world.get() != Minecraft.m_91087_().f_91073_
            || !event.getCamera().m_90583_().equals(position)
            || yaw != event.getCamera().m_90590_()
            || pitch != event.getCamera().m_90589_()
            ? fallback : new Matrix4f(view);
    }

    /**
     * LOWEST priority lets other AFTER_LEVEL listeners still read the cached view before it is
     * cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finish(RenderLevelStageEvent event) {
        if (!MirrorReflectionRenderer.isCapturing()
                && event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) clear();
    }

    private static void clear() {
        view = null;
        position = null;
        world.clear();
    }

    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // The clear is queued through Minecraft's execute instead of running inside the unload
        // handler.
        if (event.getLevel().m_5776_()) Minecraft.m_91087_().execute(StarfallPoolCamera::clear);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Every client resource reload also queues a clear.
            event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.m_91087_().execute(StarfallPoolCamera::clear));
        }
    }
}
