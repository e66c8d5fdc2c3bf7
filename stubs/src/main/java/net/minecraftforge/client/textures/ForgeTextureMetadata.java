// Stand-in for net.minecraftforge.client.textures.ForgeTextureMetadata (host/library type; only what the mod uses).
package net.minecraftforge.client.textures;

public class ForgeTextureMetadata {
}
