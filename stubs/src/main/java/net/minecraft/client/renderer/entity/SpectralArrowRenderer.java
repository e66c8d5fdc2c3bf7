// Stand-in for net.minecraft.client.renderer.entity.SpectralArrowRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class SpectralArrowRenderer {
}
