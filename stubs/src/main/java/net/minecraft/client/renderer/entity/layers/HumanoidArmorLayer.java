// Stand-in for net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T0, T1, T2> {
}
