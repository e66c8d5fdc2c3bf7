/*
 * Copies the main render target's depth into a separately owned depth texture, wrapped as a
 * RenderTarget that borrows the main target's color texture. capture checks that the main target
 * uses plain single-sampled 2D texture attachments, rebuilds View when the size changes, copies
 * via DepthBufferCompatibility and records the frame token and GL ids. forFrame later returns the
 * view only if the token and every recorded id still match. GL bindings and the scissor state are
 * restored after capture, and close frees the owned framebuffer and depth texture.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.ARBDirectStateAccess;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;
import org.lwjgl.opengl.GLCapabilities;

/**
 * frame holds the token from the last successful capture and is compared by identity. sourceDepth
 * and sourceFramebuffer hold the ids recorded then, so forFrame can detect a recreated target.
 */
public final class WorldDepthSnapshot implements AutoCloseable {
    private View view;
    private RenderTarget source;
    private Object frame;
    private int sourceDepth;
    private int sourceFramebuffer;

    /**
     * Clearing frame and source is enough to make forFrame return null; the GL objects are kept
     * for reuse.
     */
    public void invalidate() {
        frame = null;
        source = null;
    }

    /**
     * Returns false, with the snapshot invalidated, on null inputs, non-positive size, non-texture
     * or mipmapped attachments, multisampling, or a failed compatibility check.
     */
    public boolean capture(RenderTarget main, Object frameToken) {
        RenderSystem.assertOnRenderThread();
        invalidate();
        if (main == null || frameToken == null
                || main.f_83915_ <= 0 || main.f_83916_ <= 0) return false;
        // Saved so the finally block can put back the caller's framebuffer, texture and scissor
        // state whatever path exits.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            // The attachment and sample-buffer queries below read the draw framebuffer, so main's
            // framebuffer must be bound to it first.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
            // Only single-sampled targets with plain 2D texture attachments can be copied
            if (!textureAttachment(GL30.GL_COLOR_ATTACHMENT0, main.m_83975_())
                    || !textureAttachment(GL30.GL_DEPTH_ATTACHMENT, main.m_83980_())
                    || GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS) != 0) return false;
            // View storage matches main's size exactly. A size change frees the old view before
            // allocating a new one.
            if (view == null || view.f_83915_ != main.f_83915_ || view.f_83916_ != main.f_83916_) {
                if (view != null) view.m_83930_();
                view = new View(main.f_83915_, main.f_83916_);
            }
            // The color texture is attached before the match check, so the view is complete when
            // DepthBufferCompatibility inspects it.
            view.borrowColor(main.m_83975_());
            if (!DepthBufferCompatibility.match(main, view)) return false;
            // The scissor test is off during the copy and turned back on in finally if it was
            // enabled.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            DepthBufferCompatibility.copyMatched(main, view);
            source = main;
            sourceDepth = main.m_83980_();
            sourceFramebuffer = main.f_83920_;
            frame = frameToken;
            return true;
        } finally {
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.bindTexture(texture);
        }
    }

    /**
     * Any change in token, target identity, size, color or depth texture id, or framebuffer id, or
     * a deleted GL object, yields null instead of a stale view.
     */
    public RenderTarget forFrame(RenderTarget main, Object frameToken) {
        return frame != frameToken || source != main || view == null
                || main == null || view.f_83915_ != main.f_83915_
                || view.f_83916_ != main.f_83916_
                || view.m_83975_() != main.m_83975_()
                || sourceDepth != main.m_83980_()
                || sourceFramebuffer != main.f_83920_
                || !GL11.glIsTexture(view.m_83980_())
                || !GL30.glIsFramebuffer(main.f_83920_) ? null : view;
    }

    /**
     * Requires the draw framebuffer to be bound. The attachment must be a texture object with the
     * expected name at level 0 whose target is GL_TEXTURE_2D. The target check needs OpenGL 4.5 or
     * ARB_direct_state_access; with neither, the result is false.
     */
    private static boolean textureAttachment(int attachment, int expected) {
        if (expected <= 0 || !GL11.glIsTexture(expected)) return false;
        if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) != expected
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) != 0) return false;
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL45 ? GL45.glGetTextureParameteri(expected, GL45.GL_TEXTURE_TARGET)
                == GL11.GL_TEXTURE_2D
                : caps.GL_ARB_direct_state_access
                        && ARBDirectStateAccess.glGetTextureParameteri(expected,
                        GL45.GL_TEXTURE_TARGET) == GL11.GL_TEXTURE_2D;
    }

    /**
     * Idempotent: a second call finds view null and only invalidates again.
     */
    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        invalidate();
        if (view != null) view.m_83930_();
        view = null;
    }

    /**
     * Owns its framebuffer and its depth texture; the color texture belongs to the captured
     * target.
     */
    private static final class View extends RenderTarget {
        private View(int width, int height) {
            super(true);
            f_83917_ = width;
            f_83915_ = width;
            f_83918_ = height;
            f_83916_ = height;
            f_83920_ = GlStateManager.glGenFramebuffers();
            f_83924_ = TextureUtil.generateTextureId();
            RenderSystem.bindTexture(f_83924_);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Depth storage is allocated with a 32-bit float format and no initial data. The
            // constructor leaves its own framebuffer and texture bound, which capture's finally
            // restores.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height,
                    0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, f_83920_);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, f_83924_, 0);
        }

        /**
         * Attaches the main target's color texture to this framebuffer without copying it. It is
         * re-run on every capture because the main target's texture id can change.
         */
        private void borrowColor(int texture) {
            f_83923_ = texture;
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, f_83920_);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
        }

        /**
         * Releases only the framebuffer and the depth texture. The borrowed color id is reset to
         * -1 but not released, since the main target still uses it.
         */
        @Override
        public void m_83930_() {
            RenderSystem.assertOnRenderThread();
            if (f_83920_ >= 0) GlStateManager._glDeleteFramebuffers(f_83920_);
            if (f_83924_ >= 0) TextureUtil.releaseTextureId(f_83924_);
            f_83923_ = f_83924_ = f_83920_ = -1;
        }
        /**
         * These operations would clear, resize or reallocate storage that is borrowed or sized by
         * the capturing target, so they throw instead.
         */
        @Override public void m_83954_(boolean clear) { throw new UnsupportedOperationException("Borrowed world color"); }
        @Override public void m_83941_(int width, int height, boolean console) { throw new UnsupportedOperationException("Frame owner controls size"); }
        public void m_83950_(int width, int height, boolean console) { throw new UnsupportedOperationException("Frame owner controls storage"); }
        @Override public void m_83936_(int index) { throw new UnsupportedOperationException("Borrowed world color"); }
    }
}
