// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
