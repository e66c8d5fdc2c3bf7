// Stand-in for net.minecraft.nbt.ByteArrayTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] m_128227_() {
        return data;
    }

    @Override
    public ByteTag get(int index) {
        return new ByteTag(data[index]);
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.m_7063_();
        return new ByteTag(old);
    }

    @Override
    public void add(int index, ByteTag tag) {
        byte[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.m_7063_();
        data = next;
    }

    @Override
    public ByteTag remove(int index) {
        byte old = data[index];
        byte[] next = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return new ByteTag(old);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void clear() {
        data = new byte[0];
    }

    @Override
    public byte m_7264_() {
        return TAG_BYTE;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        // Counts 4 bytes plus one per element, where the game counts 24 plus one; 10 bytes give 14
        // here, 34 there.
        return 4 + data.length * 1;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(other.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        // Prints bytes without the game's B suffix: [B;1,2] here, [B;1B,2B] there.
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
