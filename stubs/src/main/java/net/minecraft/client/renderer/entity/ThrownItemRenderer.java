// Stand-in for net.minecraft.client.renderer.entity.ThrownItemRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
