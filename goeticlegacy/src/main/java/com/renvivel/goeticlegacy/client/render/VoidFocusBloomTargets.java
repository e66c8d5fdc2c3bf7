/*
 * Holds the offscreen targets of the void focus bloom chain: a full-size emission target with
 * depth, two half-size narrow targets plus a half-size streak target, and two quarter-size wide
 * targets. prepare() must run on the render thread before the targets are used; it creates or
 * resizes them to the main target, copies the main depth buffer into the emission target, and
 * leaves the emission target bound for writing when that works. The accessors return the targets
 * for the other passes.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Render targets for the void focus bloom chain. */
final class VoidFocusBloomTargets {
    private TextureTarget emission;
    private TextureTarget narrowA;
    private TextureTarget narrowB;
    private TextureTarget wideA;
    private TextureTarget wideB;
    private TextureTarget streak;

    /**
     * Returns false for a null or zero-sized main target, for depth buffers that do not match, or
     * when the depth copy fails; in those cases the emission target is not bound for writing.
     */
    boolean prepare(RenderTarget main) {
        RenderSystem.assertOnRenderThread();
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return false;
        ensureSize(main.f_83915_, main.f_83916_);
        if (!DepthBufferCompatibility.match(main, this.emission)) return false;
        // The current framebuffer and buffer bindings are saved so the finally block can restore
        // the caller's GL state.
        var previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        var previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        var previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        var previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        // The emission target is cleared to transparent black before its depth is overwritten by
        // the copy.
        this.emission.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        this.emission.m_83954_(Minecraft.f_91002_);
        boolean copied = false;
        try {
            while (GL11.glGetError() != GL11.GL_NO_ERROR) ;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.emission.f_83920_);
            // The copy is attempted only when both framebuffers are complete.
            copied = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                == GL30.GL_FRAMEBUFFER_COMPLETE
                && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    == GL30.GL_FRAMEBUFFER_COMPLETE;
            if (copied) {
                // Copies depth only, with nearest filtering, over matching sizes, since ensureSize
                // made the emission target the main target's size.
                GL30.glBlitFramebuffer(
                    0,
                    0,
                    main.f_83915_,
                    main.f_83916_,
                    0,
                    0,
                    this.emission.f_83915_,
                    this.emission.f_83916_,
                    GL11.GL_DEPTH_BUFFER_BIT,
                    GL11.GL_NEAREST
                );
                copied = GL11.glGetError() == GL11.GL_NO_ERROR;
            }
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL11.glReadBuffer(previousReadBuffer);
            GL11.glDrawBuffer(previousDrawBuffer);
        }
        // Only a successful copy leaves the emission target bound for drawing.
        if (copied) this.emission.m_83947_(true);
        return copied;
    }

    /**
     * Sizes the chain from the main target: narrow targets get half and wide targets a quarter of
     * each side, never below 1, e.g. 1920x1080 gives 960x540 and 480x270, and 3x3 gives 1x1 for
     * both. The first call creates all six; later calls resize only the groups whose size changed,
     * checking each group through one member since its members are always resized together.
     */
    private void ensureSize(int width, int height) {
        int narrowWidth = Math.max(1, width / 2);
        int narrowHeight = Math.max(1, height / 2);
        int wideWidth = Math.max(1, width / 4);
        int wideHeight = Math.max(1, height / 4);
        if (this.emission == null) {
            this.emission = target(width, height, true);
            this.narrowA = target(narrowWidth, narrowHeight, false);
            this.narrowB = target(narrowWidth, narrowHeight, false);
            this.wideA = target(wideWidth, wideHeight, false);
            this.wideB = target(wideWidth, wideHeight, false);
            this.streak = target(narrowWidth, narrowHeight, false);
            return;
        }
        if (this.emission.f_83915_ != width || this.emission.f_83916_ != height) {
            this.emission.m_83941_(width, height, Minecraft.f_91002_);
        }
        if (this.narrowA.f_83915_ != narrowWidth || this.narrowA.f_83916_ != narrowHeight) {
            this.narrowA.m_83941_(narrowWidth, narrowHeight, Minecraft.f_91002_);
            this.narrowB.m_83941_(narrowWidth, narrowHeight, Minecraft.f_91002_);
            this.streak.m_83941_(narrowWidth, narrowHeight, Minecraft.f_91002_);
        }
        if (this.wideA.f_83915_ != wideWidth || this.wideA.f_83916_ != wideHeight) {
            this.wideA.m_83941_(wideWidth, wideHeight, Minecraft.f_91002_);
            this.wideB.m_83941_(wideWidth, wideHeight, Minecraft.f_91002_);
        }
        // Linear filtering is set again on all six after any resize.
        this.emission.m_83936_(GL11.GL_LINEAR);
        this.narrowA.m_83936_(GL11.GL_LINEAR);
        this.narrowB.m_83936_(GL11.GL_LINEAR);
        this.wideA.m_83936_(GL11.GL_LINEAR);
        this.wideB.m_83936_(GL11.GL_LINEAR);
        this.streak.m_83936_(GL11.GL_LINEAR);
    }

    /**
     * Only the emission target is created with depth; every target clears to transparent black.
     */
    private static TextureTarget target(int width, int height, boolean depth) {
        var target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
        target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * Null until prepare() has been called once with a main target of positive size.
     */
    TextureTarget emission() {
        return this.emission;
    }

    TextureTarget narrowA() {
        return this.narrowA;
    }

    TextureTarget narrowB() {
        return this.narrowB;
    }

    TextureTarget wideA() {
        return this.wideA;
    }

    TextureTarget wideB() {
        return this.wideB;
    }

    TextureTarget streak() {
        return this.streak;
    }
}
