// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
