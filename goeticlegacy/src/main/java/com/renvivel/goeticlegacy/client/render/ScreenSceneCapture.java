/*
 * Keeps one lazily created colour texture target and copies the main render target into it,
 * choosing framebuffer blit or texture copy from MirrorRenderCapabilities.sceneCopy(). Callers
 * either register demand with request and copy at captureIfRequested points, or call capture
 * directly. Each copy saves and restores the framebuffer bindings, the read and draw buffers and
 * the viewport. A failed GL check or a RuntimeException latches disabledForSession. bind hands the
 * texture to a shader only when the last copy succeeded and still matches the main target's size.
 * reset frees the target and clears every flag and counter.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;
import com.renvivel.goeticlegacy.registries.ModShaders;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the main render target's colour into a shared texture that screen effects sample.
 *
 * <p>Copies happen at explicit capture points; a failing copy disables scene copying
 * until {@link #reset()}.</p>
 */
public final class ScreenSceneCapture {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenSceneCapture.class);
    /**
     * One shared demand window for all callers of request and captureIfRequested.
     */
    private static final SceneCaptureDemand DEMAND = new SceneCaptureDemand();
    private static TextureTarget target;
    /**
     * Set only after a successful copy. Any skipped or failed capture and any failed bind clear it
     * again.
     */
    private static boolean ready;
    private static boolean disabledForSession;
    /**
     * Counts successful copies since the last reset, for the first-copy log and the disable
     * warning.
     */
    private static long copyCount;

    private ScreenSceneCapture() { }

    public static void request(String source, int ttlFrames) {
        // Requests are dropped off the render thread, while a mirror capture is running, or once
        // copying has been disabled.
        if (!RenderSystem.isOnRenderThread() || MirrorReflectionRenderer.isCapturing() || disabledForSession) return;
        if (MirrorRenderCapabilities.sceneCopy() != MirrorRenderCapabilities.SceneCopy.DISABLED) DEMAND.request(ttlFrames);
    }

    public static void captureIfRequested(RenderTarget main) {
        RenderSystem.assertOnRenderThread();
        // The frame counter advances even when copying is disabled, keeping the frames counted by
        // the demand window in step with copy points.
        boolean requested = DEMAND.beginCopyPoint();
        if (!requested || disabledForSession || MirrorRenderCapabilities.sceneCopy() == MirrorRenderCapabilities.SceneCopy.DISABLED) {
            // Clearing ready here stops bind from handing out an older copy on frames with no
            // demand.
            ready = false;
            return;
        }
        capture(main);
    }

    public static void capture(RenderTarget main) {
        RenderSystem.assertOnRenderThread();
        // Cleared first, so every early return below leaves bind failing until a copy succeeds.
        ready = false;
        MirrorRenderCapabilities.SceneCopy mode = MirrorRenderCapabilities.sceneCopy();
        // A zero-size main target is skipped without disabling, so copying resumes once it has a
        // size.
        if (MirrorReflectionRenderer.isCapturing() || disabledForSession
        || mode == MirrorRenderCapabilities.SceneCopy.DISABLED
        || main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return;

        // These values are read before the try block, and its finally restores them even after the
        // returns inside it.
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        // The default framebuffer (id 0) keeps its single draw buffer. A framebuffer object has
        // its GL_MAX_DRAW_BUFFERS slots saved one by one.
        int[] previousDrawBuffers = captureDrawBuffers(previousDraw, previousDrawBuffer);
        int[] previousViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        try {
            if (target == null) {
                target = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
                unbindDeletedTexture();
                target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            }
            if (!GL11.glIsTexture(target.m_83975_())) {
                disable("invalid copy texture", null); return;
            }
            // The source is colour attachment 0 of the main target's framebuffer.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                disable("incomplete main framebuffer", null); return;
            }
            // The blit copies the full rectangle with nearest filtering. The sizes already match
            // from the resize above, so the copy maps 1:1.
            if (mode == MirrorRenderCapabilities.SceneCopy.FRAMEBUFFER_BLIT) {
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    disable("incomplete copy framebuffer", null); return;
                }
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                        0, 0, target.f_83915_, target.f_83916_,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            } else {
                // The texture path refuses when GL_SAMPLES is non-zero or the sizes differ, and
                // disables copying instead of copying partially.
                if (GL11.glGetInteger(GL30.GL_SAMPLES) != 0 || target.f_83915_ != main.f_83915_
                || target.f_83916_ != main.f_83916_) {
                    disable("texture copy requires a single-sample matching target", null); return;
                }
                // The active unit and its 2D binding are saved so the inner finally can hand unit
                // 0 back as it was.
                int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                try {
                    RenderSystem.bindTexture(target.m_83975_());
                    // Copies from the bound read framebuffer into level 0 of the target texture at
                    // offset (0, 0).
                    GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, main.f_83915_, main.f_83916_);
                } finally {
                    RenderSystem.bindTexture(previousTexture);
                    RenderSystem.activeTexture(previousActiveTexture);
                }
            }
            ready = true;
            // Logs only the first successful copy after each reset.
            if (copyCount == 0L) {
                LOGGER.info("[MirrorSceneCopy] first copy mode={} size={}x{}", mode, main.f_83915_, main.f_83916_);
            }
            copyCount++;
        } catch (RuntimeException exception) {
            // This return still runs the finally below, so GL state is restored after an
            // exception.
            disable("copy exception", exception); return;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL11.glReadBuffer(previousReadBuffer);
            restoreDrawBuffers(previousDraw, previousDrawBuffer, previousDrawBuffers);
            RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        }
    }

    private static int[] captureDrawBuffers(int drawFramebuffer, int fallback) {
        if (drawFramebuffer == 0) return new int[] { fallback };
        // The array size comes from the driver limit, so every slot is restored later with
        // glDrawBuffers.
        int[] buffers = new int[GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];
        for (int i = 0; i < buffers.length; i++) buffers[i] = GL11.glGetInteger(GL30.GL_DRAW_BUFFER0 + i);
        return buffers;
    }

    private static void restoreDrawBuffers(int drawFramebuffer, int fallback, int[] buffers) {
        if (drawFramebuffer == 0) GL11.glDrawBuffer(fallback);
        else GL20.glDrawBuffers(buffers);
    }

    /**
     * The flag stays set until reset. The exception is null for failed GL checks, so only the
     * reason and the count are reported then.
     */
    private static void disable(String reason, @Nullable RuntimeException exception) {
        disabledForSession = true;
        ready = false;
        LOGGER.warn("[MirrorSceneCopy] disabled for session: {} after {} successful copies",
                reason, copyCount, exception);
    }

    /** Binds the latest copy only when it matches the main render target. */
    public static boolean bind(ShaderInstance shader, String sampler, @Nullable AbstractUniform screenSize) {
        // Compared against the current main target, so a window resize after the copy makes bind
        // fail instead of sampling a stale-sized image.
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (!ready || target == null || main == null
        || target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_
        || !GL11.glIsTexture(target.m_83975_())) {
            // Clearing ready makes later binds fail quickly until the next successful capture.
            ready = false;
            return false;
        }
        int texture = target.m_83975_();
        shader.m_173350_(sampler, texture);
        RenderSystem.setShaderTexture(0, texture);
        // Example: a 1920×1080 copy sets the uniform to (1920.0, 1080.0).
        if (screenSize != null) screenSize.m_7971_((float) target.f_83915_, (float) target.f_83916_);
        return true;
    }

    public static void reset() {
        RenderSystem.assertOnRenderThread();
        // Shaders are rebound before the target is destroyed, so none keep the freed texture.
        unbindDeletedTexture();
        if (target != null) target.m_83930_();
        target = null;
        ready = false;
        disabledForSession = false;
        copyCount = 0L;
        // The demand frame counter restarts at 0 along with its window.
        DEMAND.reset();
    }

    /** Resizing or destroying the target frees the color texture; never leave old GL names bound in shaders. */
    private static void unbindDeletedTexture() {
        // Does nothing when no Minecraft instance exists. Shaders that are still null are skipped
        // one by one.
        if (Minecraft.m_91087_() == null) return;
        int fallback = fallbackTexture();
        var mirrorItem = ModShaders.getMirrorAnomalyItemShader();
        if (mirrorItem != null) mirrorItem.m_173350_("SceneColor", fallback);
        var ore = ModShaders.getAnomalyOreSurfaceShader();
        if (ore != null) ore.m_173350_("SceneColor", fallback);
        var observation = ModShaders.getSpiritObservationShader();
        if (observation != null) observation.m_173350_("Scene", fallback);
        if (ProjectileShaders.warp != null) ProjectileShaders.warp.m_173350_("Scene", fallback);
    }

    private static int fallbackTexture() {
        // The fallback is the texture id of the atlas identified by TextureAtlas.f_118259_.
        return Minecraft.m_91087_().m_91097_().m_118506_(TextureAtlas.f_118259_).m_117963_();
    }
}
