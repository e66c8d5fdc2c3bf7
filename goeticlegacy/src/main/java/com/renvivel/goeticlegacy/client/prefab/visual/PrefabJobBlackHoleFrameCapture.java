/*
 * Copies the main framebuffer's colour into a private texture target so a shader can sample the
 * frame behind an effect. capture() creates the target on first use, or resizes it to match the
 * main target. It blits at most once per source framebuffer until the next frame start, then puts
 * back the GL read/draw bindings, buffers and viewport it changed. onFrameStart drops the cached
 * copy every frame and frees the target after more than 600 frame starts without a capture. reset
 * frees it at once. All state is static and shared, and capture and reset must run on the render
 * thread.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class PrefabJobBlackHoleFrameCapture {
  /**
   * Counted in render-tick START events. The target is freed on the 601st consecutive frame start
   * after the last capture() call.
   */
  private static final int RELEASE_AFTER_IDLE_FRAMES = 600;

  private static RenderTarget target;
  private static boolean captured;
  /**
   * Framebuffer id of the last copied source; -1 means no valid copy.
   */
  private static int capturedSource = -1;
  private static int idleFrames;

  private PrefabJobBlackHoleFrameCapture() {}

  @Nullable
  static RenderTarget capture() {
    RenderSystem.assertOnRenderThread();
    // Any call counts as use and postpones release, even one that returns null or a cached copy.
    idleFrames = 0;

    RenderTarget main = Minecraft.m_91087_().m_91385_();
    // A main target with zero width or height cannot be copied, so callers get null.
    if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return null;

    boolean resized = false;
    if (target == null) {
      target = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
      resized = true;
    } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
      target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
      resized = true;
    }
    // A new or resized texture holds no valid pixels, so the cached flag is cleared and a fresh
    // blit is forced.
    if (resized) {
      target.m_83936_(GL11.GL_LINEAR);
      captured = false;
    }
    // Repeat calls in the same frame reuse the copy while the main framebuffer id is unchanged.
    if (captured && capturedSource == main.f_83920_) return target;

    int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    // Must be read before any binding below changes, since it queries the draw framebuffer bound
    // now.
    int[] previousDrawBuffers = captureDrawBuffers(previousDraw, previousDrawBuffer);
    int[] previousViewport = new int[4];
    GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
    boolean complete = false;

    try {
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
      GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
      GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
      // If either framebuffer is incomplete the blit is skipped and null is returned, but the
      // finally block still restores state.
      complete = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE
          && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
      if (complete) {
        // Both rectangles are the same size because the target was matched to main above, so
        // NEAREST copies pixel for pixel.
        GlStateManager._glBlitFrameBuffer(
            0,
            0,
            main.f_83915_,
            main.f_83916_,
            0,
            0,
            target.f_83915_,
            target.f_83916_,
            GL11.GL_COLOR_BUFFER_BIT,
            GL11.GL_NEAREST);
      }
    } finally {
      // Done in finally so an exception during the blit still leaves the caller's GL bindings as
      // they were.
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
      GL11.glReadBuffer(previousReadBuffer);
      restoreDrawBuffers(previousDraw, previousDrawBuffer, previousDrawBuffers);
      RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
    }

    captured = complete;
    capturedSource = complete ? main.f_83920_ : -1;
    return complete ? target : null;
  }

  /**
   * The default framebuffer (id 0) keeps only the single GL_DRAW_BUFFER value. For any other
   * framebuffer, every slot up to GL_MAX_DRAW_BUFFERS is read so a multi-target setup can be
   * restored whole.
   */
  private static int[] captureDrawBuffers(int drawFramebuffer, int fallback) {
    if (drawFramebuffer == 0) return new int[] {fallback};
    int[] buffers = new int[GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];
    for (int i = 0; i < buffers.length; i++) {
      buffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
    }
    return buffers;
  }

  /**
   * Mirrors captureDrawBuffers: glDrawBuffer for the default framebuffer, glDrawBuffers with the
   * saved array otherwise.
   */
  private static void restoreDrawBuffers(int drawFramebuffer, int fallback, int[] buffers) {
    if (drawFramebuffer == 0) {
      GL11.glDrawBuffer(fallback);
    } else {
      GL20.glDrawBuffers(buffers);
    }
  }

  static void onFrameStart(TickEvent.RenderTickEvent event) {
    // Only the START phase invalidates, so a copy taken during the frame stays valid until the
    // next frame begins.
    if (event.phase != TickEvent.Phase.START) return;
    captured = false;
    capturedSource = -1;
    // The counter only grows while a target exists.
    if (target != null && ++idleFrames > RELEASE_AFTER_IDLE_FRAMES) {
      target.m_83930_();
      target = null;
      idleFrames = 0;
    }
  }

  /**
   * Frees the target immediately, unlike the idle release.
   */
  static void reset() {
    RenderSystem.assertOnRenderThread();
    if (target != null) target.m_83930_();
    target = null;
    captured = false;
    capturedSource = -1;
    idleFrames = 0;
  }
}
