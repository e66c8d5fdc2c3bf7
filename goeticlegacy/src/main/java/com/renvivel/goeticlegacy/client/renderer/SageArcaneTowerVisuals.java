/*
 * Defers arcane tower node surfaces out of the entity pass so they draw after the level with
 * world-effect depth. Each frame, AFTER_SKY empties the queue, records the current level and opens
 * collection. submit then captures each node's matrices and timing until AFTER_ENTITIES closes
 * collection, and flush replays the queue at AFTER_LEVEL and empties it. Mirror reflection
 * captures are skipped at every step, so reflection passes neither enqueue draws nor reset the
 * queue. Logout, client level unload and resource reload also empty it.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Collects arcane tower renders during the entity pass, then draws them after the level
 * with {@link WorldEffectDepth}.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageArcaneTowerVisuals {
    /**
     * Caps queued draws per frame; once it is reached, submit returns false and the extra nodes
     * render directly.
     */
    private static final int MAX_NODES = 64;

    private record Draw(SageArcaneTowerNodeEntity.Role role, Matrix4f pose, Matrix3f normal,
                        Matrix4f projection, float age, float flash) {}

    private static final List<Draw> QUEUE = new ArrayList<>();
    /**
     * Private buffer source for the deferred pass; both it and its builder are replaced if a flush
     * throws.
     */
    private static BufferBuilder builder = new BufferBuilder(65_536);
    private static MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(builder);
    private static boolean collecting;
    /**
     * Weak, so the recorded level does not keep an unloaded level alive. Queued draws only replay
     * when the current level is still this one.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);

    private SageArcaneTowerVisuals() {}

    /** Queues the node for deferred drawing; false means the caller must render it directly. */
    static boolean submit(SageArcaneTowerNodeEntity entity, float partial, PoseStack pose) {
        if (!collecting || MirrorReflectionRenderer.isCapturing()
                || world.get() != entity.m_9236_() || QUEUE.size() >= MAX_NODES) return false;
        // Model-view and projection are baked in at submit time because flush resets model-view to
        // identity and overwrites the projection for each draw.
        QUEUE.add(new Draw(entity.role(),
                new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_()),
                new Matrix3f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252943_()),
                new Matrix4f(RenderSystem.getProjectionMatrix()),
                entity.f_19797_ + partial, Math.max(0.0F, (entity.f_20916_ - partial) / 10.0F)));
        WorldEffectDepth.request();
        return true;
    }

    @SubscribeEvent
    public static void collect(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        // Clearing here discards anything left over from a frame whose flush never ran.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            clear();
            world = new WeakReference<>(Minecraft.m_91087_().f_91073_);
            collecting = true;
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            collecting = false;
        }
    }

    /** Whether any tower draws are queued. */
    public static boolean hasPending() { return !QUEUE.isEmpty();
    }

    /** Draws the queued towers after the level has rendered, then empties the queue. */
    public static void flush(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || MirrorReflectionRenderer.isCapturing()) return;
        // A level change since collection invalidates the captured draws, so they are dropped
        // without drawing.
        if (world.get() != Minecraft.m_91087_().f_91073_) { clear(); return; }
        if (QUEUE.isEmpty()) return;
        try (EffectRenderState state = new EffectRenderState(); WorldEffectDepth.Scope ignored =
                WorldEffectDepth.begin(event)) {
            // Model-view becomes identity because each draw's pose matrix already includes the
            // model-view captured at submit time.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.setShaderColor(1, 1, 1, 1); RenderSystem.enableDepthTest();
            // Reset render state that earlier passes may have changed; 515 is GL_LEQUAL.
            RenderSystem.depthFunc(515);
            RenderSystem.disableScissor();
            RenderSystem.disableColorLogicOp(); RenderSystem.colorMask(true, true, true, true);
            for (Draw draw : QUEUE) {
                RenderSystem.getProjectionMatrix().set(draw.projection);
                PoseStack pose = new PoseStack();
                pose.m_85850_().m_252922_().set(draw.pose);
                pose.m_85850_().m_252943_().set(draw.normal);
                SageArcaneTowerNodeRenderer.renderSurface(draw.role, draw.age, draw.flash, pose, buffers);
                // Ending the batch per draw renders each node under its own projection before the
                // next draw overwrites it.
                buffers.m_109911_();
            }
        } catch (RuntimeException failure) {
            // A failure may leave the builder mid-batch, so a fresh builder and buffer source
            // replace them before the exception is rethrown; finally still empties the queue.
            builder = new BufferBuilder(65_536);
            buffers = MultiBufferSource.m_109898_(builder);
            throw failure;
        } finally {
            clear();
        }
    }

    private static void clear() {
        // Also stops collection and drops the level, so submit refuses every node until the next
        // AFTER_SKY.
        QUEUE.clear(); collecting = false; world.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only client-side levels matter, and the clear is handed to the client thread through
        // execute.
        if (event.getLevel().m_5776_()) Minecraft.m_91087_().execute(SageArcaneTowerVisuals::clear);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // A resource reload also empties the queue, again on the client thread.
            event.registerReloadListener((ResourceManagerReloadListener) ignored ->
                    Minecraft.m_91087_().execute(() -> { clear();
                    }));
        }
    }
}
