/*
 * Captures, at most once per client run, a snapshot of the mirror reflection render target along
 * with GL and render state for troubleshooting. dump gathers everything that needs the GL context
 * on the calling thread, then hands a background task the CPU image copy and the report text. That
 * task samples the image through analyze, whose PixelStats summary is appended to the report saved
 * beside the PNG. The static dumped flag is the only mutable state, and nothing resets it.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;

final class MirrorReflectionDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set before the capture starts and never cleared, so a failed write is not retried and every
     * later call returns immediately.
     */
    private static boolean dumped;

    private MirrorReflectionDiagnostics() {
    }

    /**
     * Writes a one-time capture of the reflection target together with GL and
     * render state to the game directory, once enough chunks are rendered.
     */
    static void dump(
        final Minecraft minecraft,
        final RenderTarget originalTarget,
        final RenderTarget reflectionTarget,
        final String cameraDiagnostics,
        final int framebufferAfterPrepare,
        final int framebufferDuringRender,
        final int framebufferStatusDuringRender,
        final int errorAfterActivation,
        final int errorAfterDeactivation
    ) {
        // Skips calls until the count later reported as renderedChunks exceeds 10, so an early
        // frame with little geometry is not the one captured.
        if (dumped || minecraft.f_91060_.m_109821_() <= 10) {
            return;
        }
        dumped = true;

        // The pixel copy and the GL queries below run here on the calling thread, which holds the
        // GL context; only file work moves to the background.
        final var cpuCopy = Screenshot.m_92279_(reflectionTarget);
        final var diagnostics = "timestamp=" + Instant.now() + '\n'
            + "shaderPackActive=" + ShaderPackDetector.isShaderPackActive() + '\n'
            + "shaderPackName=" + ShaderPackDetector.getCurrentPackName() + '\n'
            + "glVendor=" + GL11C.glGetString(GL11C.GL_VENDOR) + '\n'
            + "glRenderer=" + GL11C.glGetString(GL11C.GL_RENDERER) + '\n'
            + "glVersion=" + GL11C.glGetString(GL11C.GL_VERSION) + '\n'
            + "activeProgram=" + GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM) + '\n'
            + "originalTarget=" + describeTarget(originalTarget) + '\n'
            + "reflectionTarget=" + describeTarget(reflectionTarget) + '\n'
            + "framebufferBefore=" + framebufferAfterPrepare + '\n'
            + "framebufferDuring=" + framebufferDuringRender + '\n'
            + "framebufferStatusDuring=" + hex(framebufferStatusDuringRender) + '\n'
            + "glErrorBefore=" + hex(errorAfterActivation) + '\n'
            + "glErrorAfter=" + hex(errorAfterDeactivation) + '\n'
            + "loadedChunks=" + (minecraft.f_91073_ == null ? -1 : minecraft.f_91073_.m_7726_().m_8482_()) + '\n'
            + "renderedChunks=" + minecraft.f_91060_.m_109821_() + '\n'
            + cameraDiagnostics + '\n';

        // The image is analyzed and written off the calling thread; cpuCopy is owned by this task,
        // and try-with-resources closes it whether the writes succeed or throw.
        Util.m_183992_().execute(() -> {
            final var output = minecraft.f_91069_.toPath().resolve("mirror-reflection-diagnostics");
            try (cpuCopy) {
                Files.createDirectories(output);
                final var pixels = analyze(cpuCopy);
                cpuCopy.m_85066_(output.resolve("reflection-target.png"));
                Files.writeString(
                    output.resolve("report.txt"),
                    diagnostics + pixels.describe(),
                    StandardCharsets.UTF_8
                );
                LOGGER.info("Mirror reflection diagnostic written to {}", output.toAbsolutePath());
            } catch (final Exception exception) {
                LOGGER.error("Failed to write mirror reflection diagnostic", exception);
            }
        });
    }

    private static String describeTarget(final RenderTarget target) {
        return "fbo=" + target.f_83920_
            + ", color=" + target.m_83975_()
            + ", depth=" + target.m_83980_()
            + ", size=" + target.f_83915_ + 'x' + target.f_83916_
            + ", view=" + target.f_83917_ + 'x' + target.f_83918_;
    }

    /**
     * Samples a grid of about 128 by 72 points: a 1920x1080 image gives steps of 15 and 15, so 128
     * columns times 72 rows yields 9216 samples; images under 128 pixels wide or 72 tall use step
     * 1.
     */
    private static PixelStats analyze(final NativeImage image) {
        final var xStep = Math.max(1, image.m_84982_() / 128);
        final var yStep = Math.max(1, image.m_85084_() / 72);
        final Map<Integer, Integer> quantized = new HashMap<>();
        var samples = 0;
        var minLuma = 255;
        var maxLuma = 0;
        var lumaSum = 0L;

        for (var y = 0; y < image.m_85084_(); y += yStep) {
            for (var x = 0; x < image.m_84982_(); x += xStep) {
                final var abgr = image.m_84985_(x, y);
                final var red = abgr & 255;
                final var green = abgr >>> 8 & 255;
                final var blue = abgr >>> 16 & 255;
                // Weights 54, 183 and 19 sum to 256, so shifting by 8 keeps luma in 0..255: white
                // gives 255, and pure green 255 gives 46665 >>> 8 = 182.
                final var luma = (red * 54 + green * 183 + blue * 19) >>> 8;
                minLuma = Math.min(minLuma, luma);
                maxLuma = Math.max(maxLuma, luma);
                lumaSum += luma;
                // Keeps the top 4 bits of each channel in a 12-bit key; red 200, green 100, blue
                // 50 give 12 | 6<<4 | 3<<8 = 876, and counts per key form the histogram.
                quantized.merge((red >>> 4) | ((green >>> 4) << 4) | ((blue >>> 4) << 8), 1, Integer::sum);
                samples++;
            }
        }

        // Largest bin count, or 0 when nothing was sampled; an empty image also leaves minLuma at
        // 255 and maxLuma at 0.
        final var maxBin = quantized.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        return new PixelStats(
            samples,
            quantized.size(),
            maxBin,
            minLuma,
            maxLuma,
            samples == 0 ? 0 : (double) lumaSum / samples
        );
    }

    private static String hex(final int value) {
        // Zero-padded to at least four hex digits, so 0 prints 0x0000 and 1286 prints 0x0506.
        return String.format(Locale.ROOT, "0x%04X", value);
    }

    private record PixelStats(
        int samples,
        int quantizedColors,
        int dominantSamples,
        int minLuma,
        int maxLuma,
        double averageLuma
    ) {
        String describe() {
            // Guarded so an empty capture reports 0 instead of dividing by zero.
            final var dominantPercent = samples == 0 ? 0 : dominantSamples * 100D / samples;
            // The capture is called uniform when fewer than 8 quantized colors appear or one bin
            // holds over 90% of samples, e.g. 9000 of 9216 is 97.66%.
            return "sampleCount=" + samples + '\n'
                + "quantizedColorCount=" + quantizedColors + '\n'
                + String.format(Locale.ROOT, "dominantColorPercent=%.2f%n", dominantPercent)
                + "minLuma=" + minLuma + '\n'
                + "maxLuma=" + maxLuma + '\n'
                + String.format(Locale.ROOT, "averageLuma=%.2f%n", averageLuma)
                + "interpretation=" + (quantizedColors < 8 || dominantPercent > 90
                    ? "capture is nearly uniform (clear color or sky-only)"
                    : "capture contains varied scene geometry")
                + '\n';
        }
    }
}
