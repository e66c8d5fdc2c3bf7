// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class VertexFormat {
    private final ImmutableMap<String, VertexFormatElement> elementMapping;
    private final ImmutableList<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;
    private VertexBuffer immediateDrawVertexBuffer;

    public VertexFormat(ImmutableMap<String, VertexFormatElement> elementMapping) {
        this.elementMapping = elementMapping;
        this.elements = elementMapping.values().asList();
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).getByteSize();
        }
        this.vertexSize = offset;
    }

    public ImmutableList<VertexFormatElement> getElements() {
        return elements;
    }

    /** The attribute names of its elements, in order. */
    public ImmutableList<String> m_166911_() {
        return elementMapping.keySet().asList();
    }

    public int m_86020_() {
        return vertexSize;
    }

    public int getOffset(int elementIndex) {
        return offsets[elementIndex];
    }

    /** The vertex buffer that buffers of this format are uploaded into to be drawn at once (made on first use). */
    public VertexBuffer getImmediateDrawVertexBuffer() {
        if (immediateDrawVertexBuffer == null) {
            immediateDrawVertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        return immediateDrawVertexBuffer;
    }

    @Override
    public String toString() {
        return "format: " + elementMapping.keySet();
    }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3),
        TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
