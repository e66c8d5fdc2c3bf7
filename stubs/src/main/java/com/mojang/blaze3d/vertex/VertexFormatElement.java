// Stand-in for com.mojang.blaze3d.vertex.VertexFormatElement (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    public static class Type {
    }
    public static class Usage {
    }
}
