// Stand-in for com.mojang.blaze3d.vertex.VertexMultiConsumer (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
}
