// Stand-in for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

/**
 * The purple-and-black checker texture used where a texture is missing, and the missing sprite
 * that an atlas holds under the name minecraft:missingno.
 */
public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("minecraft", "missingno");
    private static DynamicTexture texture;
    private static TextureAtlasSprite blockSprite;

    private static NativeImage checker() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.m_84988_(x, y, (y < 8) ^ (x < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }

    public static synchronized DynamicTexture m_118080_() {
        if (texture == null) {
            texture = new DynamicTexture(checker());
        }
        return texture;
    }

    public static ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }

    /** The missing sprite's contents: the 16x16 checker. */
    public static SpriteContents create() {
        return new SpriteContents(MISSING_TEXTURE_LOCATION, new FrameSize(16, 16), checker(), null, null);
    }

    /**
     * Host: the missing sprite on the block atlas, which the models whose art is missing use (the
     * missing model's particle sprite). No other art is in the jar, so it is the atlas's only sprite,
     * at 0,0 of a 16x16 atlas.
     */
    public static synchronized TextureAtlasSprite blockSprite() {
        if (blockSprite == null) {
            blockSprite = new TextureAtlasSprite(TextureAtlas.f_118259_, create(), 16, 16, 0, 0);
        }
        return blockSprite;
    }
}
