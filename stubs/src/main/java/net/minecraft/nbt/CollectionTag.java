// Stand-in for net.minecraft.nbt.CollectionTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte m_7264_();

    public byte getElementType() {
        return m_7264_();
    }
}
