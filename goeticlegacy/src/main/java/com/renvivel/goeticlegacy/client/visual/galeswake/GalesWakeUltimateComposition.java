/*
 * Lets a wind-burst effect refract the finished world image. It copies the main framebuffer's
 * colour and, when the driver accepts it, its depth into one private target, then hands that copy
 * to a draw callback. renderImpact and renderPressure each build a Sample and feed it through
 * compose. compose owns the shared target and the failure flags, which persist across frames until
 * clear resets them. A world change or an idle call releases everything.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeOwnedScene;

import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Copies the already-rendered world into a private buffer and refracts that copy. */
public final class GalesWakeUltimateComposition {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(GalesWakeUltimateComposition.class);
    /**
     * Kept between frames and rebuilt only when main's extents differ from its own.
     */
    private static TextureTarget scene;
    /**
     * The impact whose composition threw; renderImpact skips it by identity until clear runs or a
     * different impact instance arrives.
     */
    private static GalesWakeUltimateImpact failedCast;
    /**
     * Latched false by the first rejected depth blit and restored only by clear, so a failing
     * driver is tried once rather than every frame.
     */
    private static boolean depthCopyAvailable = true;
    /**
     * Set when the world pressure pass threw; renderPressure then returns false until clear.
     */
    private static boolean pressureFailed;

    private GalesWakeUltimateComposition() {
    }

    /**
     * Resets the failure latches along with the target, so after clear both paths and the depth
     * copy are attempted again.
     */
    public static void clear() {
        if (scene != null) {
            scene.m_83930_();
            scene = null;
        }
        failedCast = null;
        depthCopyAvailable = true;
        pressureFailed = false;
    }

    public static void renderImpact(RenderLevelStageEvent event, boolean distort) {
        Minecraft minecraft = Minecraft.m_91087_();
        var impact = GalesWakeUltimateClient.localImpact();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        // The null check comes after the world check so that leaving a world still runs clear.
        if (impact == null || failedCast == impact) return;
        if (MirrorReflectionRenderer.isCapturing()
                || MirrorRenderCapabilities.sceneCopy()
                != MirrorRenderCapabilities.SceneCopy.FRAMEBUFFER_BLIT) return;
        // Game time plus the partial tick, e.g. 1200 plus 0.25 gives 1200.25, so the sample moves
        // smoothly between ticks.
        double time = minecraft.f_91073_.m_46467_() + (double) event.getPartialTick();
        GalesWakeUltimateImpact.Sample sample = impact.sample(minecraft.f_91073_, time,
                GalesWakeUltimateClient.screenEffectScale());
        // Copies every component except the third, the fourth and airPressure, which become zero.
        if (distort) {
            sample = new GalesWakeUltimateImpact.Sample(sample.radius(), sample.worldAlpha(), 0,
                    0, sample.exposure(), sample.pitch(), sample.roll(), sample.charge(),
                    sample.mono(),
                    sample.smear(), 0, sample.fractureWorld(), sample.chargeProgress(),
                    sample.pressurePhase());
        }
        // Samples that are not enhanced skip the copy entirely.
        if (!sample.enhanced()) return;
        // Passing the impact means a failure disables only this impact, not the pressure path.
        compose(event, sample,
                (value, input) -> impact.renderScreen(value, input,
                        GalesWakeOwnedScene.appliedThisFrame(), impact.screenTime(time)), impact);
    }

    /**
     * Returns true only if the pass reports that it drew. cooldown fills the chargeProgress slot
     * and charge fills airPressure, which the callback reads back.
     */
    public static boolean renderPressure(RenderLevelStageEvent event, Vec3 origin, float radius,
            float charge, float cooldown, float phase) {
        if (pressureFailed || !GalesWakeUltimateImpact.pressureAvailable()) return false;
        GalesWakeUltimateImpact.Sample sample = new GalesWakeUltimateImpact.Sample(radius, 0, 0,
                0, 0, 0, 0, 0, 0, 0, charge, false, cooldown,
                phase);
        return compose(event, sample, (value, input) -> GalesWakeUltimateImpact.renderWorldPressure(
                input, origin, value.radius(), value.airPressure(), value.chargeProgress(),
                value.pressurePhase(), 0.018F), null);
    }

    /**
     * Frees the target only when neither the pressure effect nor a local impact still needs it.
     */
    public static void releaseIfIdle(boolean pressureActive) {
        if (!pressureActive && GalesWakeUltimateClient.localImpact() == null) clear();
    }

    /**
     * Returns false without marking failure when a guard rejects the frame. A RuntimeException
     * instead clears the target and latches failure for impactToDisable, or for the pressure path
     * when it is null.
     */
    private static boolean compose(RenderLevelStageEvent event,
            GalesWakeUltimateImpact.Sample sample,
            BiPredicate<GalesWakeUltimateImpact.Sample, GalesWakeUltimateImpact.SceneInput> pass,
            GalesWakeUltimateImpact impactToDisable) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || MirrorReflectionRenderer.isCapturing()
                || MirrorRenderCapabilities.sceneCopy()
                != MirrorRenderCapabilities.SceneCopy.FRAMEBUFFER_BLIT) return false;
        RenderTarget main = minecraft.m_91385_();
        // Requires positive extents and a live colour texture, and requires the queried
        // framebuffer binding to equal main's f_83920_.
        if (main == null || main.f_83915_ < 1 || main.f_83916_ < 1
                || !GL11.glIsTexture(main.m_83980_())
                || GL11.glGetInteger(0x8CA6) != main.f_83920_) return false;
        // The try-with-resources closes EffectRenderState on every exit, including the early
        // return and thrown errors.
        try (var ignored = new EffectRenderState()) {
            if (scene != null && (scene.f_83915_ != main.f_83915_
                    || scene.f_83916_ != main.f_83916_)) {
                // clear also resets the failure latches, which is harmless here because this call
                // has not failed.
                clear();
            }
            if (scene == null) {
                scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            }
            // A depth mismatch is a quiet refusal, so no failure flag is set and the next frame
            // tries again.
            if (!DepthBufferCompatibility.match(main, scene)) return false;
            // The scissor test clips framebuffer blits, so it is turned off to copy the whole
            // image.
            RenderSystem.disableScissor();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                // Thrown into the catch below, which disables this caller's effect.
                throw new IllegalStateException("Incomplete ultimate composition framebuffer");
            }
            // Drain stale GL errors so the checks below only see the blits' own errors.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_,
                    scene.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("Ultimate composition color copy rejected");
            }
            // The depth blit is kept separate from the colour blit so that a depth rejection does
            // not discard an already successful colour copy.
            if (depthCopyAvailable) {
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_,
                        scene.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                int depthError = GL11.glGetError();
                if (depthError != GL11.GL_NO_ERROR) {
                    depthCopyAvailable = false;
                    LOGGER.warn("Ultimate depth copy rejected (GL {}); spatial screen refraction disabled",
                            Integer.toHexString(depthError));
                }
            }
            main.m_83947_(true);
            // Without depth, the third, fourth, exposure and airPressure components are zeroed;
            // this is the refraction the warning reports as disabled.
            if (!depthCopyAvailable) {
                sample = new GalesWakeUltimateImpact.Sample(sample.radius(), sample.worldAlpha(),
                        0, 0, 0, sample.pitch(), sample.roll(), sample.charge(),
                        sample.mono(), sample.smear(), 0, sample.fractureWorld(),
                        sample.chargeProgress(), sample.pressurePhase());
            }
            // A view rotation built from two camera angles, the second offset by 180 degrees.
            Matrix4f previousView = new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            // The pass sees only the private copy, never main's own textures.
            return pass.test(sample, new GalesWakeUltimateImpact.SceneInput(scene.m_83975_(),
                    scene.m_83980_(), scene.f_83915_, scene.f_83916_, previousView,
                    event.getProjectionMatrix(), event.getCamera().m_90583_()));
        } catch (RuntimeException error) {
            clear();
            failedCast = impactToDisable;
            // A null impact means the world pressure pass is the one that failed.
            pressureFailed = impactToDisable == null;
            LOGGER.warn("Charge screen composition unavailable; world flow remains", error);
            return false;
        }
    }

}
