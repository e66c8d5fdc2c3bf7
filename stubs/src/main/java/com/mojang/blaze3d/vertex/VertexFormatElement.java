// Stand-in for com.mojang.blaze3d.vertex.VertexFormatElement (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final int index;
    private final Type type;
    private final Usage usage;
    private final int count;

    /**
     * No checks here, while the game's constructor throws unless the usage supports the index.
     */
    public VertexFormatElement(int index, Type type, Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public Usage getUsage() {
        return usage;
    }

    public int getCount() {
        return count;
    }

    public int getByteSize() {
        return type.getSize() * count;
    }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, PADDING, GENERIC
    }
}
