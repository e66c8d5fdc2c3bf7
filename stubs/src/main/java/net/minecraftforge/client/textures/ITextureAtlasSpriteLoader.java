// Stand-in for net.minecraftforge.client.textures.ITextureAtlasSpriteLoader (host/library type; only what the mod uses).
package net.minecraftforge.client.textures;

public interface ITextureAtlasSpriteLoader {
}
