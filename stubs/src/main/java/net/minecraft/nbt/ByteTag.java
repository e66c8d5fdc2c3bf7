// Stand-in for net.minecraft.nbt.ByteTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Lacks equals and hashCode, so equal bytes compare unequal, unlike the game's tags.
 */
public class ByteTag extends NumericTag {
    private final byte value;

    ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 1;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
