/*
 * Keeps the offscreen render targets for a colour effect: a full-size scene copy that has depth,
 * and four half-size targets, the two mask targets of which use linear filtering. capture runs on
 * the render thread. It sizes the targets to the main frame and blits that frame's colour and
 * depth into the scene target, then restores the GL framebuffer and buffer bindings it found.
 * ready records whether the last copy succeeded. The accessors hand the targets to other code.
 * close releases all of them, so the next capture builds them again.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class PersonalCourtColorEventTargets {

    private TextureTarget scene;
    private TextureTarget blurA;
    private TextureTarget blurB;
    private TextureTarget repaintMask;
    private TextureTarget featherMask;
    /**
     * True only after a capture finished both blits with no GL error; cleared by close.
     */
    private boolean ready;

    boolean capture() {
        RenderSystem.assertOnRenderThread();
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // A missing or zero-sized main target returns here before ready is touched, so ready keeps
        // its value from the previous call.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return false;
        }
        // After this call the scene target's width and height match the main frame, so the blit
        // below copies pixel for pixel.
        ensureSize(main.f_83915_, main.f_83916_);
        if (scene == null || scene.m_83975_() <= 0 || scene.m_83980_() <= 0) {
            return false;
        }
        // The current bindings are saved so the finally block can put them back after a success,
        // an error or an early return, and later rendering keeps the state it had.
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        // Cleared before any GL work, so an incomplete framebuffer or an exception below leaves
        // ready false.
        ready = false;
        try {
            // Drain earlier errors so the check after the blits only sees their own.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {}
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // An incomplete read or draw framebuffer returns false; the finally block still
            // restores the bindings.
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            // Copy both the colour and the depth of the main frame.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, scene.f_83915_, scene.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // OpenGL allows only GL_NEAREST filtering when depth is blitted.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, scene.f_83915_, scene.f_83916_,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // Earlier errors were drained, so a non-zero code here can only come from the binds,
            // buffer selections or blits above.
            ready = GL11.glGetError() == GL11.GL_NO_ERROR;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL11.glReadBuffer(previousReadBuffer);
            GL11.glDrawBuffer(previousDrawBuffer);
        }
        return ready;
    }

    /**
     * Half sizes use integer division clamped to at least 1; for example, 1919 by 1 gives 959 by
     * 1.
     */
    private void ensureSize(int width, int height) {
        int halfWidth = Math.max(1, width / 2);
        int halfHeight = Math.max(1, height / 2);
        // All five targets are created together, so whenever scene is non-null the other four
        // exist as well.
        if (scene == null) {
            scene = new TextureTarget(width, height, true, Minecraft.f_91002_);
            blurA = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            blurB = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            repaintMask = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            featherMask = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            repaintMask.m_83936_(GL11.GL_LINEAR);
            featherMask.m_83936_(GL11.GL_LINEAR);
            return;
        }
        if (scene.f_83915_ != width || scene.f_83916_ != height) {
            scene.m_83941_(width, height, Minecraft.f_91002_);
        }
        // blurA stands for all four half-size targets, because they are always created and resized
        // together.
        if (blurA.f_83915_ != halfWidth || blurA.f_83916_ != halfHeight) {
            blurA.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            blurB.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            repaintMask.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            featherMask.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
        }
    }

    TextureTarget scene() { return scene; }
    TextureTarget blurA() { return blurA; }
    TextureTarget blurB() { return blurB; }
    TextureTarget repaintMask() { return repaintMask; }
    TextureTarget featherMask() { return featherMask; }
    boolean ready() { return ready; }

    /**
     * The null checks let close run before any capture or run twice; clearing the fields sends the
     * next capture back through the creation branch.
     */
    void close() {
        if (scene != null) {
            scene.m_83930_();
        }
        if (blurA != null) {
            blurA.m_83930_();
        }
        if (blurB != null) {
            blurB.m_83930_();
        }
        if (repaintMask != null) {
            repaintMask.m_83930_();
        }
        if (featherMask != null) {
            featherMask.m_83930_();
        }
        scene = null;
        blurA = null;
        blurB = null;
        repaintMask = null;
        featherMask = null;
        ready = false;
    }
}
