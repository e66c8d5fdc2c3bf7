// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription (renderer mod API; only what the mod uses).
package net.caffeinemc.mods.sodium.api.vertex.format;

import net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute;

/** The layout of a packed vertex: which attributes it has, where, and its stride. */
public interface VertexFormatDescription {
    boolean containsElement(CommonVertexAttribute attribute);

    int getElementOffset(CommonVertexAttribute attribute);

    boolean isSimpleFormat();

    int stride();
}
