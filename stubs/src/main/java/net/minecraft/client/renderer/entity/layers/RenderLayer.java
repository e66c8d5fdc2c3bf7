// Stand-in for net.minecraft.client.renderer.entity.layers.RenderLayer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T0, T1> {
}
