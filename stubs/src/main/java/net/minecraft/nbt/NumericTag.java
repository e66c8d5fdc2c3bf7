// Stand-in for net.minecraft.nbt.NumericTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_();

    /**
     * Like the getters below it, this truncates toward zero, so -1.5 in a double tag gives -1; the
     * game floors double and float tags, giving -2.
     */
    public long m_7046_() {
        return m_8103_().longValue();
    }

    public int m_7047_() {
        return m_8103_().intValue();
    }

    public short m_7053_() {
        return m_8103_().shortValue();
    }

    public float m_7057_() {
        return m_8103_().floatValue();
    }

    public double m_7061_() {
        return m_8103_().doubleValue();
    }

    public byte m_7063_() {
        return m_8103_().byteValue();
    }

    public long getAsLong() {
        return m_7046_();
    }

    public int getAsInt() {
        return m_7047_();
    }

    public short getAsShort() {
        return m_7053_();
    }

    public float getAsFloat() {
        return m_7057_();
    }

    public double getAsDouble() {
        return m_7061_();
    }

    public byte getAsByte() {
        return m_7063_();
    }

    public Number getAsNumber() {
        return m_8103_();
    }

    @Override
    public String m_7916_() {
        return String.valueOf(m_8103_());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() {
        return m_8103_().hashCode();
    }
}
