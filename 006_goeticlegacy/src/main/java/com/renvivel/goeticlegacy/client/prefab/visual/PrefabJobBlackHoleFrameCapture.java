/*
 * Keeps a copy of the main render target's colour buffer in an offscreen texture target, and blits
 * it at most once per frame however often it is requested. Three static fields carry the state:
 * the target, a flag saying this frame's copy is done, and a count of frames without a request.
 * `capture` builds or resizes the target, then blits. `onFrameStart` must run at the start of each
 * render tick to clear the flag, and it frees the target after a long idle spell.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class PrefabJobBlackHoleFrameCapture {

    // Frames without a capture request before the offscreen target is released
    // (about ten seconds at sixty frames per second).
    private static final int RELEASE_AFTER_IDLE_FRAMES = 600;

    /**
     * Null until the first capture, and again after an idle release.
     */
    private static RenderTarget target;
    /**
     * True only after a successful blit in the current frame. Clearing it at frame start or on
     * resize forces the next call to copy again.
     */
    private static boolean captured;
    private static int idleFrames;

    private PrefabJobBlackHoleFrameCapture() {
    }

    @Nullable
    static RenderTarget capture() {
        // Any call counts as a request, even one that returns null, so the target stays alive.
        idleFrames = 0;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return null;
        }
        boolean resized = false;
        if (target == null) {
            target = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            resized = true;
        } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
            target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            resized = true;
        }
        if (resized) {
            target.m_83936_(GL11.GL_LINEAR);
            // A new or resized target holds stale contents, so this frame must blit even if it
            // already captured.
            captured = false;
        }
        if (captured) {
            return target;
        }

        // The blit rebinds both framebuffers, so both are saved and restored to leave the caller's
        // bindings unchanged.
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
        boolean complete = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE
                && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
        if (complete) {
            GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, target.f_83915_, target.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        // On an incomplete framebuffer nothing is copied and null is returned. The flag stays
        // false, so a later call in the same frame retries.
        captured = complete;
        return complete ? target : null;
    }

    static void onFrameStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        captured = false;
        // The count rises once per frame while a target exists. With no capture since, the 601st
        // frame start frees it.
        if (target != null && ++idleFrames > RELEASE_AFTER_IDLE_FRAMES) {
            target.m_83930_();
            target = null;
            idleFrames = 0;
        }
    }
}
