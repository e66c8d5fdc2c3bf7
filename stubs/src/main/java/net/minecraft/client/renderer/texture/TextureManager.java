// Stand-in for net.minecraft.client.renderer.texture.TextureManager (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
