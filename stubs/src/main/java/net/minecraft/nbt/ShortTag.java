// Stand-in for net.minecraft.nbt.ShortTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * No equals or hashCode here, unlike the library's ShortTag, so two tags of the same value are
 * unequal.
 */
public class ShortTag extends NumericTag {
    private final short value;

    ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 2;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
