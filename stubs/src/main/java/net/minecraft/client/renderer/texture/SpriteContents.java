// Stand-in for net.minecraft.client.renderer.texture.SpriteContents (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.textures.ForgeTextureMetadata;

/** The image of a sprite (and its mip levels) with its name and frame size. */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    public NativeImage[] f_243731_;
    private final AnimationMetadataSection metadata;
    private final ForgeTextureMetadata forgeMeta;

    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage image,
                          AnimationMetadataSection metadata, ForgeTextureMetadata forgeMeta) {
        this.name = name;
        this.width = frameSize.f_244129_();
        this.height = frameSize.f_244503_();
        this.originalImage = image;
        this.f_243731_ = new NativeImage[] {image};
        this.metadata = metadata;
        this.forgeMeta = forgeMeta;
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return width;
    }

    public int m_245330_() {
        return height;
    }

    public void m_246850_(int x, int y) {
        for (int level = 0; level < f_243731_.length; level++) {
            f_243731_[level].m_85040_(level, x >> level, y >> level, false);
        }
    }

    public SpriteTicker m_246786_() {
        // Always null here, so animated sprites never advance, while vanilla returns a ticker when
        // the sprite has animation frames.
        return null;
    }

    @Override
    public void close() {
        for (NativeImage image : f_243731_) {
            image.close();
        }
    }
}
