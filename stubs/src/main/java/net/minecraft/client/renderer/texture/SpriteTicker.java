// Stand-in for net.minecraft.client.renderer.texture.SpriteTicker (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

public class SpriteTicker {
}
