// Stand-in for net.minecraft.nbt.Tag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte m_7060_();

    default byte getId() {
        return m_7060_();
    }

    Tag m_6426_();

    default Tag copy() {
        return m_6426_();
    }

    default String m_7916_() {
        return toString();
    }

    default String getAsString() {
        return m_7916_();
    }

    /** Size of this tag's payload in the stand-in binary format (see NbtIo). */
    int m_263179_();

    default int sizeInBytes() {
        return m_263179_();
    }

    /** Writes the payload (no type byte) in the stand-in binary format. */
    void write(DataOutput out) throws IOException;
}
