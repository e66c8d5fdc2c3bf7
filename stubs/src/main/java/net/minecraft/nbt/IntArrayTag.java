// Stand-in for net.minecraft.nbt.IntArrayTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] m_128648_() {
        return data;
    }

    @Override
    public IntTag get(int index) {
        return new IntTag(data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.m_7047_();
        return new IntTag(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.m_7047_();
        data = next;
    }

    @Override
    public IntTag remove(int index) {
        int old = data[index];
        int[] next = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return new IntTag(old);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public byte m_7264_() {
        return TAG_INT;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        // Counts the length prefix plus 4 bytes per element, so 3 ints give 16; the game estimates
        // 24 plus 4 per element, or 36 for the same array.
        return 4 + data.length * 4;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(other.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
