// Stand-in for Forge's net.minecraftforge.client.textures.ITextureAtlasSpriteLoader (host type; makes sprite contents and sprites for an atlas).
package net.minecraftforge.client.textures;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public interface ITextureAtlasSpriteLoader {
    SpriteContents loadContents(ResourceLocation name, Resource resource, FrameSize frameSize, NativeImage image,
                                AnimationMetadataSection animationMeta, ForgeTextureMetadata forgeMeta);

    TextureAtlasSprite makeSprite(ResourceLocation atlasName, SpriteContents contents, int atlasWidth, int atlasHeight,
                                  int spriteX, int spriteY, int mipmapLevel);
}
