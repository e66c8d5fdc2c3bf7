// Stand-in for net.minecraft.client.renderer.entity.HumanoidMobRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer<T0, T1> {
}
