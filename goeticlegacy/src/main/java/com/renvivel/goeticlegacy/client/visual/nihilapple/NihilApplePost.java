/*
 * Lays a dream effect over each finished frame while NihilAppleVisual.time is non-negative, using
 * shared static state that the frame's events fill in a fixed order. At render tick start the
 * per-frame state is cleared; the AFTER_SKY stage stores the world view matrix and level; the
 * AFTER_LEVEL stage copies the main target's colour and depth into scene, builds inverse matrices
 * and sometimes saves a smaller past frame; at render tick end afterFrame may draw a warp pass
 * into stars and then draws the dream shader over the full screen. A failure in either pass
 * cancels the effect, and release frees all targets. Resources loads both shaders and cancels the
 * effect on each resource reload.
 */
package com.renvivel.goeticlegacy.client.visual.nihilapple;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * No bus is given here, so these handlers use the Forge game bus; the nested Resources class uses
 * the mod bus.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilApplePost {
    /**
     * Both shaders stay null until Resources.shaders registers them, and ready needs both before
     * any pass runs.
     */
    private static ShaderInstance dream;
    private static ShaderInstance warp;
    /**
     * Full window size with depth, filled from the main target each capture; it provides the
     * dream's current colour and depth.
     */
    private static TextureTarget scene;
    /**
     * Fixed 640 by 360 target without depth that the warp shader renders into and the dream
     * samples as warpTex.
     */
    private static TextureTarget stars;
    /**
     * Ring of 14 smaller past frames; TIMES holds the timeline stage of each slot, with -1 marking
     * a slot not yet filled.
     */
    private static final TextureTarget[] HISTORY = new TextureTarget[14];
    private static final double[] TIMES = new double[14];
    /**
     * Slot the next history capture overwrites, wrapping to 0 after slot 13.
     */
    private static int next;
    /**
     * Starts at -100 so the first capture always passes the 0.08 spacing test.
     */
    private static double lastHistory = -100.0;
    private static VertexBuffer quad;
    private static Matrix4f inverseProjection;
    private static Matrix4f inverseView;
    private static Matrix4f worldView;
    /**
     * The level in which worldView was recorded; capture skips when the current level differs.
     */
    private static Object frameWorld;
    /**
     * Set only by a full capture and cleared at tick start and after each composite, so afterFrame
     * never draws over a frame that was not captured.
     */
    private static boolean frameReady;
    /**
     * Fixed once in ensure: x and z lie 24 blocks along the player's look vector, while y comes
     * from a separate player accessor.
     */
    private static float originX;
    private static float originY;
    private static float originZ;
    private static final ResourceLocation FIELD =
            id("textures/visual/nihil_apple/field.png");

    private NihilApplePost() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    static boolean ready() {
        return dream != null && warp != null;
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent e) {
        // Clearing at the start keeps a matrix or level from the previous frame from being reused.
        if (e.phase == TickEvent.Phase.START) {
            frameReady = false;
            worldView = null;
            frameWorld = null;
        } else {
            // The end of the render tick is the completed frame the dream composites over.
            afterFrame();
        }
    }

    /**
     * Highest priority copies the pose matrix at this stage before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void view(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                && !MirrorReflectionRenderer.isCapturing()
                && !(NihilAppleVisual.time() < 0.0)) {
            worldView = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
            frameWorld = Minecraft.m_91087_().f_91073_;
        }
    }

    /**
     * Lowest priority so the copy includes what other AFTER_LEVEL listeners draw; mirror capture
     * passes are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        double t = NihilAppleVisual.time();
        Minecraft mc = Minecraft.m_91087_();
        if (t < 0.0 || worldView == null || frameWorld != mc.f_91073_
                || !ready()) {
            return;
        }
        try (EffectRenderState state = EffectRenderState.world();
             Bindings extra = new Bindings()) {
            RenderTarget main = mc.m_91385_();
            int w = main.f_83915_;
            int h = main.f_83916_;
            // Caps the target at 8,388,608 pixels (4096 by 2048); the long product keeps a huge
            // size from overflowing int before the test.
            if (w <= 0 || h <= 0 || (long) w * h > 8_388_608L) {
                throw new IllegalStateException(
                        "Dream target exceeds bounded capacity");
            }
            // Targets are sized from the first capture only. A window resize cancels the dream in
            // NihilAppleVisual.time, which releases them.
            ensure(w, h);
            copy(main.f_83920_, GL30.GL_COLOR_ATTACHMENT0, w, h, scene);
            // The depth copy needs matching formats; without a match the effect is cancelled
            // through the catch below.
            if (!DepthBufferCompatibility.match(main, scene)) {
                throw new IllegalStateException(
                        "Dream depth format unavailable");
            }
            DepthBufferCompatibility.copyMatched(main, scene);
            inverseProjection = new Matrix4f(e.getProjectionMatrix()).invert();
            inverseView = new Matrix4f(worldView).invert();
            Vec3 camera = e.getCamera().m_90583_();
            // Adding the camera position to the translation column makes the inverse view map to
            // absolute world positions, the space WorldOrigin is given in.
            inverseView.m30(inverseView.m30() + (float) camera.f_82479_);
            inverseView.m31(inverseView.m31() + (float) camera.f_82480_);
            inverseView.m32(inverseView.m32() + (float) camera.f_82481_);
            double stage = NihilAppleTimeline.source(t);
            // History is taken only before stage 12.5 and at least 0.08 apart: with lastHistory at
            // 3.00, a frame at 3.05 is skipped and one at 3.08 is stored.
            if (stage < 12.5 && stage - lastHistory >= 0.08) {
                copy(main.f_83920_, GL30.GL_COLOR_ATTACHMENT0,
                        w, h, HISTORY[next]);
                TIMES[next] = stage;
                next = (next + 1) % HISTORY.length;
                lastHistory = stage;
            }
            frameReady = true;
        } catch (RuntimeException error) {
            // Any failure cancels the whole effect rather than keeping a partly built frame.
            NihilAppleVisual.cancel();
            LogUtils.getLogger().error(
                    "[NihilApple] World capture cancelled", error);
        }
    }

    public static void afterFrame() {
        double t = NihilAppleVisual.time();
        Minecraft mc = Minecraft.m_91087_();
        // Also skipped whenever mc.f_91080_ is non-null.
        if (t < 0.0 || !ready() || !frameReady
                || mc.f_91080_ != null) {
            return;
        }
        try (EffectRenderState state = new EffectRenderState();
             Bindings extra = new Bindings()) {
            // The current target, draw buffer and viewport are saved so the dream pass can return
            // to them after the warp pass rebinds.
            int target = GL11.glGetInteger(0x8CA6);
            int attachment = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // The output must be exactly the captured scene size and have a draw buffer, or the
            // composite is cancelled.
            if (viewport[2] != scene.f_83915_
                    || viewport[3] != scene.f_83916_
                    || attachment == GL11.GL_NONE) {
                throw new IllegalStateException(
                        "Dream final viewport mismatch");
            }
            // State is reset so the full-screen quad writes every pixel without scissor, stencil,
            // depth, culling or blending.
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.disableColorLogicOp();
            RenderSystem.colorMask(true, true, true, true);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);

            float stage = (float) NihilAppleTimeline.source(t);
            // The warp pass runs only for stages 15 to 27.2; outside that range the dream still
            // binds stars and gets whatever it last held.
            if (stage >= 15.0f && stage < 27.2) {
                stars.m_83947_(true);
                warp.m_173356_("timeSec").m_5985_(stage);
                warp.m_173356_("resolution").m_7971_(
                        scene.f_83915_, scene.f_83916_
                );
                warp.m_173356_("densityOverride").m_5985_(-1.0f);
                draw(warp);
            }

            // Rebinding the saved target is required because the warp pass left stars bound.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
            GL11.glDrawBuffer(attachment);
            RenderSystem.viewport(viewport[0], viewport[1],
                    viewport[2], viewport[3]);
            dream.m_173350_("worldNow", scene.m_83975_());
            // Past frames are looked up 0.43 and 0.92 stage units back; at stage 5.0 that asks for
            // 4.57 and 4.08.
            dream.m_173350_("worldPast",
                    history(stage - 0.43));
            dream.m_173350_("worldOlder",
                    history(stage - 0.92));
            dream.m_173350_("worldDepth", scene.m_83980_());
            dream.m_173350_("fieldTex", mc.m_91097_()
                    .m_118506_(FIELD).m_117963_());
            dream.m_173350_("warpTex", stars.m_83975_());
            dream.m_173356_("timeSec").m_5985_(stage);
            dream.m_173356_("resolution").m_7971_(
                    scene.f_83915_, scene.f_83916_
            );
            dream.m_173356_("noiseGain").m_5985_(1.0f);
            dream.m_173356_("collapseDrive").m_5985_(
                    (float) NihilAppleTimeline.collapse(t)
            );
            dream.m_173356_("inverseProjection").m_5679_(inverseProjection);
            dream.m_173356_("cameraWorld").m_5679_(inverseView);
            dream.m_173356_("WorldOrigin").m_5889_(
                    originX, originY, originZ
            );
            draw(dream);
        } catch (RuntimeException error) {
            NihilAppleVisual.cancel();
            LogUtils.getLogger().error(
                    "[NihilApple] Completed-frame composite cancelled", error);
        } finally {
            // Cleared even after a failure, so a frame is never composited twice.
            frameReady = false;
        }
    }

    // Texture of the captured frame closest to the wanted stage, or the live scene if none was captured.
    private static int history(double wanted) {
        // Linear search over TIMES skipping slots below zero; with history at 4.5 and 4.6, asking
        // for 4.57 picks 4.6. Before any history exists the live scene texture is returned.
        int best = -1;
        double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < TIMES.length; i++) {
            double d = Math.abs(TIMES[i] - wanted);
            if (TIMES[i] >= 0.0 && d < distance) {
                distance = d;
                best = i;
            }
        }
        return best < 0 ? scene.m_83975_() : HISTORY[best].m_83975_();
    }

    /**
     * The quad already spans -1 to 1, so identity matrices place it over the whole viewport.
     */
    private static void draw(ShaderInstance s) {
        RenderSystem.setShader(() -> s);
        quad.m_85921_();
        try {
            quad.m_253207_(new Matrix4f(), new Matrix4f(), s);
        } finally {
            s.m_173362_();
            VertexBuffer.m_85931_();
        }
    }

    /**
     * The blit scales with linear filtering to the target's own size, so one helper fills both the
     * full-size scene and the smaller history slots.
     */
    private static void copy(int from, int color, int w, int h, TextureTarget to) {
        RenderSystem.disableScissor();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from);
        GL11.glReadBuffer(color);
        GlStateManager._glBindFramebuffer(
                GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_
        );
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, to.f_83915_, to.f_83916_,
                GL30.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
    }

    private static void ensure(int w, int h) {
        // Later calls return at once even when w and h differ, so sizes stay those of the first
        // capture until release.
        if (scene != null) {
            return;
        }
        scene = new TextureTarget(w, h, true, Minecraft.f_91002_);
        scene.m_83936_(GL11.GL_LINEAR);
        stars = new TextureTarget(640, 360, false, Minecraft.f_91002_);
        stars.m_83936_(GL11.GL_LINEAR);
        Arrays.fill(TIMES, -1.0);
        // History width is at most 640 with height kept to the window's shape and clamped to 1
        // through 360: 1920 by 1080 gives 640 by 360, 2560 by 1080 gives 640 by 270.
        int hw = Math.min(640, w);
        int hh = Math.max(1, (int) Math.round((double) h * hw / w));
        hh = Math.min(360, hh);
        for (int i = 0; i < HISTORY.length; i++) {
            HISTORY[i] = new TextureTarget(hw, hh, false, Minecraft.f_91002_);
            HISTORY[i].m_83936_(GL11.GL_LINEAR);
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91097_().m_174784_(FIELD);
        mc.m_91097_().m_118506_(FIELD).m_117960_(true, false);
        // Repeat wrapping is set on the texture bound at this point, after the field texture was
        // loaded and configured.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
                GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
                GL11.GL_REPEAT);
        Vec3 origin = mc.f_91074_.m_20182_().m_82549_(
                mc.f_91074_.m_20154_().m_82490_(24.0)
        );
        originX = (float) origin.f_82479_;
        originY = (float) mc.f_91074_.m_20186_();
        originZ = (float) origin.f_82481_;
        // Four vertices in strip order form two triangles covering clip space from -1 to 1.
        quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
        BufferBuilder builder = new BufferBuilder(256);
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        quad.m_85921_();
        quad.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
    }

    static void release() {
        // The per-frame fields and history bookkeeping reset on every call, even when no GPU
        // objects were ever made.
        frameReady = false;
        frameWorld = null;
        worldView = null;
        inverseView = null;
        inverseProjection = null;
        next = 0;
        lastHistory = -100.0;
        Arrays.fill(TIMES, -1.0);
        if (scene == null && stars == null && quad == null) {
            return;
        }
        // Each target is freed in its own try, so one failure does not stop the rest; the first
        // error is kept, later ones are added as suppressed and all are logged once.
        try (EffectRenderState state = new EffectRenderState();
             Bindings extra = new Bindings()) {
            RuntimeException failure = null;
            // Index -2 is scene, -1 is stars, and 0 onward are the history slots, all handled by
            // one loop.
            for (int i = -2; i < HISTORY.length; i++) {
                TextureTarget target = i == -2 ? scene
                        : i == -1 ? stars : HISTORY[i];
                try {
                    if (target != null) {
                        target.m_83930_();
                    }
                } catch (RuntimeException error) {
                    if (failure == null) {
                        failure = error;
                    } else {
                        failure.addSuppressed(error);
                    }
                } finally {
                    if (i >= 0) {
                        HISTORY[i] = null;
                    }
                }
            }
            try {
                if (quad != null) {
                    quad.close();
                }
            } catch (RuntimeException error) {
                if (failure == null) {
                    failure = error;
                } else {
                    failure.addSuppressed(error);
                }
            }
            if (failure != null) {
                LogUtils.getLogger().error(
                        "[NihilApple] Resource teardown encountered errors", failure);
            }
        } finally {
            // Nulling in finally lets the next ensure allocate fresh targets even if teardown
            // failed.
            scene = null;
            stars = null;
            quad = null;
        }
    }

    // Saves the vertex array, array buffer and unpack state and restores them on close.
    private static final class Bindings implements AutoCloseable {
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(
                GL30.GL_ARRAY_BUFFER_BINDING);
        private final int row = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        private final int skipRows = GL11.glGetInteger(
                GL11.GL_UNPACK_SKIP_ROWS);
        private final int skipPixels = GL11.glGetInteger(
                GL11.GL_UNPACK_SKIP_PIXELS);
        private final int alignment = GL11.glGetInteger(
                GL11.GL_UNPACK_ALIGNMENT);

        @Override
        public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, row);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, alignment);
        }
    }

    /**
     * Mod-bus handlers for shader loading and resource reload.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy",
            value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent e) throws IOException {
            // The effect is cancelled and both shaders cleared before reloading, so no pass runs
            // with one old and one new shader.
            NihilAppleVisual.cancel();
            NihilApplePost.dream = null;
            NihilApplePost.warp = null;
            e.registerShader(new ShaderInstance(
                    e.getResourceProvider(),
                    id("nihil_apple_dream"),
                    DefaultVertexFormat.f_85814_
            ), s -> NihilApplePost.dream = s);
            e.registerShader(new ShaderInstance(
                    e.getResourceProvider(),
                    id("nihil_apple_warp"),
                    DefaultVertexFormat.f_85814_
            ), s -> NihilApplePost.warp = s);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent e) {
            // The listener prepares nothing: it completes at once, passes through b.m_6769_, then
            // runs NihilAppleVisual.cancel on the mt executor, so every resource reload ends a
            // running effect.
            e.registerReloadListener(
                    (b, m, rp, r, bg, mt) -> CompletableFuture
                            .completedFuture(null)
                            .thenCompose(b::m_6769_)
                            .thenRunAsync(NihilAppleVisual::cancel, mt)
            );
        }
    }
}
