// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    public static class DrawState {
    }
    public static class RenderedBuffer {
    }
}
