// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
