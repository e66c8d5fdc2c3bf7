// Stand-in for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** The purple-and-black checker texture used where a texture is missing. */
public final class MissingTextureAtlasSprite {
    private static DynamicTexture texture;

    public static synchronized DynamicTexture m_118080_() {
        if (texture == null) {
            NativeImage image = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.m_84988_(x, y, (y < 8) ^ (x < 8) ? 0xFFF800F8 : 0xFF000000);
                }
            }
            texture = new DynamicTexture(image);
        }
        return texture;
    }
}
