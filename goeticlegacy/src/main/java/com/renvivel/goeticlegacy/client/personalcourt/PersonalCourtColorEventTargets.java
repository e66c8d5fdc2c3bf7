/*
 * Copies the main render target's colour and depth into an offscreen full-size target, and keeps
 * four half-size targets beside it that are sized to follow the source. capture() must run on the
 * render thread. It creates or resizes every target through ensureSize, then blits colour and
 * depth across with nearest filtering, and restores the previous read and draw framebuffer
 * bindings and buffers afterwards. The ready flag records whether the last capture finished with
 * no GL error. The accessors hand out the targets, and close() releases them so the next capture
 * builds them again.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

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
     * True only after a capture whose blits raised no GL error; each capture clears it before
     * copying, and close() clears it too.
     */
    private boolean ready;

    /**
     * Returns false when there is no source, when f_83915_ or f_83916_ is zero or negative, or
     * when DepthBufferCompatibility.match rejects the pair; any of these leaves ready false.
     */
    boolean capture() {
        RenderSystem.assertOnRenderThread();
        RenderTarget source = Minecraft.m_91087_().m_91385_();
        if (source == null || source.f_83915_ <= 0 || source.f_83916_ <= 0) {
            return false;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            ensureSize(source.f_83915_, source.f_83916_);
            ready = false;
            if (!DepthBufferCompatibility.match(source, scene) || scene == null || scene.m_83975_() <= 0
                    || scene.m_83980_() <= 0) {
                return false;
            }
            // The current bindings are saved so the finally block can put them back; otherwise
            // later rendering would read from or draw into scene.
            int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
            ready = false;
            try {
                // Drains any errors left by earlier GL calls, so the check after the blits reports
                // only errors from this copy.
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                    // Clear stale errors.
                }
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                // Both framebuffers must be complete, or the blits are skipped and ready stays
                // false.
                boolean complete = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                        == GL30.GL_FRAMEBUFFER_COMPLETE
                        && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                        == GL30.GL_FRAMEBUFFER_COMPLETE;
                if (complete) {
                    // ensureSize has already matched scene to the source size, so the copy is one
                    // to one.
                    GL30.glBlitFramebuffer(0, 0, source.f_83915_, source.f_83916_,
                            0, 0, scene.f_83915_, scene.f_83916_,
                            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                    // GL only allows GL_NEAREST for depth blits, so the depth copy must keep it.
                    GL30.glBlitFramebuffer(0, 0, source.f_83915_, source.f_83916_,
                            0, 0, scene.f_83915_, scene.f_83916_,
                            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                    ready = GL11.glGetError() == GL11.GL_NO_ERROR;
                }
            } finally {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
                GL11.glReadBuffer(previousReadBuffer);
                GL11.glDrawBuffer(previousDrawBuffer);
            }
            return ready;
        }
    }

    /**
     * Half sizes round down and are clamped to at least 1, so a 1919x1 source gives 959x1 targets.
     */
    private void ensureSize(int width, int height) {
        int halfWidth = Math.max(1, width / 2);
        int halfHeight = Math.max(1, height / 2);
        // The first call creates all five targets. Only scene gets the depth flag, which the depth
        // blit in capture needs.
        if (scene == null) {
            scene = new TextureTarget(width, height, true, Minecraft.f_91002_);
            blurA = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            blurB = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            repaintMask = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            featherMask = new TextureTarget(halfWidth, halfHeight, false, Minecraft.f_91002_);
            // Only the two masks are given GL_LINEAR; the blur targets keep their default
            // filtering.
            repaintMask.m_83936_(GL11.GL_LINEAR);
            featherMask.m_83936_(GL11.GL_LINEAR);
            return;
        }
        if (scene.f_83915_ != width || scene.f_83916_ != height) {
            scene.m_83941_(width, height, Minecraft.f_91002_);
        }
        // All four half-size targets are always created and resized together, so checking blurA
        // alone is enough.
        if (blurA.f_83915_ != halfWidth || blurA.f_83916_ != halfHeight) {
            blurA.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            blurB.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            repaintMask.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            featherMask.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
        }
    }

    TextureTarget scene() {
        return scene;
    }

    TextureTarget blurA() {
        return blurA;
    }

    TextureTarget blurB() {
        return blurB;
    }

    TextureTarget repaintMask() {
        return repaintMask;
    }

    TextureTarget featherMask() {
        return featherMask;
    }

    boolean ready() {
        return ready;
    }

    /**
     * The null checks let close run before any capture or twice in a row. Nulling the fields makes
     * the next ensureSize create everything again.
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
