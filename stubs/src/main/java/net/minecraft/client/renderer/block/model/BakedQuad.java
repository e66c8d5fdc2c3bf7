// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
