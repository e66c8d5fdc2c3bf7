// Stand-in for net.minecraft.client.renderer.entity.RenderLayerParent (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T0, T1> {
}
