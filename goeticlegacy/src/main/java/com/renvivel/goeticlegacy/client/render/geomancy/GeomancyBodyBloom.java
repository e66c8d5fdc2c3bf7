/*
 * Collects glow geometry for the geomancy body effect into pooled per-render-type vertex buffers,
 * kept in two separate phases for world and hand rendering. Later, render draws one phase into an
 * offscreen emission target, blurs it at half and at quarter resolution, and composites scene,
 * emission and both blurs back onto the main target. Callers call beginFrame each frame, then
 * reserve and buffer while drawing bodies, then render for each phase. All state is static. A
 * runtime failure in render turns the effect off until reset runs on a level change, logout,
 * client unload or shader reload.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainShaders;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GeomancyBodyBloom {
    /**
     * Each phase keeps its own buffers, captured matrices and budget, so hand glow is replayed
     * apart from world glow.
     */
    private static final Phase WORLD = new Phase();
    private static final Phase HANDS = new Phase();
    /**
     * Emission is full size with a depth attachment, the narrow pair is half size, the wide pair
     * is quarter size and scene is full size; ensure reallocates all six together.
     */
    private static TextureTarget emission, narrowA, narrowB, wideA, wideB, scene;
    /**
     * Held only for identity comparison with the client's current level.
     */
    private static Object level;
    /**
     * Set when render throws; it blocks reserve, buffer and render until reset clears it.
     */
    private static boolean failed;

    private GeomancyBodyBloom() {
    }

    public static void beginFrame() {
        // During mirror capture, queued glow is neither cleared nor fed, so the main view's phases
        // survive the capture pass.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        // A different object, including a switch to or from null, discards every buffer and target
        // before the new value is remembered.
        if (level != Minecraft.m_91087_().f_91073_) {
            reset();
            level = Minecraft.m_91087_().f_91073_;
        }
        WORLD.clear();
        HANDS.clear();
    }

    /**
     * False when disabled, with no level, or during mirror capture; callers then draw only the
     * base surface.
     */
    static boolean reserve(int count, boolean hand) {
        if (failed || level == null || MirrorReflectionRenderer.isCapturing()) {
            return false;
        }
        return (hand ? HANDS : WORLD).budget.reserve(count);
    }

    /**
     * Returns one pooled builder per render type per phase, or null when disabled or when the
     * phase already holds 256 types.
     */
    static VertexConsumer buffer(RenderType type, boolean hand) {
        if (failed || level == null || MirrorReflectionRenderer.isCapturing()) {
            return null;
        }
        Phase phase = hand ? HANDS : WORLD;
        BufferBuilder found = phase.vertices.get(type);
        if (found != null) {
            return found;
        }
        if (phase.vertices.size() >= 256) {
            return null;
        }
        // The first buffer of a phase snapshots projection and model-view; render restores them so
        // the deferred draw uses the matrices active while vertices were recorded.
        if (phase.vertices.isEmpty()) {
            phase.projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            phase.view = new Matrix4f(RenderSystem.getModelViewMatrix());
        }
        int index = phase.vertices.size();
        // Builders are reused by index across frames; the pool only grows, to at most 256, until
        // reset empties it.
        if (phase.pool.size() <= index) {
            phase.pool.add(new BufferBuilder(256));
        }
        BufferBuilder created = phase.pool.get(index);
        // Starts the builder with the render type's own mode and vertex format, so it matches the
        // type that later draws it.
        created.m_166779_(type.m_173186_(), type.m_110508_());
        phase.vertices.put(type, created);
        return created;
    }

    /**
     * Reached from the glow surfaces' setup during render's replay loop, after ensure has
     * allocated emission.
     */
    static void bindEmission() {
        emission.m_83947_(true);
    }

    public static void render(boolean hand) {
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        Phase phase = hand ? HANDS : WORLD;
        if (phase.vertices.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ShaderInstance blur = RiftMainShaders.get("blur");
        ShaderInstance composite = GeomancyBodyMaterial.composite;
        // Returns inside the try still run finally, so the phase is cleared even when a shader or
        // the level is missing.
        try (EffectRenderState state = new EffectRenderState()) {
            if (failed || minecraft.f_91073_ == null || blur == null || composite == null) {
                return;
            }
            RenderTarget main = minecraft.m_91385_();
            ensure(main.f_83915_, main.f_83916_);
            // The frame is skipped when the depth check between main and emission fails.
            if (!DepthBufferCompatibility.match(main, emission)) {
                return;
            }
            // Clearing to transparent black leaves only this frame's glow in emission.
            emission.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            emission.m_83954_(Minecraft.f_91002_);
            // Main depth is copied in so glow drawn into emission is depth-tested against the
            // scene.
            DepthBufferCompatibility.copyMatched(main, emission);
            RenderSystem.getProjectionMatrix().set(phase.projection);
            RenderSystem.getModelViewMatrix().set(phase.view);
            // Types replay in insertion order, each inside its own setup and clear state; glow
            // surfaces rebind emission in setup.
            for (Map.Entry<RenderType, BufferBuilder> entry : phase.vertices.entrySet()) {
                entry.getKey().m_110185_();
                BufferUploader.m_231202_(entry.getValue().m_231175_());
                entry.getKey().m_110188_();
            }
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // Separable blur, horizontal then vertical. At 1920 pixels wide the narrow step is
            // 1.6/1920 in texture space, which is 0.8 texel of the 960-wide narrow target. The
            // wide step 4/1920 is exactly one texel of the 480-wide wide target.
            blur(blur, emission, narrowA, 1.6F / main.f_83915_, 0.0F);
            blur(blur, narrowA, narrowB, 0.0F, 1.6F / main.f_83916_);
            blur(blur, narrowB, wideA, 4.0F / main.f_83915_, 0.0F);
            blur(blur, wideA, wideB, 0.0F, 4.0F / main.f_83916_);
            main.m_83947_(true);
            // Main's colour is copied into scene because the composite samples the scene while
            // writing to main.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_, scene.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Rebinds main after the raw framebuffer binds above changed the draw binding.
            main.m_83947_(true);
            composite.m_173350_("Scene", scene.m_83975_());
            composite.m_173350_("Emission", emission.m_83975_());
            composite.m_173350_("Narrow", narrowB.m_83975_());
            composite.m_173350_("Wide", wideB.m_83975_());
            // Setting the goeticlegacy.s6BloomOff system property to true sets Bloom to 0.
            composite.m_173356_("Bloom").m_5985_(Boolean.getBoolean("goeticlegacy.s6BloomOff") ? 0.0F : 1.0F);
            fullscreen(composite);
        } catch (RuntimeException failure) {
            // Only runtime exceptions are caught; failed stays set until reset.
            failed = true;
            LogUtils.getLogger().warn("Geomancy body bloom disabled until reload", failure);
        } finally {
            phase.clear();
        }
    }

    /**
     * Draws input into output through the blur shader; x or y is the step per sample in texture
     * coordinates, and one of them is zero in each pass.
     */
    private static void blur(ShaderInstance shader, RenderTarget input, RenderTarget output, float x,
                             float y) {
        output.m_83947_(true);
        shader.m_173350_("Source", input.m_83975_());
        shader.m_173356_("Step").m_7971_(x, y);
        fullscreen(shader);
    }

    /**
     * Four clip-space corners drawn as a triangle strip form two triangles covering the whole
     * bound target.
     */
    private static void fullscreen(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Sizes follow the main target; for example, a width of 3 gives narrow 1 and wide max(1, 0) =
     * 1, so no target is ever zero-sized.
     */
    private static void ensure(int width, int height) {
        if (emission != null && emission.f_83915_ == width && emission.f_83916_ == height) {
            return;
        }
        releaseTargets();
        emission = target(width, height, true);
        narrowA = target(Math.max(1, width / 2), Math.max(1, height / 2), false);
        narrowB = target(Math.max(1, width / 2), Math.max(1, height / 2), false);
        wideA = target(Math.max(1, width / 4), Math.max(1, height / 4), false);
        wideB = target(Math.max(1, width / 4), Math.max(1, height / 4), false);
        scene = target(width, height, false);
    }

    /**
     * The colour storage is replaced with 16-bit float RGBA so values above 1 survive the blur,
     * and linear filtering lets the smaller targets be sampled smoothly.
     */
    private static TextureTarget target(int width, int height, boolean depth) {
        TextureTarget target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
        RenderSystem.bindTexture(target.m_83975_());
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
                GL30.GL_RGBA16F, width, height, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * Also empties both pools and clears failed, so the next frame rebuilds everything.
     */
    public static void reset() {
        WORLD.clear();
        HANDS.clear();
        WORLD.pool.clear();
        HANDS.pool.clear();
        releaseTargets();
        level = null;
        failed = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        scheduleReset();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only levels for which this check returns true schedule a reset.
        if (event.getLevel().m_5776_()) {
            scheduleReset();
        }
    }

    /**
     * reset touches GL targets, so off the render thread it is queued as a render call instead of
     * run directly.
     */
    private static void scheduleReset() {
        if (RenderSystem.isOnRenderThread()) {
            reset();
        } else {
            RenderSystem.recordRenderCall(GeomancyBodyBloom::reset);
        }
    }

    /**
     * Frees every allocated target, then nulls all six so ensure reallocates them on its next
     * call.
     */
    private static void releaseTargets() {
        for (TextureTarget target : new TextureTarget[]{emission, narrowA, narrowB, wideA, wideB, scene}) {
            if (target != null) {
                target.m_83930_();
            }
        }
        scene = null;
        wideB = null;
        wideA = null;
        narrowB = null;
        narrowA = null;
        emission = null;
    }

    /**
     * Per-pass record: builders keyed by render type in insertion order, the reusable builder
     * pool, the snapshot matrices and the shell budget.
     */
    private static final class Phase {
        private final Map<RenderType, BufferBuilder> vertices = new LinkedHashMap<>();
        private final List<BufferBuilder> pool = new ArrayList<>();
        private Matrix4f projection;
        private Matrix4f view;
        private final GeomancyBodySubmissionBudget budget = new GeomancyBodySubmissionBudget();

        /**
         * Any builder still building is ended and its result dropped, then the builder is reset,
         * so the pooled builder can be started again next frame.
         */
        private void clear() {
            for (BufferBuilder builder : vertices.values()) {
                if (builder.m_85732_()) {
                    builder.m_231175_().m_231200_();
                }
                builder.m_85729_();
            }
            vertices.clear();
            view = null;
            projection = null;
            budget.clear();
        }
    }
}
