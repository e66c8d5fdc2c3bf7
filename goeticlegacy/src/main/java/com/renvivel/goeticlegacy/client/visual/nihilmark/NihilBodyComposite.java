/*
 * Captures the depth of the main render target into a private texture target, then draws one
 * fullscreen quad through a composite shader that reads that copy and blends it back. begin
 * refuses and returns null unless the GL state matches what the copy needs: main framebuffer
 * bound, full viewport, no multisampling, no stencil test and only the first draw buffer.
 * Otherwise it blits depth for a source rectangle, clears colour in a wider rectangle and returns
 * a Scope. The caller draws while the scope is open, calls finish to composite into the
 * framebuffer that was bound at begin, then closes it to restore state. The shared target, quad
 * and flags are static and are reset by release on logout, client level unload, shader
 * registration and resource reload.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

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
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Copies the already-drawn object depth into a private target, then composites it once through the
 * body shader. Failure simply withholds the optional body material.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilBodyComposite {
    /**
     * Private target matching the main target's size and stencil setting; begin rebuilds it
     * whenever either differs.
     */
    private static TextureTarget object;
    private static VertexBuffer quad;
    private static ShaderInstance shader;
    /**
     * Latched by any runtime exception in begin so later calls return null; only release clears
     * it.
     */
    private static boolean failed;
    /**
     * True while a Scope is open, so a nested begin returns null instead of sharing the single
     * target.
     */
    private static boolean busy;
    /**
     * Limits the gate diagnostics to one log line per release cycle.
     */
    private static boolean reportedGate;

    private NihilBodyComposite() {
    }

    public static Scope begin(float burst, float clock, Vector4f bounds) {
        return begin(burst, clock, bounds, null);
    }

    /**
     * Returns the screen bounds of a quad buffer's vertices as (minX, minY, maxX, maxY) in 0..1
     * under the current projection and model-view matrices, for use as begin's source. Any
     * unexpected format, mode, flag or vertex count outside 1..65536 gives null. So does a vertex
     * at or behind the eye (w at most .0001) or past the near plane (z below -w).
     */
    static Vector4f projectSource(BufferBuilder.RenderedBuffer buffer) {
        if (buffer == null) return null;
        BufferBuilder.DrawState draw = buffer.m_231198_();
        if (draw.f_85733_() != DefaultVertexFormat.f_85812_ || draw.f_85735_() != VertexFormat.Mode.QUADS
                || draw.f_166799_() || draw.f_85734_() <= 0 || draw.f_85734_() > 65536) return null;
        ByteBuffer vertices = buffer.m_231196_().duplicate().order(ByteOrder.nativeOrder());
        int stride = draw.f_85733_().m_86020_();
        // Rejects buffers too short for the declared vertices; the long product cannot overflow
        // for counts up to 65536.
        if ((long) draw.f_85734_() * stride > vertices.remaining()) return null;
        // Projection times model-view, so each vertex is taken through model-view first.
        Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        Vector4f result = new Vector4f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        Vector4f point = new Vector4f();
        for (int i = 0; i < draw.f_85734_(); i++) {
            // Offsets are absolute from the buffer's current position, and the first three floats
            // of each vertex are read as x, y, z.
            int index = vertices.position() + i * stride;
            mvp.transform(point.set(vertices.getFloat(index), vertices.getFloat(index + 4), vertices.getFloat(index + 8), 1));
            if (!Float.isFinite(point.x) || !Float.isFinite(point.y) || !Float.isFinite(point.z)
                    || !Float.isFinite(point.w) || point.w <= .0001F || point.z < -point.w) return null;
            // Maps normalized device coordinates from -1..1 to 0..1. For example, clip x 0.5 with
            // w 2 gives 0.25, then 0.625.
            float x = point.x / point.w * .5F + .5F, y = point.y / point.w * .5F + .5F;
            if (!Float.isFinite(x) || !Float.isFinite(y)) return null;
            result.x = Math.min(result.x, x);
            result.y = Math.min(result.y, y);
            result.z = Math.max(result.z, x);
            result.w = Math.max(result.w, y);
        }
        return result;
    }

    public static Scope begin(float burst, float clock, Vector4f bounds, Vector4f source) {
        return begin(burst, clock, bounds, source, 0);
    }

    /**
     * Runs the gate checks, lazily builds the target and quad, then copies depth and clears
     * colour. Every refusal or runtime failure returns null, and failures also set failed.
     */
    public static Scope begin(float burst, float clock, Vector4f bounds, Vector4f source, int dodgeVariant) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // Logs the state the gate inspects once, before any check, so a refusal can be diagnosed.
        if (!reportedGate) {
            reportedGate = true;
            LogUtils.getLogger().info("[NihilMark] Fault gate target={}/{} viewport={}x{}+{},{} main={}x{} samples={} stencil={} draw={} bounds={}",
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), main.f_83920_,
                    viewport[2], viewport[3], viewport[0], viewport[1], main.f_83915_, main.f_83916_,
                    GL11.glGetInteger(GL30.GL_SAMPLES), GL11.glIsEnabled(GL11.GL_STENCIL_TEST),
                    GL11.glGetInteger(GL30.GL_DRAW_BUFFER0), bounds);
        }
        // The pixel limit of 8388608 admits 3840x2160 (8294400) but not larger areas such as
        // 4096x2304.
        if (failed || busy || shader == null || bounds == null || bounds.z <= bounds.x || bounds.w <= bounds.y
                || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_
                || viewport[0] != 0 || viewport[1] != 0 || viewport[2] != main.f_83915_
                || viewport[3] != main.f_83916_
                || (long) main.f_83915_ * main.f_83916_ > 8388608L
                || GL11.glGetInteger(GL30.GL_SAMPLES) != 0
                || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
                || GL11.glGetInteger(GL30.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0) return null;
        // Only the first draw buffer may be bound.
        for (int i = 1; i < GL11.glGetInteger(GL30.GL_MAX_DRAW_BUFFERS); i++)
            if (GL11.glGetInteger(GL30.GL_DRAW_BUFFER0 + i) != GL11.GL_NONE) return null;
        try {
            // Deletes and rebuilds the target inside saved GL state whenever the main target's
            // size or stencil setting changes.
            if (object == null || object.f_83915_ != main.f_83915_ || object.f_83916_ != main.f_83916_
                    || object.isStencilEnabled() != main.isStencilEnabled()) {
                try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
                    if (object != null) object.m_83930_();
                    object = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                    if (main.isStencilEnabled()) object.enableStencil();
                    // Nearest filtering keeps each depth texel unblended when the shader samples
                    // it.
                    object.m_83936_(GL11.GL_NEAREST);
                }
            }
            // The quad spans -1..1 on both axes and is drawn later with identity matrices, so it
            // covers the whole viewport; it is uploaded once and reused.
            if (quad == null) {
                try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
                    BufferBuilder fullscreen = new BufferBuilder(256);
                    fullscreen.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                    fullscreen.m_5483_(-1, -1, 0).m_5752_();
                    fullscreen.m_5483_(1, -1, 0).m_5752_();
                    fullscreen.m_5483_(1, 1, 0).m_5752_();
                    fullscreen.m_5483_(-1, 1, 0).m_5752_();
                    quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    quad.m_85921_();
                    quad.m_231221_(fullscreen.m_231175_());
                    VertexBuffer.m_85931_();
                }
            }
            // Scope captures the caller's scissor, framebuffer and bindings before busy is set.
            Scope scope = new Scope(burst, clock, bounds, source, main.f_83915_, main.f_83916_, dodgeVariant);
            busy = true;
            try {
                // The scissor test also clips glBlitFramebuffer, so it is turned off for the copy.
                RenderSystem.disableScissor();
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, object.f_83920_);
                Rect area = scope.source;
                // Copies only depth within the same rectangle in both targets; depth blits require
                // nearest filtering.
                GL30.glBlitFramebuffer(area.x0, area.y0, area.x1, area.y1, area.x0, area.y0,
                        area.x1, area.y1, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                object.m_83947_(true);
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.clearColor(0, 0, 0, 0);
                // Colour is cleared only inside the clear rectangle, which extends past the source
                // by twice the margin.
                scope.clear.apply();
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
                // Puts back the caller's scissor state, which the copy and clear overwrote.
                scope.restoreClip();
                return scope;
            } catch (RuntimeException error) {
                scope.close();
                throw error;
            }
        } catch (RuntimeException error) {
            failed = true;
            LogUtils.getLogger().error("[NihilMark] Native fault target disabled until reload; direct body material retained", error);
            return null;
        }
    }

    /**
     * Holds the saved GL state for one composite; use in try-with-resources and call finish before
     * close.
     */
    public static final class Scope implements AutoCloseable {
        private final EffectRenderState state = new EffectRenderState();
        private final Bindings bindings = new Bindings();
        /**
         * Scissor state, clip box and draw framebuffer are read when the scope is created, before
         * begin changes them.
         */
        private final boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        private final int[] clip = new int[4];
        private final int destination = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final float burst;
        private final float clock;
        private final int dodgeVariant;
        private final Vector4f bounds;
        private final Rect source;
        private final Rect clear;
        private final Rect target;
        private boolean closed;

        private Scope(float burst, float clock, Vector4f bounds, Vector4f actual, int width, int height, int dodgeVariant) {
            this.burst = burst;
            this.clock = clock;
            this.dodgeVariant = dodgeVariant;
            this.bounds = new Vector4f(bounds);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, clip);
            source = actual == null ? new Rect(0, 0, width, height) : new Rect(
                    low(actual.x, width), low(actual.y, height), high(actual.z, width), high(actual.w, height));
            // Horizontal margin scales with bounds width and burst. For bounds width .2, burst 1
            // and width 1920: .2 × .28 × 1920 = 107.52, ceil 108, plus 2 gives 110. The .001 floor
            // keeps it at least 3.
            int dx = (int) Math.min(width, Math.ceil(Math.max(.001, (double) bounds.z - bounds.x) * .28
                    * Math.abs(burst) * width) + 2);
            // The draw area is the source widened once by the margin; the clear area is widened
            // again so it covers it.
            Rect destination = source.expand(dx, 2, width, height);
            clear = destination.expand(dx, 2, width, height);
            // With a caller scissor, drawing is confined to its overlap with that box.
            target = clipped ? destination.intersect(clip) : destination;
        }

        private void restoreClip() {
            if (clipped) RenderSystem.enableScissor(clip[0], clip[1], clip[2], clip[3]);
            else RenderSystem.disableScissor();
        }

        /**
         * Does nothing once closed. It composites into the framebuffer captured at construction,
         * scissored to target. Depth is tested with LEQUAL and written, and blending assumes
         * premultiplied alpha.
         */
        public void finish() {
            if (closed) return;
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination);
            RenderSystem.viewport(0, 0, object.f_83915_, object.f_83916_);
            target.apply();
            RenderSystem.disableCull();
            RenderSystem.disableColorLogicOp();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The shader samples both colour and depth of the private target.
            shader.m_173350_("Image", object.m_83975_());
            shader.m_173350_("ObjectDepth", object.m_83980_());
            shader.m_173356_("Resolution").m_7971_(object.f_83915_, object.f_83916_);
            shader.m_173356_("Bounds").m_5805_(bounds.x, bounds.y, bounds.z, bounds.w);
            shader.m_173356_("DodgeVariant").m_5985_(dodgeVariant);
            shader.m_173356_("Clock").m_5985_(clock);
            shader.m_173356_("Burst").m_5985_(burst);
            quad.m_85921_();
            // Identity matrices leave the quad's -1..1 positions untouched.
            quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
            VertexBuffer.m_85931_();
        }

        @Override
        public void close() {
            // Idempotent; the nested finally blocks clear busy even if restoring state or bindings
            // throws.
            if (closed) return;
            closed = true;
            try {
                state.close();
            } finally {
                try {
                    bindings.close();
                } finally {
                    busy = false;
                }
            }
        }
    }

        /**
         * Floors the edge and adds a one-pixel margin, clamped to 0..size; uv .25 at 1920 gives
         * 480 - 1 = 479.
         */
        private static int low(float uv, int size) {
            return (int) Math.max(0, Math.min(size, Math.floor((double) uv * size) - 1));
        }

        /**
         * Ceils the edge and adds a one-pixel margin, clamped to 0..size; uv .75 at 1920 gives
         * 1440 + 1 = 1441.
         */
        private static int high(float uv, int size) {
            return (int) Math.max(0, Math.min(size, Math.ceil((double) uv * size) + 1));
        }

    /**
     * Pixel rectangle given by two corners; apply converts it to a scissor width and height.
     */
    private record Rect(int x0, int y0, int x1, int y1) {
        /**
         * Grows by dx and dy on each side, clamped to the target size.
         */
        Rect expand(int dx, int dy, int width, int height) {
            return new Rect(Math.max(0, x0 - dx), Math.max(0, y0 - dy),
                    Math.min(width, x1 + dx), Math.min(height, y1 + dy));
        }
        /**
         * clipRect is x, y, width, height; the max calls keep the result from having negative size
         * when there is no overlap.
         */
        Rect intersect(int[] clipRect) {
            int x = Math.max(x0, clipRect[0]), y = Math.max(y0, clipRect[1]);
            return new Rect(x, y, Math.max(x, Math.min(x1, clipRect[0] + clipRect[2])),
                    Math.max(y, Math.min(y1, clipRect[1] + clipRect[3])));
        }
        void apply() {
            RenderSystem.enableScissor(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        }
    }

    /**
     * Saves the vertex array, array buffer and clear colour when created, and puts them back on
     * close.
     */
    private static final class Bindings implements AutoCloseable {
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];

        Bindings() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
        }
    }

    /**
     * Always runs on the render thread, reposting itself if needed. The finally block resets all
     * static state even if freeing the GL objects throws.
     */
    private static void release() {
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.m_91087_().execute(NihilBodyComposite::release);
            return;
        }
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            if (object != null) object.m_83930_();
            if (quad != null) quad.close();
        } finally {
            object = null;
            quad = null;
            failed = false;
            busy = false;
            reportedGate = false;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Releases only for levels where m_5776_ holds.
        if (event.getLevel().m_5776_()) release();
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Clearing the shader first makes begin return null until the new instance arrives
            // through the callback.
            shader = null;
            release();
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_body_composite"),
                    DefaultVertexFormat.f_85814_), instance -> shader = instance);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Waits on the barrier, then releases on the game executor, so targets are rebuilt
            // after the reload.
            event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
                    barrier.m_6769_(null).thenRunAsync(NihilBodyComposite::release, game));
        }
    }
}
