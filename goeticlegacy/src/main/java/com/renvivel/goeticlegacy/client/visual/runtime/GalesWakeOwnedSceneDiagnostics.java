/*
 * Writes one set of debug images for a single owned-scene capture after arm is called. source
 * consumes the arm flag, creates a timestamped folder and saves the colour target, a log-scaled
 * depth image and the inverse matrices. Each stage then takes two calls in order: beforePost saves
 * the target once the elapsed seconds reach the next threshold in TIMES, and afterPost saves the
 * result and advances the stage. Any exception clears the folder, which stops every later stage
 * until the next arm. All state is static and shared by these calls.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.slf4j.LoggerFactory;

/**
 * Saves diagnostic screenshots of one owned-scene capture: the source colour and depth, then each
 * stage before and after the post pass. Inactive until armed.
 */
final class GalesWakeOwnedSceneDiagnostics {
    /**
     * One threshold in seconds per stage, so at most three stage pairs are saved per capture.
     */
    private static final double[] TIMES = {0.50D, 1.23D, 2.20D};
    private static boolean armed;
    private static Path directory;
    private static int stage;
    private static boolean pendingPost;

    /**
     * Unlike arm, this leaves the armed flag untouched, so a pending arm still fires on the next
     * source call.
     */
    static void cancelActive() {
        directory = null;
        stage = 0;
        pendingPost = false;
    }

    static void arm() {
        armed = true;
        directory = null;
        stage = 0;
        pendingPost = false;
    }

    static void source(RenderTarget target, Matrix4f inverseProjection, Matrix4f inverseView) {
        if (!armed) {
            return;
        }
        // Cleared before any file work, so a failed capture does not retry on the next frame.
        armed = false;
        try {
            directory = Minecraft.m_91087_().f_91069_.toPath().resolve(
                            "screenshots/galeswake-a15-diagnostics")
                    .resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")));
            Files.createDirectories(directory);
            save(target, "source-rgb.png");
            // One float per pixel, read row by row from the texture bound from the target.
            FloatBuffer depth = BufferUtils.createFloatBuffer(target.f_83915_ * target.f_83916_);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(target.m_83980_());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT,
                    GL11.GL_FLOAT, depth);
            try (NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false)) {
                for (int y = 0; y < target.f_83916_; ++y) {
                    for (int x = 0; x < target.f_83915_; ++x) {
                        // The pixel index and the depth value are mapped from 0..1 into the -1..1
                        // range, then unprojected; dividing z by w gives the view-space distance.
                        Vector4f p = inverseProjection.transform(new Vector4f(
                                2F * x / target.f_83915_ - 1F, 2F * y / target.f_83916_ - 1F,
                                depth.get(y * target.f_83915_ + x) * 2F - 1F, 1F));
                        float distance = Math.abs(p.z / p.w);
                        // A distance of 0 gives black, and a distance of 128 gives
                        // log(129)/log(129)=1, so 255 (white); for example, a distance of 10.4
                        // gives about 2.43/4.86, so a gray of about 127.
                        int gray = (int) (255D * Math.min(1D, Math.log1p(distance)
                                / Math.log(129D)));
                        // Rows are written bottom-up, because row 0 of the texture data is the
                        // bottom of the image.
                        image.m_84988_(x, target.f_83916_ - 1 - y,
                                0xFF000000 | (gray << 16) | (gray << 8) | gray);
                    }
                }
                image.m_85066_(directory.resolve("source-depth-log.png"));
            }
            Files.writeString(directory.resolve("capture.txt"), "InverseProjection=" + inverseProjection
                    + "\nInverseView=" + inverseView
                    + "\nDepth image: logarithmic view distance, white >=128 blocks.\n");
        } catch (Exception error) {
            fail(error);
        }
    }

    static void beforePost(RenderTarget target, double seconds) {
        // A stage fires only once the seconds reach its threshold; for example, stage 1 waits
        // until 1.23 even if stage 0 finished earlier.
        if (directory == null || stage >= TIMES.length || seconds < TIMES[stage]) {
            return;
        }
        try {
            save(target, "stage-" + stage + "-a.png");
            Files.writeString(directory.resolve("stage-" + stage + ".txt"), "DRAW seconds=" + seconds);
            pendingPost = true;
        } catch (Exception error) {
            fail(error);
        }
    }

    static void afterPost(RenderTarget target) {
        if (directory == null || !pendingPost) {
            return;
        }
        try {
            // The stage advances only after this save succeeds; if it throws, the folder is
            // cleared and the capture stops.
            save(target, "stage-" + stage + "-a-plus-b.png");
            pendingPost = false;
            ++stage;
        } catch (Exception error) {
            fail(error);
        }
    }

    private static void save(RenderTarget target, String name) throws Exception {
        try (EffectRenderState ignored = new EffectRenderState();
                NativeImage image = Screenshot.m_92279_(target)) {
            image.m_85066_(directory.resolve(name));
        }
    }

    private static void fail(Exception error) {
        // The stage counter is kept, but with no folder, beforePost and afterPost do nothing until
        // arm or cancelActive resets it.
        directory = null;
        pendingPost = false;
        LoggerFactory.getLogger(GalesWakeOwnedSceneDiagnostics.class)
                .warn("A15 diagnostic capture failed", error);
    }
}
