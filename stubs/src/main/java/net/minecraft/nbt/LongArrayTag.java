// Stand-in for net.minecraft.nbt.LongArrayTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] m_128851_() {
        return data;
    }

    @Override
    public LongTag get(int index) {
        return new LongTag(data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.m_7046_();
        return new LongTag(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        long[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.m_7046_();
        data = next;
    }

    @Override
    public LongTag remove(int index) {
        long old = data[index];
        long[] next = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return new LongTag(old);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void clear() {
        data = new long[0];
    }

    @Override
    public byte m_7264_() {
        return TAG_LONG;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        // Counts the length prefix plus 8 bytes per element, so 2 longs give 20; the game
        // estimates 24 plus 8 per element, or 40 here.
        return 4 + data.length * 8;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(other.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        // Writes the elements without a suffix, giving "[L;1,2]", whereas the game's text form
        // marks each value with L, as "[L;1L,2L]".
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
