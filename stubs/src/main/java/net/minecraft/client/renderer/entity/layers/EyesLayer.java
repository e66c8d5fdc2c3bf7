// Stand-in for net.minecraft.client.renderer.entity.layers.EyesLayer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity.layers;

public class EyesLayer {
}
