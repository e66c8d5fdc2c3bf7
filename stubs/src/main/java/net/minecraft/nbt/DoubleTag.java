// Stand-in for net.minecraft.nbt.DoubleTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        // Counts only the 8 payload bytes; the game estimates 16 for a double tag.
        return 8;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
