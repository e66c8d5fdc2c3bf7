/*
 * Paints a nameplate into an offscreen target sized to the GUI scale, then breaks it into the
 * shared glass shards. draw repaints the target through the caller's painter, restores the clear
 * colour, shader colour and shader textures, and passes the target's texture to
 * SageHudMaterial.nameplateGlass with a mesh built like the bar's. The target is reused while its
 * size still matches. failed latches after any failure, and no further attempt is made until
 * release runs at shader registration.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Captures a nameplate into an offscreen target, then shatters it through the
 * shared Sage HUD shader.
 */
public final class SageHudNameplate {
    public static final int Y_OFFSET = -9;
    private static final int WIDTH = 220;
    private static final int HEIGHT = 34;
    private static final Logger LOGGER = LogUtils.getLogger();

    private static TextureTarget capture;
    private static boolean failed;

    private SageHudNameplate() {
    }

    /**
     * Frees the target even if deletion throws, and clears failed so the next draw gets a fresh
     * attempt.
     */
    public static void release() {
        if (capture != null) {
            try (EffectRenderState state = new EffectRenderState()) {
                capture.m_83930_();
            } finally {
                capture = null;
            }
        }
        failed = false;
    }

    public static boolean draw(
        GuiGraphics graphics,
        int x,
        int frameY,
        float age,
        float seconds,
        int screenHeight,
        Consumer<GuiGraphics> painter
    ) {
        // Age 1 marks the end of the break, and a latched failure skips all the capture work.
        if (age >= 1 || failed) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        graphics.m_280262_();
        if (depth) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        int[] textures = {
            RenderSystem.getShaderTexture(0),
            RenderSystem.getShaderTexture(1),
            RenderSystem.getShaderTexture(2)
        };
        float[] color = RenderSystem.getShaderColor().clone();
        float[] clearColor = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);

        try (EffectRenderState state = new EffectRenderState()) {
            double scale = minecraft.m_91268_().m_85449_();
            // The target covers the 220 by 34 area in pixels, rounded up, so GUI scale 2 gives 440
            // by 68; it is rebuilt only when that size changes.
            int width = (int) Math.ceil(WIDTH * scale);
            int targetHeight = (int) Math.ceil(HEIGHT * scale);
            if (capture == null || capture.f_83915_ != width || capture.f_83916_ != targetHeight) {
                if (capture != null) {
                    capture.m_83930_();
                }
                capture = new TextureTarget(width, targetHeight, false, Minecraft.f_91002_);
                capture.m_83936_(GL11.GL_NEAREST);
            }
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            // Clears to transparent so that only painted pixels show in the shards.
            capture.m_83931_(0, 0, 0, 0);
            capture.m_83954_(Minecraft.f_91002_);
            capture.m_83947_(true);
            // Maps x 0..220 to clip -1..1 and y 0..34 to 1..-1, so the painter draws in GUI units
            // that fill the target at any scale.
            RenderSystem.getProjectionMatrix().m00(2 / (float) WIDTH).m11(-2 / (float) HEIGHT).m30(-1).m31(1);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            GuiGraphics captureGraphics = new GuiGraphics(
                minecraft,
                minecraft.m_91269_().m_110104_()
            );
            try {
                painter.accept(captureGraphics);
            } finally {
                // Flushing inside the capture makes sure the painter's batched drawing lands in
                // the target.
                captureGraphics.m_280262_();
            }
        } catch (RuntimeException exception) {
            // A capture failure frees the target and latches failed, and the finally block still
            // restores the saved colours and textures.
            release();
            failed = true;
            LOGGER.warn("Sage nameplate capture unavailable; retaining bounded retirement fallback", exception);
            return false;
        } finally {
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            for (int index = 0; index < textures.length; index++) {
                RenderSystem.setShaderTexture(index, textures[index]);
            }
        }

        int y = frameY + Y_OFFSET;
        float flight = SageHudGlass.flight(age);
        boolean drawn = SageHudMaterial.nameplateGlass(
            graphics,
            age,
            seconds,
            capture.m_83975_(),
            buffer -> {
                Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
                for (SageHudGlass.Pane pane : SageHudGlass.PANES) {
                    for (int triangle = 1; triangle < pane.points().size() - 1; triangle++) {
                        for (int index : new int[]{0, triangle, triangle + 1}) {
                            SageHudGlass.Point source = pane.points().get(index);
                            SageHudGlass.Point point = SageHudGlass.transform(
                                pane,
                                source,
                                flight,
                                screenHeight - frameY + 100
                            );
                            // Stretches the 31-unit shard shape to the 34-unit caption while
                            // keeping the motion offset: a bottom vertex at rest lands at y + 34,
                            // where y is 9 above frameY.
                            float captionY = source.y() * HEIGHT / 31f
                                + point.y() - source.y();
                            buffer.m_252986_(
                                pose,
                                x + point.x(),
                                y + captionY,
                                0
                            ).m_7421_(source.x() / WIDTH, source.y() / 31f).m_5752_();
                        }
                    }
                }
            });
        // A failed shader draw also latches failed, so the caller's fallback takes over until
        // release runs.
        if (!drawn) {
            release();
            failed = true;
        }
        return drawn;
    }
}
