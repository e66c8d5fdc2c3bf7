// Stand-in for net.minecraft.client.particle.SpriteSet (host/library type; only what the mod uses).
package net.minecraft.client.particle;

public class SpriteSet {
}
