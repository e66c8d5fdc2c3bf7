// Stand-in for com.mojang.blaze3d.platform.GlStateManager (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Textures and framebuffers are the GL context's own objects (made, bound, deleted and blitted in
 * the context current on the render thread), and the program in use and the viewport are the
 * context's; every other call does nothing.
 */
public class GlStateManager {
    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public static int glGenFramebuffers() {
        return GL30.glGenFramebuffers();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        GL30.glDeleteFramebuffers(framebuffer);
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
        GL30.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glUseProgram(int id) {
        GL20.glUseProgram(id);
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void _pixelStore(int parameter, int value) {
    }

    public enum SourceFactor {
        ONE(1), ONE_MINUS_SRC_ALPHA(771), SRC_ALPHA(770), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE(1), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
