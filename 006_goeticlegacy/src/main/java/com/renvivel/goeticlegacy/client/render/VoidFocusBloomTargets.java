/*
 * Keeps six offscreen colour targets sized from the main framebuffer and readies the full-size
 * emission target for each frame. prepare sizes every target through ensureSize, then copies the
 * main depth buffer into the emission target with a raw GL blit, and puts back the previous
 * framebuffer and buffer bindings afterwards. The five other targets are created at half or
 * quarter size and handed out through the accessors for later passes. Calls must come from the
 * render thread.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/** Owns the resolution-scaled offscreen targets for Void Focus bloom composition. */
final class VoidFocusBloomTargets {
    /**
     * The only target created with depth, at the full size of the main framebuffer; narrowA,
     * narrowB and streak are half that size, and wideA and wideB a quarter.
     */
    private TextureTarget emission;
    private TextureTarget narrowA;
    private TextureTarget narrowB;
    private TextureTarget wideA;
    private TextureTarget wideB;
    private TextureTarget streak;

    boolean prepare(final RenderTarget main) {
        RenderSystem.assertOnRenderThread();
        // Rejects a missing target, or one with a zero or negative f_83915_ or f_83916_, before
        // anything is allocated, so an early false can leave every field null.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return false;
        ensureSize(main.f_83915_, main.f_83916_);
        // The current framebuffers and buffers are saved because the GL calls below rebind them
        // directly; the finally block restores them even if a call throws.
        final int previousRead = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int previousDraw = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int previousReadBuffer = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_READ_BUFFER);
        final int previousDrawBuffer = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_DRAW_BUFFER);
        emission.m_83931_(0F, 0F, 0F, 0F);
        // The emission colour is cleared; the main depth buffer is then copied in so that
        // emission geometry is occluded by the scene.
        emission.m_83954_(Minecraft.f_91002_);
        // Stays false unless both framebuffers are complete and the blit raises no GL error.
        boolean ready = false;
        try {
            while (org.lwjgl.opengl.GL11.glGetError() != org.lwjgl.opengl.GL11.GL_NO_ERROR) {
                // Drain stale errors so the check after the blit only sees its own.
            }
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, emission.f_83920_);
            ready = org.lwjgl.opengl.GL30.glCheckFramebufferStatus(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER)
                == org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE
                && org.lwjgl.opengl.GL30.glCheckFramebufferStatus(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER)
                == org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
            if (ready) {
                // Copy depth only; the emission colour stays cleared.
                org.lwjgl.opengl.GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, emission.f_83915_, emission.f_83916_,
                    org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT,
                    org.lwjgl.opengl.GL11.GL_NEAREST);
                ready = org.lwjgl.opengl.GL11.glGetError() == org.lwjgl.opengl.GL11.GL_NO_ERROR;
            }
        } finally {
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, previousRead);
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            org.lwjgl.opengl.GL11.glReadBuffer(previousReadBuffer);
            org.lwjgl.opengl.GL11.glDrawBuffer(previousDrawBuffer);
        }
        // m_83947_ is called on the emission target only on success; on failure the restored
        // bindings are left as they are.
        if (ready) emission.m_83947_(true);
        return ready;
    }

    private void ensureSize(final int width, final int height) {
        // Integer division halves and quarters the size, clamped to at least 1: a 1920x1080 main
        // target gives 960x540 and 480x270, and a 3x1 target gives 1x1 for both.
        final int halfWidth = Math.max(1, width / 2);
        final int halfHeight = Math.max(1, height / 2);
        final int quarterWidth = Math.max(1, width / 4);
        final int quarterHeight = Math.max(1, height / 4);
        if (emission == null) {
            emission = target(width, height, true);
            narrowA = target(halfWidth, halfHeight, false);
            narrowB = target(halfWidth, halfHeight, false);
            wideA = target(quarterWidth, quarterHeight, false);
            wideB = target(quarterWidth, quarterHeight, false);
            streak = target(halfWidth, halfHeight, false);
            return;
        }
        // Later calls resize only what changed; narrowA's size decides for narrowB and streak, and
        // wideA's for wideB, since each group is always resized together.
        if (emission.f_83915_ != width || emission.f_83916_ != height) emission.m_83941_(width, height, Minecraft.f_91002_);
        if (narrowA.f_83915_ != halfWidth || narrowA.f_83916_ != halfHeight) {
            narrowA.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            narrowB.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
            streak.m_83941_(halfWidth, halfHeight, Minecraft.f_91002_);
        }
        if (wideA.f_83915_ != quarterWidth || wideA.f_83916_ != quarterHeight) {
            wideA.m_83941_(quarterWidth, quarterHeight, Minecraft.f_91002_);
            wideB.m_83941_(quarterWidth, quarterHeight, Minecraft.f_91002_);
        }
        // The linear filter is set again on every call after any resize, so all six targets end
        // each call with GL_LINEAR.
        emission.m_83936_(GL11.GL_LINEAR);
        narrowA.m_83936_(GL11.GL_LINEAR);
        narrowB.m_83936_(GL11.GL_LINEAR);
        wideA.m_83936_(GL11.GL_LINEAR);
        wideB.m_83936_(GL11.GL_LINEAR);
        streak.m_83936_(GL11.GL_LINEAR);
    }

    private static TextureTarget target(final int width, final int height, final boolean depth) {
        // Only the emission target is created with depth.
        final TextureTarget target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
        target.m_83931_(0F, 0F, 0F, 0F);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * These return null until ensureSize has run once.
     */
    TextureTarget emission() { return emission; }
    TextureTarget narrowA() { return narrowA; }
    TextureTarget narrowB() { return narrowB; }
    TextureTarget wideA() { return wideA; }
    TextureTarget wideB() { return wideB; }
    TextureTarget streak() { return streak; }
}
