// Stand-in for net.minecraft.client.renderer.entity.layers.ItemInHandLayer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
