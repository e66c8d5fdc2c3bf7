// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

/** Drawing does nothing here: a submitted buffer is only released. */
public class BufferUploader {
    public static void m_231208_() {
    }

    public static void reset() {
        m_231208_();
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }

    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
        m_231202_(buffer);
    }
}
