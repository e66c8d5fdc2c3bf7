// Stand-in for com.mojang.blaze3d.vertex.VertexSorting (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

/** Names the order in which translucent quads would be sorted; nothing is sorted here. */
public final class VertexSorting {
    public static final VertexSorting f_276450_ = new VertexSorting("orthographic_z");
    public static final VertexSorting f_276633_ = new VertexSorting("distance_to_origin");

    private final String name;

    private VertexSorting(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
