/*
 * Draws an animated overlay on doom-bottle items in the 3D world and in first person, in two
 * steps: renderOverlay records each item's eye-space transform, projection, model depth span and a
 * band from the stack count, and renderPending later replays the recorded quads with the
 * doom_bottle_surface shader. Each frame has to follow this order: onRenderTick (START) clears the
 * queue and bumps the frame counter, beginLevel opens a collection window for that frame,
 * renderOverlay enqueues, renderPendingWorld replays world items, and renderPendingHands replays
 * hands and closes the window. The ReplayQueue only hands out entries when level, frame,
 * shader-pack state and framebuffer all still match the window.
 */
package com.renvivel.goeticlegacy.client.item;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class DoomBottleSurfaceRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation BOTTLE_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/doom_bottle.png");

    // Depth offsets for the body surface (just off the nearer face) and the smoke slab.
    private static final float SURFACE_OFFSET = 0.0625f / 64.0f;
    /**
     * 16 × (0.0625 / 64) = 0.015625, so the smoke slab sits 16 times further from the face than
     * the body surface does.
     */
    private static final float SMOKE_OFFSET = 16.0f * SURFACE_OFFSET;
    /**
     * Indexed by band. In band 2 the smoke quad is 1.26 units wide, against the 1.0 of the body
     * quad.
     */
    private static final float[] SMOKE_SCALES = {1.0f, 1.12f, 1.26f};
    // uDoomLevel per band.
    private static final float[] BAND_LEVELS = {1.0f, 4.0f, 8.0f};

    /**
     * One limit shared by both queues together, not a limit per queue.
     */
    static final int MAX_REPLAYS = 128;

    // Collects overlays during a single frame; entries replay only while (level, frame),
    // the shader-pack state and the bound main FBO still match the collection window.
    static final class ReplayQueue {
        /**
         * World-item entries replay in the world pass and first-person entries in the hand pass,
         * so each list is drained on its own.
         */
        private final ArrayDeque<Pending> world = new ArrayDeque<>();
        private final ArrayDeque<Pending> hands = new ArrayDeque<>();
        private boolean collecting;
        private Object activeLevel;
        /**
         * Long.MIN_VALUE and -1 are the "no window" values that clear() restores. A drain always
         * fails while activeTargetFbo is negative.
         */
        private long activeFrame = Long.MIN_VALUE;
        private boolean activePack;
        private int activeTargetFbo = -1;

        void clear() {
            world.clear();
            hands.clear();
            collecting = false;
            activeLevel = null;
            activeFrame = Long.MIN_VALUE;
            activePack = false;
            activeTargetFbo = -1;
        }

        /**
         * clear() runs first, so leftovers from an earlier window are dropped. A null level or a
         * negative FBO leaves collecting false, and every canAccept and drain then fails until the
         * next call.
         */
        void beginLevel(Object level, long frame, boolean shaderPackActive, int mainTargetFbo) {
            clear();
            if (level == null || mainTargetFbo < 0) {
                return; // never collect into a window that cannot be validated
            }
            activeLevel = level;
            activeFrame = frame;
            activePack = shaderPackActive;
            activeTargetFbo = mainTargetFbo;
            collecting = true;
        }

        boolean canAccept(
                Object level,
                long frame,
                boolean shaderPackActive,
                boolean shadowPass,
                boolean mirrorCapturing) {
            // The framebuffer is not checked here. It is checked only at drain time against the
            // FBO that is actually bound.
            return collecting
                    && !mirrorCapturing
                    && !shadowPass
                    && level != null
                    && level == activeLevel
                    && frame == activeFrame
                    && shaderPackActive == activePack
                    && world.size() + hands.size() < MAX_REPLAYS;
        }

        /**
         * Repeats the capacity check, so at 128 pending entries the new one is refused and false
         * is returned.
         */
        boolean enqueue(Pending entry, boolean firstPerson) {
            if (!collecting || world.size() + hands.size() >= MAX_REPLAYS) {
                return false;
            }
            (firstPerson ? hands : world).addLast(entry);
            return true;
        }

        /**
         * Hands the replayer the queue for one pass and consumes it. Every invalidity path
         * returns an empty list but still drops the data: a stale straggler may be rejected, yet
         * nothing it carried may survive to a later (possibly matching) window.
         */
        List<Pending> drainForReplay(
                boolean firstPerson,
                Object level,
                long frame,
                boolean shaderPackActive,
                boolean shadowPass,
                boolean mirrorCapturing,
                int mainTargetFbo,
                int boundDrawFbo) {
            // Only the chosen deque is consumed. In the world pass (firstPerson false) the hand
            // entries and the window both stay open.
            ArrayDeque<Pending> queue = firstPerson ? hands : world;
            try {
                boolean valid =
                        collecting
                                && !mirrorCapturing
                                && !shadowPass
                                && level != null
                                && level == activeLevel
                                && frame == activeFrame
                                && shaderPackActive == activePack
                                && activeTargetFbo >= 0
                                && mainTargetFbo == activeTargetFbo
                                && boundDrawFbo == activeTargetFbo;
                if (!valid || queue.isEmpty()) {
                    return List.of();
                }
                List<Pending> out = new ArrayList<>(queue.size());
                while (!queue.isEmpty()) {
                    out.add(queue.removeFirst());
                }
                return out;
            } finally {
                queue.clear(); // nothing survives past this call
                if (firstPerson) {
                    clear(); // the hand pass closes the window; later phases replay nothing
                }
            }
        }

        int worldSize() {
            return world.size();
        }

        int handsSize() {
            return hands.size();
        }

        boolean isCollecting() {
            return collecting;
        }
    }

    /**
     * One queue shared by every call. The events, the shader callback and the replays all reach it
     * through static methods.
     */
    private static final ReplayQueue QUEUE = new ReplayQueue();

    /**
     * Reused for every quad. emitQuad resets it if it was left mid-build.
     */
    private static final BufferBuilder QUAD_BUILDER = new BufferBuilder(512);

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class DoomBottleSurfaceShaders {
        @SubscribeEvent
        public static void registerDoomBottleSurfaceShaders(RegisterShadersEvent event)
                throws IOException {
            // Empties the queue so that nothing collected before a shader reload gets replayed
            // after it.
            clearPending();
            surfaceShader = null; // a failed recompile must not leave the previous program behind
            // The callback stores the program only once it has loaded. Until then surfaceShader
            // stays null, and both renderOverlay and draw return early.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy", "doom_bottle_surface"),
                            DefaultVertexFormat.f_85812_),
                    shader -> surfaceShader = shader);
        }
    }

    private static ShaderInstance surfaceShader;
    /**
     * Frame counter advanced once per render tick. Entries are accepted and replayed only while it
     * equals the window's frame.
     */
    private static long frame;
    private static long lastNanos;
    /**
     * Animation clock in seconds, wrapped below 10000 and passed to the shader as uTime.
     */
    private static double time;

    record Pending(Matrix4f view, Matrix4f projection, float minZ, float maxZ, int band) {}

    private DoomBottleSurfaceRenderer() {
    }

    /**
     * Reads the main render target's FBO id (-1 when there is none) and opens the window for the
     * current frame. It has to run after onRenderTick, because that handler clears the queue.
     */
    public static void beginLevel() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        int mainFbo = mc.m_91385_() != null ? mc.m_91385_().f_83920_ : -1;
        QUEUE.beginLevel(level, frame, isShaderPackActive(), mainFbo);
    }

    public static void renderOverlay(
            ItemStack stack, ItemDisplayContext displayContext, BakedModel model, Matrix4f pose) {
        // GUI renders get no overlay, and nothing is queued until the shader has loaded.
        if (displayContext == ItemDisplayContext.GUI || surfaceShader == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean pack = isShaderPackActive();
        // The Iris shadow-pass probe runs only when a shader pack is active. Without one, shadow
        // is always false.
        boolean shadow = pack && isShadowPass();
        if (!QUEUE.canAccept(mc.f_91073_, frame, pack, shadow, MirrorReflectionRenderer.isCapturing())) {
            return;
        }
        // The band comes from the stack's m_41613_ value: 1–3 gives band 0, 4–15 gives band 1, and
        // 16 or more gives band 2, which selects uDoomLevel 1, 4 or 8.
        int band = stack.m_41613_() <= 3 ? 0 : stack.m_41613_() <= 15 ? 1 : 2;
        float[] zSpan = findZSpan(model);
        // Capture the eye-space transform and projection for the deferred replay.
        Matrix4f eyeView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        // The boolean result is ignored, so a full queue drops the overlay without any notice.
        QUEUE.enqueue(
                new Pending(eyeView, projection, zSpan[0], zSpan[1], band),
                displayContext.m_269069_());
    }

    /** Replays queued world-item overlays. */
    public static void renderPendingWorld() {
        renderPending(false);
    }

    /** Replays queued first-person overlays and closes the collection window. */
    public static void renderPendingHands() {
        renderPending(true);
    }

    private static void renderPending(boolean firstPerson) {
        Minecraft mc = Minecraft.m_91087_();
        boolean pack = isShaderPackActive();
        boolean shadow = pack && isShadowPass();
        int mainFbo = mc.m_91385_() != null ? mc.m_91385_().f_83920_ : -1;
        // The framebuffer that is actually bound is read from GL, so a replay issued while another
        // target is bound is rejected by the drain.
        int boundDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        List<Pending> batch =
                QUEUE.drainForReplay(
                        firstPerson,
                        mc.f_91073_,
                        frame,
                        pack,
                        shadow,
                        MirrorReflectionRenderer.isCapturing(),
                        mainFbo,
                        boundDrawFbo);
        if (batch.isEmpty() || surfaceShader == null) {
            return; // nothing collected, or the guards rejected the whole pass
        }
        // One time value is used for the whole batch, so every entry in a pass animates in step.
        float t = (float) time;
        // EffectRenderState scopes the replay's render state; each entry carries its own
        // eye-space transform, so the model-view matrix is reset to identity.
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            for (Pending pending : batch) {
                // Each entry restores the projection it was captured with, because world and hand
                // renders can use different projections.
                RenderSystem.getProjectionMatrix().set(pending.projection());
                draw(pending.view(), pending.minZ(), pending.maxZ(), pending.band(), t);
            }
        } catch (Throwable e) {
            LOGGER.warn("[DoomBottleSurface] 3D replay failed", e);
        }
    }

    private static void draw(Matrix4f view, float minZ, float maxZ, int band, float t) {
        if (surfaceShader == null) {
            return;
        }
        // band is always 0–2 as computed in renderOverlay, which matches the three-element tables.
        float level = BAND_LEVELS[band];
        float smokeScale = SMOKE_SCALES[band];

        // The body surface goes just outside whichever face is nearer the viewer, the smoke
        // slab beyond the far face.
        Vector3f frontCenter = view.transformPosition(0.5f, 0.5f, maxZ + SURFACE_OFFSET, new Vector3f());
        Vector3f backCenter = view.transformPosition(0.5f, 0.5f, minZ - SURFACE_OFFSET, new Vector3f());
        // Compares squared eye-space distances of the two face centres. For example, a back centre
        // at distance² 4 and a front centre at 4.2 makes the back nearer, so the body goes at minZ
        // − offset.
        boolean backIsNearer = backCenter.lengthSquared() < frontCenter.lengthSquared();
        float bodyZ = backIsNearer ? minZ - SURFACE_OFFSET : maxZ + SURFACE_OFFSET;
        // The smoke always goes on the side opposite the body, so from the viewer it sits behind
        // the bottle.
        float smokeZ = backIsNearer ? maxZ + SMOKE_OFFSET : minZ - SMOKE_OFFSET;

        RenderSystem.setShader(() -> surfaceShader);
        RenderSystem.disableCull();
        // Translucent blending with the default blend function.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth-tested against the scene, but never writing depth.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // No depth is written, so the smoke quad drawn first cannot depth-reject the body quad
        // drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderTexture(0, BOTTLE_TEX);
        surfaceShader.m_173356_("uTime").m_5985_(t);
        surfaceShader.m_173356_("uDoomLevel").m_5985_(level);

        // Smoke pass.
        surfaceShader.m_173356_("uPass").m_5985_(1.0f);
        // For band 2, half = 0.63, so the smoke spans −0.13 to 1.13 in x and is centred at cy in
        // y.
        float half = 0.5f * smokeScale;
        float cy = 0.40249997f;
        emitQuad(view, 0.5f - half, cy - half, 0.5f + half, cy + half, smokeZ, backIsNearer);

        // Body pass.
        surfaceShader.m_173356_("uPass").m_5985_(0.0f);
        // The body covers the unit square of the item model at bodyZ. The reverse flag flips the
        // winding to face the viewer on the back side.
        emitQuad(view, 0.0f, 0.0f, 1.0f, 1.0f, bodyZ, backIsNearer);
    }

    /**
     * Emits one textured quad at depth {@code z}; {@code reverse} winds it the other way with a
     * (0,0,-1) normal instead of (0,0,1).
     */
    private static void emitQuad(Matrix4f view, float x0, float y0, float x1, float y1, float z, boolean reverse) {
        // A build left open by an earlier failure is reset with m_85730_ before the new one
        // starts.
        if (QUAD_BUILDER.m_85732_()) {
            QUAD_BUILDER.m_85730_();
        }
        QUAD_BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        boolean uploaded = false;
        try {
            if (reverse) {
                vtx(QUAD_BUILDER, view, x0, y0, z, 0.0f, 1.0f, -1.0f);
                vtx(QUAD_BUILDER, view, x0, y1, z, 0.0f, 0.0f, -1.0f);
                vtx(QUAD_BUILDER, view, x1, y1, z, 1.0f, 0.0f, -1.0f);
                vtx(QUAD_BUILDER, view, x1, y0, z, 1.0f, 1.0f, -1.0f);
            } else {
                vtx(QUAD_BUILDER, view, x0, y0, z, 0.0f, 1.0f, 1.0f);
                vtx(QUAD_BUILDER, view, x1, y0, z, 1.0f, 1.0f, 1.0f);
                vtx(QUAD_BUILDER, view, x1, y1, z, 1.0f, 0.0f, 1.0f);
                vtx(QUAD_BUILDER, view, x0, y1, z, 0.0f, 0.0f, 1.0f);
            }
            // Finishes the build and uploads it right away, drawing with the shader and state that
            // draw set.
            BufferUploader.m_231202_(QUAD_BUILDER.m_231175_());
            uploaded = true;
        } finally {
            // Never leave the shared builder mid-build when emitting or uploading failed.
            if (!uploaded && QUAD_BUILDER.m_85732_()) {
                QUAD_BUILDER.m_85730_();
            }
        }
    }

    private static void vtx(
            BufferBuilder buffer,
            Matrix4f pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            float nz) {
        // Each vertex is full white and opaque, with a fixed overlay and light value, and a normal
        // along z only.
        buffer.m_252986_(pose, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_5601_(0.0f, 0.0f, nz)
                .m_5752_();
    }

    /**
     * Collects the z of every vertex of the model's unculled quads and its quads for each
     * direction, giving the model's depth extent.
     */
    private static float[] findZSpan(BakedModel model) {
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // The fixed seed makes models with random quad choices return the same quads on every
        // call.
        RandomSource rng = RandomSource.m_216335_(42L);
        List<BakedQuad> quads = new ArrayList<>(model.m_213637_(null, null, rng));
        for (Direction dir : Direction.values()) {
            quads.addAll(model.m_213637_(null, dir, rng));
        }
        for (BakedQuad quad : quads) {
            int[] data = quad.m_111303_();
            // Four vertices per quad, so the stride is the number of ints per vertex, with z as
            // the third int. A 32-int quad gives a stride of 8.
            int stride = data.length / 4;
            for (int i = 0; i < 4; i++) {
                float z = Float.intBitsToFloat(data[i * stride + 2]);
                if (z < minZ) {
                    minZ = z;
                }
                if (z > maxZ) {
                    maxZ = z;
                }
            }
        }
        // Default pane depth when the model yields no quads.
        if (minZ > maxZ) {
            // With no quads, minZ stays +∞ and maxZ stays −∞. The fallback is 0.46875 to 0.53125,
            // centred on 0.5.
            return new float[] {15.0f / 32.0f, 17.0f / 32.0f};
        }
        return new float[] {minZ, maxZ};
    }

    private static boolean isShaderPackActive() {
        // A null result counts as no pack active.
        return Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }

    // Resolved once by reflection, so Iris stays an optional dependency.
    private record IrisShadowLookup(Method getInstance, Method isRenderingShadowPass) {}

    /**
     * Marker that caches "Iris class not found", so the class lookup is not repeated every call.
     */
    private static final IrisShadowLookup IRIS_ABSENT = new IrisShadowLookup(null, null);
    /**
     * Set after the first probe. Later calls reuse the resolved methods or the absent marker.
     */
    private static volatile IrisShadowLookup irisShadowLookup;

    private static boolean isShadowPass() {
        try {
            IrisShadowLookup lookup = irisShadowLookup;
            if (lookup == null) {
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    lookup = new IrisShadowLookup(api.getMethod("getInstance"), api.getMethod("isRenderingShadowPass"));
                } catch (ClassNotFoundException absent) {
                    lookup = IRIS_ABSENT;
                }
                irisShadowLookup = lookup;
            }
            if (lookup == IRIS_ABSENT) {
                // With a pack active but no Iris API, every pass counts as a shadow pass, so
                // nothing is queued or replayed.
                return true;
            }
            Object instance = lookup.getInstance().invoke(null);
            // A null API instance is also treated as a shadow pass.
            return instance == null || Boolean.TRUE.equals(lookup.isRenderingShadowPass().invoke(instance));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return true; // cannot identify the pass: losing one item overlay is the safe failure
        }
    }

    public static void clearPending() {
        QUEUE.clear();
    }

    // Starts a new frame: drops leftover entries and advances the animation clock unless the
    // game is paused.
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase advances the frame, so each render tick counts exactly once.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        frame++;
        QUEUE.clear();
        long now = Util.m_137569_();
        // A lastNanos of 0 marks the first tick after startup or logout. It only sets the
        // baseline, and the clock also holds still while paused.
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_()) {
            // Each step is capped at 0.25 s, so a 2 s stall adds only 0.25 s. At 10000 the clock
            // wraps back towards 0.
            time = (time + Math.min(0.25, (now - lastNanos) / 1.0e9)) % 10000.0;
        }
        lastNanos = now;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        time = 0.0;
        lastNanos = 0L;
        // The clear is posted as a render call rather than run here, so the queue is emptied on
        // the render thread that uses it.
        RenderSystem.recordRenderCall(DoomBottleSurfaceRenderer::clearPending);
    }

    // Drop queued entries when a client level unloads.
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only levels passing the m_5776_ check clear the queue, again deferred to the render
        // thread.
        if (event.getLevel().m_5776_()) {
            RenderSystem.recordRenderCall(DoomBottleSurfaceRenderer::clearPending);
        }
    }
}
