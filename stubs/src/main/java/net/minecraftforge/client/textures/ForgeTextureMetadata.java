// Stand-in for Forge's net.minecraftforge.client.textures.ForgeTextureMetadata (host type; the "forge" section of a texture's metadata).
package net.minecraftforge.client.textures;

public final class ForgeTextureMetadata {
    public static final ForgeTextureMetadata EMPTY = new ForgeTextureMetadata(null);

    private final ITextureAtlasSpriteLoader loader;

    public ForgeTextureMetadata(ITextureAtlasSpriteLoader loader) {
        this.loader = loader;
    }

}
