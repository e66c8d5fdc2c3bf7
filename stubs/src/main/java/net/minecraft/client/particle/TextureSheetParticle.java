// Stand-in for net.minecraft.client.particle.TextureSheetParticle (host/library type; only what the mod uses).
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
