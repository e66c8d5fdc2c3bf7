/*
 * Holds the five offscreen targets of a bloom chain and turns them into a list of passes.
 * ensureSize must run on the render thread before emission() or plan, which throw while nothing is
 * allocated; it keeps the current set when the emission size already matches. plan returns two
 * narrow and two wide blur passes, both chains starting from emission, then a composite pass that
 * reads both blurred results into a caller-supplied output. reset releases all targets.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class RiftBloomTargets {
    private TextureTarget emission;
    private TextureTarget narrowA;
    private TextureTarget narrowB;
    private TextureTarget wideA;
    private TextureTarget wideB;

    public void ensureSize(int width, int height, RiftQuality quality) {
        RenderSystem.assertOnRenderThread();
        Objects.requireNonNull(quality, "quality");
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Empty bloom viewport");
        }
        // Half and quarter sizes round up: width 5 gives 3 and 2.
        int narrowWidth = Math.max(1, (width + 1) / 2);
        int narrowHeight = Math.max(1, (height + 1) / 2);
        int wideWidth = Math.max(1, (width + 3) / 4);
        int wideHeight = Math.max(1, (height + 3) / 4);
        // Only the emission size is compared; the smaller sizes are derived from it, so a match
        // means all five fit.
        if (emission != null && emission.f_83915_ == width && emission.f_83916_ == height) {
            return;
        }
        reset();
        // If any allocation throws, the partly built set is released before the exception
        // propagates.
        try {
            emission = create(width, height, true);
            narrowA = create(narrowWidth, narrowHeight, false);
            narrowB = create(narrowWidth, narrowHeight, false);
            wideA = create(wideWidth, wideHeight, false);
            wideB = create(wideWidth, wideHeight, false);
        } catch (RuntimeException failure) {
            reset();
            throw failure;
        }
    }

    public RiftTarget emission() {
        return describe(ready(emission));
    }

    /**
     * The output must match emission's size and must not be any of the five targets' framebuffers,
     * since the passes read those targets.
     */
    public List<RiftBloomPass> plan(RiftTarget output) {
        Objects.requireNonNull(output, "output");
        TextureTarget source = ready(emission);
        if (output.width() != source.f_83915_
                || output.height() != source.f_83916_
                || output.framebufferId() == source.f_83920_
                || output.framebufferId() == narrowA.f_83920_
                || output.framebufferId() == narrowB.f_83920_
                || output.framebufferId() == wideA.f_83920_
                || output.framebufferId() == wideB.f_83920_) {
            throw new IllegalArgumentException("Bloom output must be a distinct full-size target");
        }
        // Narrow passes step 1.6 and wide passes 10, both in emission's full-size texels: at width
        // 1000 the wide horizontal step is 0.01. Both chains read source directly, so neither
        // depends on the other.
        return List.of(
                blur(source, narrowA, 1.6f / source.f_83915_, 0.0f),
                blur(narrowA, narrowB, 0.0f, 1.6f / source.f_83916_),
                blur(source, wideA, 10.0f / source.f_83915_, 0.0f),
                blur(wideA, wideB, 0.0f, 10.0f / source.f_83916_),
                new RiftBloomPass(
                        RiftBloomPass.Kind.COMPOSITE,
                        List.of(narrowB.m_83975_(), wideB.m_83975_()),
                        output,
                        0.0f,
                        0.0f));
    }

    public void reset() {
        RenderSystem.assertOnRenderThread();
        destroy(emission);
        destroy(narrowA);
        destroy(narrowB);
        destroy(wideA);
        destroy(wideB);
        emission = narrowA = narrowB = wideA = wideB = null;
    }

    private static RiftBloomPass blur(
            TextureTarget input, TextureTarget output, float stepX, float stepY) {
        return new RiftBloomPass(
                RiftBloomPass.Kind.BLUR,
                List.of(input.m_83975_()),
                describe(output),
                stepX,
                stepY);
    }

    /**
     * Only the emission target is created with a depth attachment.
     */
    private static TextureTarget create(int width, int height, boolean depth) {
        TextureTarget target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
        target.m_83931_(0, 0, 0, 0); target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * Describes a target by its f_83920_, its two sizes and a single color attachment 0.
     */
    private static RiftTarget describe(TextureTarget target) {
        return new RiftTarget(
                target.f_83920_, target.f_83915_, target.f_83916_,
                List.of(GL30.GL_COLOR_ATTACHMENT0));
    }

    private static TextureTarget ready(TextureTarget target) {
        if (target == null) {
            throw new IllegalStateException("Bloom targets have not been allocated");
        }
        return target;
    }

    private static void destroy(TextureTarget target) {
        if (target != null) target.m_83930_();
    }
}
