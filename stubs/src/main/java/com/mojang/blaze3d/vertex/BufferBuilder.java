// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** Writes vertices into a real byte buffer laid out by the vertex format; nothing is sent to a GPU. */
public class BufferBuilder implements VertexConsumer {
    private ByteBuffer f_85648_;
    private boolean building;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private VertexSorting sorting;
    private int vertices;
    private int cursor;
    private boolean defaultColorSet;
    private int defaultR, defaultG, defaultB, defaultA;

    public BufferBuilder(int capacity) {
        this.f_85648_ = ByteBuffer.allocate(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    /**
     * Only stored and never read here, while the game's builder uses this sorting to order quads
     * when the buffer is ended.
     */
    public void m_277127_(VertexSorting sorting) {
        this.sorting = sorting;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
        this.cursor = 0;
        ensureCapacity(format.m_86020_());
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        m_166779_(mode, format);
    }

    public RenderedBuffer m_231168_() {
        if (vertices == 0) {
            m_85730_();
            return null;
        }
        return m_231175_();
    }

    /**
     * Copies the vertices into a new buffer with no index data, while the game's result points
     * into the builder's own memory until it is released.
     */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        int size = vertices * format.m_86020_();
        ByteBuffer data = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        data.put(0, f_85648_, 0, size);
        RenderedBuffer result = new RenderedBuffer(data, new DrawState(format, vertices, mode, false));
        building = false;
        vertices = 0;
        cursor = 0;
        return result;
    }

    public RenderedBuffer end() {
        return m_231175_();
    }

    public void m_85729_() {
        building = false;
        vertices = 0;
        cursor = 0;
    }

    public void m_85730_() {
        m_85729_();
    }

    public void discard() {
        m_85730_();
    }

    public boolean m_85732_() {
        return building;
    }

    public boolean building() {
        return m_85732_();
    }

    private void ensureCapacity(int extra) {
        int needed = vertices * format.m_86020_() + extra;
        if (needed > f_85648_.capacity()) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(needed, f_85648_.capacity() * 2)).order(ByteOrder.nativeOrder());
            grown.put(0, f_85648_, 0, f_85648_.capacity());
            f_85648_ = grown;
        }
    }

    /**
     * Finds an element by usage wherever it sits, so attributes may be written in any order, while
     * the game's builder writes only at the current element in format order.
     */
    private int find(VertexFormatElement.Usage usage, int index) {
        if (!building) {
            return -1;
        }
        List<VertexFormatElement> elements = format.getElements();
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement e = elements.get(i);
            if (e.getUsage() == usage && (usage != VertexFormatElement.Usage.UV || e.getIndex() == index)) {
                return i;
            }
        }
        return -1;
    }

    private int base(int element) {
        return vertices * format.m_86020_() + format.getOffset(element);
    }

    public void m_5751_() {
        List<VertexFormatElement> elements = format.getElements();
        do {
            cursor = (cursor + 1) % elements.size();
        } while (elements.get(cursor).getUsage() == VertexFormatElement.Usage.PADDING && cursor != 0);
    }

    public void m_5832_(int offset, float value) {
        f_85648_.putFloat(base(cursor) + offset, value);
    }

    private void after(int element) {
        cursor = element;
        m_5751_();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        int e = find(VertexFormatElement.Usage.POSITION, 0);
        if (e >= 0) {
            int at = base(e);
            f_85648_.putFloat(at, (float) x).putFloat(at + 4, (float) y).putFloat(at + 8, (float) z);
            after(e);
        }
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        // Writes even when a default color is set (endVertex then overwrites it), while the game's
        // builder throws IllegalStateException in that case.
        int e = find(VertexFormatElement.Usage.COLOR, 0);
        if (e >= 0) {
            int at = base(e);
            f_85648_.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
            after(e);
        }
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        int e = find(VertexFormatElement.Usage.UV, 0);
        if (e >= 0) {
            int at = base(e);
            f_85648_.putFloat(at, u).putFloat(at + 4, v);
            after(e);
        }
        return this;
    }

    private VertexConsumer shorts(int index, int u, int v) {
        int e = find(VertexFormatElement.Usage.UV, index);
        if (e >= 0) {
            int at = base(e);
            f_85648_.putShort(at, (short) u).putShort(at + 2, (short) v);
            after(e);
        }
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return shorts(1, u, v);
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return shorts(2, u, v);
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        int e = find(VertexFormatElement.Usage.NORMAL, 0);
        if (e >= 0) {
            int at = base(e);
            f_85648_.put(at, (byte) (x * 127.0F)).put(at + 1, (byte) (y * 127.0F)).put(at + 2, (byte) (z * 127.0F));
            after(e);
        }
        return this;
    }

    @Override
    public void m_5752_() {
        // Counts the vertex without checking that every element was written, while the game's
        // builder throws when the vertex is not filled.
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        if (defaultColorSet) {
            int e = find(VertexFormatElement.Usage.COLOR, 0);
            if (e >= 0) {
                int at = base(e);
                f_85648_.put(at, (byte) defaultR).put(at + 1, (byte) defaultG).put(at + 2, (byte) defaultB)
                        .put(at + 3, (byte) defaultA);
            }
        }
        vertices++;
        cursor = 0;
        ensureCapacity(format.m_86020_());
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        defaultR = red;
        defaultG = green;
        defaultB = blue;
        defaultA = alpha;
        defaultColorSet = true;
    }

    @Override
    public void m_141991_() {
        defaultColorSet = false;
    }

    public record DrawState(VertexFormat f_85733_, int f_85734_, VertexFormat.Mode f_85735_, boolean f_166799_) {
    }

    public static class RenderedBuffer {
        private final ByteBuffer vertexBuffer;
        private final DrawState drawState;
        private boolean released;

        RenderedBuffer(ByteBuffer vertexBuffer, DrawState drawState) {
            this.vertexBuffer = vertexBuffer;
            this.drawState = drawState;
        }

        public ByteBuffer m_231196_() {
            return vertexBuffer;
        }

        public DrawState m_231198_() {
            return drawState;
        }

        public void m_231200_() {
            released = true;
        }
    }
}
