/*
 * Builds a mask texture of the first-person hand, for shader-pack frames only, by comparing main
 * depth before and after the hand is drawn. begin snapshots main depth into BEFORE and returns a
 * Capture. Capture.finish then draws the void_domain_hand_mask shader over both depths into the
 * mask target, and close must follow either way. A fresh token object made at each render tick
 * start identifies the frame. texture hands out the mask only while token, level, target, depth
 * texture and framebuffer all match those recorded by begin. An overlapping begin, a missing
 * finish or an error sets failed, which the composite treats as unavailable until release.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldDepthSnapshot;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_COLOR_CLEAR_VALUE;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_STENCIL_TEST;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glGetFloatv;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;

/** Derives a hand mask from the main depth captured before and after a shader-pack hand pass. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidDomainHandMask {
    /**
     * Depth snapshot taken in begin, keyed by the frame token and read back in finish.
     */
    private static final WorldDepthSnapshot BEFORE = new WorldDepthSnapshot();
    private static TextureTarget mask;
    private static VertexBuffer quad;
    private static ShaderInstance shader;
    /**
     * Replaced at each render tick start; comparing by identity tells whether a capture belongs to
     * the current frame.
     */
    private static Object frame = new Object();
    /**
     * Level, frame token, target, depth texture id and framebuffer id recorded by begin; finish
     * and texture both compare against them.
     */
    private static Object ownerLevel;
    private static Object capturedFrame;
    private static RenderTarget source;
    private static int sourceDepth;
    private static int sourceFramebuffer;
    /**
     * True between a successful begin and Capture.close. A second begin in that span counts as a
     * failure.
     */
    private static boolean busy;
    private static boolean failed;
    /**
     * Set only by a completed finish and cleared at each frame start, so texture never returns
     * last frame's mask.
     */
    private static boolean valid;
    /**
     * Keeps the unavailable warning to one log line until release.
     */
    private static boolean reported;

    private VoidDomainHandMask() {}

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only the START phase advances the token, so a mask drawn during the frame stays usable
        // until the next tick begins.
        if (event.phase == TickEvent.Phase.START) {
            frame = new Object();
            valid = false;
            capturedFrame = null;
        }
    }

    public static Capture begin() {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || shader == null || failed || MirrorReflectionRenderer.isCapturing()
                || !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) return null;
        boolean active = false;
        for (var player : minecraft.f_91073_.m_6907_()) {
            if (VoidDomainVisuals.strength(player, minecraft.m_91296_()) > 0f) {
                active = true;
                break;
            }
        }
        if (!active) return null;
        // Overlapping captures would share BEFORE and the mask, so nesting disables the mask.
        if (busy) {
            failed = true;
            unavailable();
            return null;
        }
        RenderTarget main = minecraft.m_91385_();
        // Zero-size or oversized targets just return null without setting failed; the limit
        // matches the composite's 8,388,608 pixels.
        if (main.f_83915_ <= 0 || main.f_83916_ <= 0 || (long) main.f_83915_ * main.f_83916_ > 8_388_608L) return null;
        try (var state = new EffectRenderState(); var restore = new Bindings()) {
            try {
                boolean rebuilt = false;
                // The mask has no depth attachment, since it is only drawn into as a full-screen
                // colour pass.
                if (mask == null || mask.f_83915_ != main.f_83915_ || mask.f_83916_ != main.f_83916_) {
                    if (mask != null) mask.m_83930_();
                    mask = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                    mask.m_83936_(GL_NEAREST);
                    rebuilt = true;
                }
                if (quad == null) {
                    BufferBuilder builder = new BufferBuilder(256);
                    builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                    builder.m_5483_(-1D, -1D, 0D).m_5752_();
                    builder.m_5483_(1D, -1D, 0D).m_5752_();
                    builder.m_5483_(1D, 1D, 0D).m_5752_();
                    builder.m_5483_(-1D, 1D, 0D).m_5752_();
                    quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    quad.m_85921_();
                    quad.m_231221_(builder.m_231175_());
                    VertexBuffer.m_85931_();
                }
                // The first capture of a new frame, level, target or depth/framebuffer clears the
                // mask to transparent black and drops validity until finish redraws it.
                if (rebuilt || capturedFrame != frame || ownerLevel != minecraft.f_91073_ || source != main
                        || sourceDepth != main.m_83980_() || sourceFramebuffer != main.f_83920_) {
                    mask.m_83947_(true);
                    RenderSystem.disableScissor();
                    RenderSystem.colorMask(true, true, true, true);
                    RenderSystem.clearColor(0f, 0f, 0f, 0f);
                    RenderSystem.clear(GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
                    capturedFrame = frame;
                    ownerLevel = minecraft.f_91073_;
                    valid = false;
                }
                // If the depth snapshot cannot be taken, the mask is disabled and the warning
                // logged.
                if (!BEFORE.capture(main, frame)) {
                    failed = true;
                    unavailable();
                    return null;
                }
                source = main;
                sourceDepth = main.m_83980_();
                sourceFramebuffer = main.f_83920_;
                // Target ids are stored only after a successful snapshot; busy stays set until the
                // returned Capture closes.
                busy = true;
                return new Capture(frame);
            } finally {
                // Runs on every exit, so after the mask target is bound for clearing, main is
                // bound again before the hand pass.
                main.m_83947_(false);
            }
        } catch (RuntimeException exception) {
            fail(exception);
            return null;
        }
    }

    public static final class Capture implements AutoCloseable {
        private final Object token;
        private boolean finished;
        private boolean closed;

        /**
         * Frame token at begin; finish only draws if it is still the current frame.
         */
        private Capture(Object token) {
            this.token = token;
        }

        public void finish() {
            var minecraft = Minecraft.m_91087_();
            // A stale capture returns without drawing; close then sees it unfinished and marks the
            // mask failed.
            if (closed || failed || token != frame || source != minecraft.m_91385_()
                    || ownerLevel != minecraft.f_91073_) return;
            try (var state = new EffectRenderState(); var restore = new Bindings()) {
                try {
                    RenderTarget before = BEFORE.forFrame(source, token);
                    // If main's depth texture or framebuffer changed during the hand pass, the two
                    // depths are not comparable, so the mask is disabled.
                    if (before == null || sourceDepth != source.m_83980_()
                            || sourceFramebuffer != source.f_83920_) {
                        failed = true;
                        unavailable();
                        return;
                    }
                    mask.m_83947_(true);
                    RenderSystem.disableScissor();
                    RenderSystem.disableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.disableColorLogicOp();
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                    // RenderSystem has no stencil toggle here, so raw GL turns off any stencil
                    // test a shader pack left on.
                    glDisable(GL_STENCIL_TEST);
                    RenderSystem.colorMask(true, true, true, true);
                    // BeforeDepth is the snapshot from begin and AfterDepth is main's current
                    // depth.
                    shader.m_173350_("BeforeDepth", before.m_83980_());
                    shader.m_173350_("AfterDepth", source.m_83980_());
                    quad.m_85921_();
                    quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
                    VertexBuffer.m_85931_();
                    // Only here does texture start returning the mask for this frame.
                    valid = true;
                    finished = true;
                } finally {
                    source.m_83947_(false);
                }
            } catch (RuntimeException exception) {
                fail(exception);
            }
        }

        @Override
        public void close() {
            // Close can run more than once; only the first call releases busy and invalidates the
            // snapshot.
            if (closed) return;
            closed = true;
            busy = false;
            BEFORE.invalidate();
            // A capture closed without a completed finish disables the mask, because the hand pass
            // cannot be checked.
            if (!finished) {
                valid = false;
                failed = true;
                unavailable();
            }
        }
    }

    /**
     * Returns the mask colour texture id, or 0 if any recorded key, the level or the mask size no
     * longer matches main.
     */
    static int texture(RenderTarget main) {
        return !failed && valid && capturedFrame == frame && ownerLevel == Minecraft.m_91087_().f_91073_
                && source == main && sourceDepth == main.m_83980_() && sourceFramebuffer == main.f_83920_
                && mask != null && mask.f_83915_ == main.f_83915_ && mask.f_83916_ == main.f_83916_ ? mask.m_83975_() : 0;
    }

    static void unavailable() {
        if (!reported) {
            reported = true;
            LogUtils.getLogger().warn("[VoidDomain] Shaderpack hand depth receipt unavailable; world domain skipped until a valid supported frame/reload");
        }
    }

    /**
     * Unlike unavailable, this logs every call and clears busy so a later begin does not count as
     * nesting.
     */
    private static void fail(RuntimeException exception) {
        failed = true;
        valid = false;
        busy = false;
        LogUtils.getLogger().error("[VoidDomain] Hand mask disabled until resource reload", exception);
    }

    private static final class Bindings implements AutoCloseable {
        private final int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        private final int array = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];

        private Bindings() {
            glGetFloatv(GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            BufferUploader.m_231208_();
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
        }
    }

    /**
     * Called from the composite's release, on the render thread there. The finally block resets
     * all state, including failed and reported, even if deletion throws.
     */
    static void release() {
        try (var state = new EffectRenderState(); var restore = new Bindings()) {
            BEFORE.close();
            if (mask != null) mask.m_83930_();
            if (quad != null) quad.close();
        } finally {
            mask = null;
            quad = null;
            source = null;
            ownerLevel = null;
            capturedFrame = null;
            valid = false;
            busy = false;
            failed = false;
            reported = false;
        }
    }

    /**
     * The shader field is nulled until the new instance arrives, so begin returns null meanwhile.
     */
    static void register(RegisterShadersEvent event) throws IOException {
        shader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_domain_hand_mask"),
                DefaultVertexFormat.f_85814_), loaded -> shader = loaded);
    }
}
