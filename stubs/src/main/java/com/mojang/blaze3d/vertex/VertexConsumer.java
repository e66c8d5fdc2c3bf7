// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
