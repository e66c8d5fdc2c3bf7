// Stand-in for net.minecraft.nbt.NbtIo (host/library type; only what the mod uses).
// Binary format (the game's): root = type byte + name + payload; strings = modified UTF-8 with a
// short length; lists = element type byte + int count + payloads; compounds = (type, name, payload)* + 0;
// arrays = int length + values. Compressed variants wrap this in GZIP.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private static final int MAX_DEPTH = 512;

    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    public static CompoundTag m_128939_(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return m_128934_(in, new NbtAccounter(Long.MAX_VALUE));
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            m_128947_(tag, out);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        m_128941_(tag, out);
        out.flush();
        out.close();
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        return m_128934_(in, new NbtAccounter(Long.MAX_VALUE));
    }

    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag");
        readString(in, accounter);
        return (CompoundTag) readPayload(in, type, 0, accounter);
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    static void writeString(DataOutput out, String value) throws IOException {
        out.writeUTF(value);
    }

    private static String readString(DataInput in, NbtAccounter accounter) throws IOException {
        String value = in.readUTF();
        accounter.accountBytes(2L + value.length());
        return value;
    }

    private static int readLength(DataInput in, NbtAccounter accounter, int elementSize) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative length");
        accounter.accountBytes(4L + (long) length * elementSize);
        return length;
    }

    private static Tag readPayload(DataInput in, byte type, int depth, NbtAccounter accounter) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: accounter.accountBytes(1); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(2); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: accounter.accountBytes(4); return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(8); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(4); return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(8); return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(readString(in, accounter));
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[readLength(in, accounter, 1)];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[readLength(in, accounter, 4)];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[readLength(in, accounter, 8)];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int count = readLength(in, accounter, 0);
                List<Tag> list = new ArrayList<>(Math.min(count, 1024));
                for (int i = 0; i < count; i++) list.add(readPayload(in, elementType, depth + 1, accounter));
                return new ListTag(list, count == 0 ? Tag.TAG_END : elementType);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new LinkedHashMap<>();
                byte entryType;
                while ((entryType = in.readByte()) != Tag.TAG_END) {
                    String key = readString(in, accounter);
                    map.put(key, readPayload(in, entryType, depth + 1, accounter));
                }
                return new CompoundTag(map);
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
