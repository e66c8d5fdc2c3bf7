// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Keeps what was uploaded (format, mode, vertex count, the vertices); binding and drawing do nothing. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private ByteBuffer vertices = ByteBuffer.allocate(0);
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        BufferBuilder.DrawState state = buffer.m_231198_();
        this.format = state.f_85733_();
        this.mode = state.f_85735_();
        this.vertexCount = state.f_85734_();
        this.vertices = ByteBuffer.allocate(buffer.m_231196_().capacity()).order(ByteOrder.nativeOrder())
                .put(0, buffer.m_231196_(), 0, buffer.m_231196_().capacity()).asReadOnlyBuffer();
        buffer.m_231200_();
    }

    /** Host: the vertices uploaded last, laid out by the format (read only). */
    public ByteBuffer vertices() {
        return vertices.duplicate().order(ByteOrder.nativeOrder());
    }

    /** Host: how many vertices were uploaded last. */
    public int vertexCount() {
        return vertexCount;
    }

    public void upload(BufferBuilder.RenderedBuffer buffer) {
        m_231221_(buffer);
    }

    public void m_85921_() {
    }

    public void bind() {
        m_85921_();
    }

    public static void m_85931_() {
    }

    public static void unbind() {
        m_85931_();
    }

    public void m_166882_() {
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        m_253207_(modelView, projection, shader);
    }

    @Override
    public void close() {
        closed = true;
        vertexCount = 0;
        vertices = ByteBuffer.allocate(0);
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
