/*
 * Copies the main framebuffer into a private texture target each frame and then runs the local
 * impact's full-screen pass, which reads that copy. The colour copy is required, and any failure
 * is caught and stops the screen pass for that one impact object. The depth copy is optional. The
 * first rejected depth blit turns it off until clear(), and without it the sample loses its warp,
 * chroma and exposure terms. Three pieces of static state persist between frames: the reused
 * target, the latched failed cast and the depth flag. clear() resets all three.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GalesWakeUltimateComposition {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalesWakeUltimateComposition.class);
    /**
     * Reused across frames while its size matches the main target, and recreated when the size
     * changes.
     */
    private static TextureTarget scene;
    /**
     * Compared by identity, so a cast that failed is skipped every frame until a new impact object
     * replaces it or clear() runs.
     */
    private static GalesWakeUltimateImpact failedCast;
    /**
     * Latched false after the first rejected depth blit and only set back to true by clear().
     */
    private static boolean depthCopyAvailable = true;

    private GalesWakeUltimateComposition() {}

    /**
     * Called when there is no world or impact, on a resize, and on any render failure; in that
     * last case failedCast is set again right after.
     */
    public static void clear() {
        if (scene != null) {
            scene.m_83930_();
            scene = null;
        }
        failedCast = null;
        depthCopyAvailable = true;
    }

    public static void renderImpact(RenderLevelStageEvent event, boolean spatialColorDisplaced) {
        Minecraft mc = Minecraft.m_91087_();
        GalesWakeUltimateImpact impact = GalesWakeUltimateClient.localImpact();
        if (mc.f_91073_ == null || impact == null) {
            clear();
            return;
        }
        // The screen pass only runs when the scene copy mode is a framebuffer blit and no mirror
        // capture is in progress.
        if (failedCast == impact || MirrorReflectionRenderer.isCapturing()
                || MirrorRenderCapabilities.sceneCopy() != MirrorRenderCapabilities.SceneCopy.FRAMEBUFFER_BLIT) {
            return;
        }
        GalesWakeUltimateImpact.Sample sample = impact.sample(mc.f_91073_,
                mc.f_91073_.m_46467_() + event.getPartialTick(), GalesWakeUltimateClient.screenEffectScale());
        // Warp and chroma are zeroed here while every other term is kept, so the pass can still
        // run on exposure, charge, mono, smear or air pressure.
        if (spatialColorDisplaced) {
            sample = new GalesWakeUltimateImpact.Sample(sample.radius(), sample.worldAlpha(),
                    0, 0, sample.exposure(), sample.pitch(), sample.roll(),
                    sample.charge(), sample.mono(), sample.smear(), sample.airPressure(), sample.fractureWorld());
        }
        // If every screen term is zero (for example, while charging with a screen scale of 0),
        // nothing is copied at all.
        if (!sample.enhanced()) return;

        RenderTarget main = mc.m_91385_();
        if (main == null || main.f_83915_ < 1 || main.f_83916_ < 1
                || !GL11.glIsTexture(main.m_83980_())) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            // A resize goes through clear(), which also resets failedCast and re-enables the depth
            // copy for the new target size.
            if (scene != null && (scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_)) clear();
            if (scene == null) scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);

            RenderSystem.disableScissor();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // An incomplete framebuffer throws into the catch below, which disables this cast
            // instead of drawing from a half-built copy.
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("Incomplete ultimate composition framebuffer");
            // Drains any errors left by earlier calls so that the check after the blit reports
            // only the blit itself.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {}
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_, scene.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR)
                throw new IllegalStateException("Ultimate composition color copy rejected");
            // A failed depth copy is not fatal: the colour copy already succeeded, so only the
            // depth-dependent terms are turned off, from this frame on.
            if (depthCopyAvailable) {
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_, scene.f_83916_,
                        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                int depthError = GL11.glGetError();
                if (depthError != GL11.GL_NO_ERROR) {
                    depthCopyAvailable = false;
                    LOGGER.warn("Ultimate depth copy rejected (GL {}); spatial screen refraction disabled",
                            Integer.toHexString(depthError));
                }
            }
            main.m_83947_(true);

            // With no depth copy, warp, chroma and exposure are forced to 0 and the pass uses only
            // the remaining terms.
            if (!depthCopyAvailable) {
                sample = new GalesWakeUltimateImpact.Sample(sample.radius(), sample.worldAlpha(), 0, 0, 0,
                        sample.pitch(), sample.roll(), sample.charge(), sample.mono(), sample.smear(),
                        sample.airPressure(), sample.fractureWorld());
            }
            // The view rotation is built from the camera's two angles, with the second offset by
            // 180 degrees; the camera position goes in separately with SceneInput.
            Matrix4f view = new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180F));
            impact.renderScreen(sample, new GalesWakeUltimateImpact.SceneInput(scene.m_83975_(),
                    scene.m_83980_(), scene.f_83915_, scene.f_83916_, view, event.getProjectionMatrix(),
                    event.getCamera().m_90583_()));
        } catch (RuntimeException error) {
            clear();
            failedCast = impact;
            LOGGER.warn("Ultimate screen impact disabled for this cast; world pulse remains", error);
        }
    }
}
