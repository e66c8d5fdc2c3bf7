// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
