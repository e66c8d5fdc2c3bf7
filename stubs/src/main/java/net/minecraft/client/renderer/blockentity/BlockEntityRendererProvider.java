// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (host/library type; only what the mod uses).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
    public static class Context {
    }
}
