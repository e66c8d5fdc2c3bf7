/*
 * Copies the color of the main render target into a private off-screen target, so a shader can
 * sample the finished scene while drawing over it. captureMain creates that target on first use
 * and resizes it to match the window. It then blits color into it and records success in the
 * shared `ready` flag. bind passes the copy to a shader only when that flag is set, so captureMain
 * must run before bind within a frame, on the render thread.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;

public final class ScreenSceneCapture {
    private static TextureTarget target;
    private static boolean ready;

    private ScreenSceneCapture() {
    }

    public static void captureMain() {
        RenderSystem.assertOnRenderThread();
        var minecraft = Minecraft.m_91087_();
        var main = minecraft.m_91385_();
        // A missing main target, or a zero-sized one such as a minimized window, skips the capture
        // and leaves the previous `ready` value unchanged.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return;
        }
        if (target == null) {
            target = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
        } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
            // After a resize the target's contents are stale, so `ready` stays false until a new
            // blit succeeds.
            ready = false;
            target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }

        int targetTexture = target.m_83975_();
        if (!GL11.glIsTexture(targetTexture)) {
            ready = false;
            return;
        }

        // The current read/draw framebuffers and buffers are saved here and restored at the end,
        // so the caller's GL state is left as it was.
        int previousRead = GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
        GL11.glReadBuffer(org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0);
        GL11.glDrawBuffer(org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0);
        // A blit between incomplete framebuffers would fail, so the copy happens only when both
        // are complete. Otherwise `ready` ends up false.
        boolean complete = org.lwjgl.opengl.GL30.glCheckFramebufferStatus(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER)
                == org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE
                && org.lwjgl.opengl.GL30.glCheckFramebufferStatus(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER)
                == org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
        if (complete) {
            // Both targets have the same size at this point, so the copy is a 1:1 pixel copy and
            // GL_NEAREST does no filtering.
            org.lwjgl.opengl.GL30.glBlitFramebuffer(
                    0, 0, main.f_83915_, main.f_83916_,
                    0, 0, target.f_83915_, target.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        }
        ready = complete;
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, previousRead);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL11.glReadBuffer(previousReadBuffer);
        GL11.glDrawBuffer(previousDrawBuffer);
    }

    public static boolean bind(ShaderInstance shader, String sampler, @Nullable AbstractUniform screenSize) {
        // The texture id is checked again because the GL texture could be gone since the last
        // capture.
        if (!ready || target == null || !GL11.glIsTexture(target.m_83975_())) {
            return false;
        }
        shader.m_173350_(sampler, target.m_83975_());
        if (screenSize != null) {
            // Sets the uniform to the copy's size in pixels, for example 1920 and 1080.
            screenSize.m_7971_(target.f_83915_, target.f_83916_);
        }
        return true;
    }
}
