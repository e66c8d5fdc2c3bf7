// Stand-in for net.minecraft.client.renderer.entity.MobRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class MobRenderer<T0, T1> {
}
