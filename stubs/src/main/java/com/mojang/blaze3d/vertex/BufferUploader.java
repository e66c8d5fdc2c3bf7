// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Draws a built buffer as the game does: an empty one is only released, else it is uploaded into
 * the immediate vertex buffer of its format and drawn from there (drawing itself does nothing).
 */
public class BufferUploader {
    public static void m_231208_() {
    }

    public static void reset() {
        m_231208_();
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (buffer.m_231198_().f_85734_() == 0) {
            buffer.m_231200_();
            return;
        }
        VertexBuffer vertexBuffer = buffer.m_231198_().f_85733_().getImmediateDrawVertexBuffer();
        vertexBuffer.m_85921_();
        vertexBuffer.m_231221_(buffer);
        vertexBuffer.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(),
                RenderSystem.getShader());
    }

    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
        m_231202_(buffer);
    }
}
