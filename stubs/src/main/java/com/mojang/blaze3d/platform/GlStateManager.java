// Stand-in for com.mojang.blaze3d.platform.GlStateManager (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

/** No GL context here: generators hand out fresh ids, every other call does nothing. */
public class GlStateManager {
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);
    private static final AtomicInteger NEXT_FRAMEBUFFER = new AtomicInteger(1);

    public static int _genTexture() {
        return NEXT_TEXTURE.getAndIncrement();
    }

    public static void _bindTexture(int texture) {
    }

    public static void _deleteTexture(int texture) {
    }

    public static int glGenFramebuffers() {
        return NEXT_FRAMEBUFFER.getAndIncrement();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glUseProgram(int id) {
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
