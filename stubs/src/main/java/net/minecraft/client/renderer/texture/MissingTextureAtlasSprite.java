// Stand-in for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
}
