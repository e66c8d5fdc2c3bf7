/*
 * Holds back Nihil effect draws while a shader pack is active and replays them in one batch, but
 * only if the frame can still be drawn into. In each frame, beginLevel opens collection for the
 * current client level. Callers then pass reserve's draw and vertex budget before they enqueue,
 * and renderPending runs the queue and empties it. A runtime error during replay sets failed,
 * which stops collection until reset runs on logout or on a client level unload. clear wipes the
 * per-frame state at every render tick start.
 */
package com.renvivel.goeticlegacy.client.visual.nihilarmor;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilShaderReplay {
    private static final int MAX_VERTICES = 262144;
    private static final int MAX_DRAWS = 128;
    private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
    private static ClientLevel level;
    private static int reserved;
    private static int draws;
    private static int traceWork;
    private static boolean collecting, failed;

    private NihilShaderReplay() {
    }

    public static boolean pack() {
        return Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }

    /**
     * Asks the Iris API, by reflection, whether its shadow pass is rendering. If the class or
     * methods cannot be reached it answers true, so supported and renderPending treat the frame as
     * one not to draw into.
     */
    public static boolean shadow() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            return Boolean.TRUE.equals(api.getMethod("isRenderingShadowPass")
                    .invoke(api.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return true;
        }
    }

    public static boolean collecting() {
        // Checking the level identity stops collection from continuing after the client switches
        // levels without a fresh beginLevel.
        return collecting && level == Minecraft.m_91087_().f_91073_ && !failed;
    }

    public static boolean supported() {
        if (!pack()) return true;
        if (failed || shadow() || MirrorReflectionRenderer.isCapturing()) return false;
        // When a pack is active and collection is not open, drawing is allowed only while the
        // bound draw framebuffer is the main render target's f_83920_.
        return collecting() || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                == Minecraft.m_91087_().m_91385_().f_83920_;
    }

    public static boolean transparentSightLine(LivingEntity entity) {
        if (!collecting()) return false;
        return NihilArmorVisuals.transparentSightLine(entity);
    }

    static boolean traceTransparency(LivingEntity entity) {
        if (!collecting()) return false;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        BlockState cameraState = entity.m_9236_().m_8055_(BlockPos.m_274446_(camera));
        // A camera inside fluid, or inside a block that is neither air nor passes m_60804_, counts
        // as a transparent sight line without casting any rays.
        if (!(cameraState.m_60819_().m_76178_() && (cameraState.m_60795_()
                || cameraState.m_60804_(entity.m_9236_(), BlockPos.m_274446_(camera)))))
            return true;
        Vec3 center = entity.m_20318_(mc.m_91296_()).m_82520_(0, entity.m_20206_() * 0.5, 0);
        double radius = Math.max(0.4D, entity.m_20205_() * 0.75D);
        double half = entity.m_20206_() * 0.5;
        Vec3 offset = center.m_82546_(camera);
        // Nine rays are cast, one to the centre and one to each of the eight corners. Each is
        // costed by the summed absolute offset. For offset (3, 1, 2), width 0.6 and height 1.8,
        // radius is 0.45 and half is 0.9, so the cost is 9 * ceil(6 + 0.9 + 0.9 + 6) = 126 of the
        // 8192 units per frame.
        double work = 9.0D * Math.ceil(Math.abs(offset.f_82479_) + Math.abs(offset.f_82480_) + Math.abs(offset.f_82481_)
                + radius * 2.0 + half + 6.0);
        // per-frame ray budget; once exhausted, assume the sight line is transparent
        if (!Double.isFinite(work) || work > MAX_DRAWS * 64 - traceWork) return true;
        // The whole estimate is charged before any ray runs, even if the first ray already hits.
        traceWork += (int) work;
        if (translucentHit(entity, camera, center)) return true;
        // probe the eight corners of the entity's bounds
        for (int x = -1; x <= 1; x += 2) for (int y = -1; y <= 1; y += 2) for (int z = -1; z <= 1; z += 2)
            if (translucentHit(entity, camera, center.m_82520_(x * radius, y * half, z * radius))) return true;
        return false;
    }

    private static boolean translucentHit(LivingEntity entity, Vec3 camera, Vec3 target) {
        BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(camera, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, entity));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
        BlockState state = entity.m_9236_().m_8055_(hit.m_82425_());
        // A blocking block counts as see-through when it holds fluid, fails m_60804_, or renders
        // in the RenderType.m_110466_ layer.
        return !state.m_60819_().m_76178_()
                || !state.m_60804_(entity.m_9236_(), hit.m_82425_())
                || ItemBlockRenderTypes.m_109282_(state) == RenderType.m_110466_();
    }

    public static boolean reserve(int vertices) {
        // The check is written as a subtraction so it cannot overflow. With 262000 vertices
        // reserved, a request for 200 exceeds the 144 left and is refused with the counters
        // unchanged.
        if (!collecting() || draws >= MAX_DRAWS || vertices < 0
                || vertices > MAX_VERTICES - reserved) return false;
        reserved += vertices;
        ++draws;
        return true;
    }

    /**
     * Adds the draw without checking collection or the budget; queued draws run only in
     * renderPending, and clear drops them.
     */
    public static void enqueue(Runnable ownedDraw) {
        QUEUE.addLast(ownedDraw);
    }

    public static void beginLevel() {
        clear();
        level = Minecraft.m_91087_().f_91073_;
        collecting = level != null && pack() && !failed;
    }

    public static void renderPending() {
        // Collection is closed first, so draws that run below cannot reserve or trace into the
        // batch being replayed.
        collecting = false;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // The conditions from supported are checked again at replay time. If any fails, the
            // finally block discards the queue without running it.
            if (failed || level != mc.f_91073_ || !pack() || shadow()
                    || MirrorReflectionRenderer.isCapturing()
                    || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                    != mc.m_91385_().f_83920_) return;
            // Each draw gets its own EffectRenderState, which is closed after that draw even if it
            // throws.
            while (!QUEUE.isEmpty()) try (EffectRenderState state = new EffectRenderState()) {
                QUEUE.removeFirst().run();
            }
        } catch (RuntimeException error) {
            failed = true;
            LogUtils.getLogger().error("[NihilShaderReplay] Disabled until reload; host material restored next frame", error);
        } finally {
            clear();
        }
    }

    public static void clear() {
        QUEUE.clear();
        level = null;
        collecting = false;
        traceWork = 0;
        draws = reserved = 0;
    }

    public static void reset() {
        clear();
        failed = false;
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        reset();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        // Only levels that pass m_5776_ trigger a reset.
        if (e.getLevel().m_5776_()) reset();
    }
}
