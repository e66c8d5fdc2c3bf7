// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}
