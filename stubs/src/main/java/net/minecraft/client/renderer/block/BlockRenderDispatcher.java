// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
