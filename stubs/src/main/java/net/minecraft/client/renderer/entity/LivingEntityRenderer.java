// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T0, T1> {
}
