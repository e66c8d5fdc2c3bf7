// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute (renderer mod API; only what the mod uses).
package net.caffeinemc.mods.sodium.api.vertex.attributes;

/** The vertex attributes the renderer knows, with their packed size in bytes. */
public enum CommonVertexAttribute {
    POSITION(12),
    COLOR(4),
    TEXTURE(8),
    OVERLAY(4),
    LIGHT(4),
    NORMAL(4);

    private final int byteLength;

    CommonVertexAttribute(int byteLength) {
        this.byteLength = byteLength;
    }

    public int getByteLength() {
        return byteLength;
    }
}
