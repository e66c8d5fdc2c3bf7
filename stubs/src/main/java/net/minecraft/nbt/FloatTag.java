// Stand-in for net.minecraft.nbt.FloatTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        // Counts only the 4 payload bytes; the game estimates 12 for a float tag.
        return 4;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
