/*
 * Finds the sprite and tint that a block's baked model shows on a given face. Quads stored under
 * that face are tried first, then unsided quads whose direction matches the face. If neither
 * yields a match, the model's particle sprite is used in white. Tinted quads take their colour
 * from the game's block colours, and the channel accessors scale that colour by a brightness.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Rendered material. */
record AxisRiftSurfaceMaterial(TextureAtlasSprite sprite, int tint) {
    static AxisRiftSurfaceMaterial resolve(final Minecraft minecraft, final BlockState block,
            final BlockPos pos, final Direction face) {
        final BakedModel model = minecraft.m_91289_().m_110910_(block);
        final ModelData modelData = model.getModelData(minecraft.f_91073_, pos, block, ModelData.EMPTY);
        // Each query builds a new random source from this same position seed, so both quad lists
        // come from the same variant choice.
        final long seed = block.m_60726_(pos);
        for (final var quad : model.getQuads(block, face,
                RandomSource.m_216335_(seed), modelData, null)) {
            if (quad.m_111306_() == face) return fromQuad(minecraft, block, pos, quad);
        }
        // Quads with a null side are not culled by any neighbour, but only those facing the
        // requested direction are accepted.
        for (final var quad : model.getQuads(block, null,
                RandomSource.m_216335_(seed), modelData, null)) {
            if (quad.m_111306_() == face) return fromQuad(minecraft, block, pos, quad);
        }
        return new AxisRiftSurfaceMaterial(model.getParticleIcon(modelData), 0xFFFFFF);
    }

    private static AxisRiftSurfaceMaterial fromQuad(final Minecraft minecraft,
            final BlockState block, final BlockPos pos, final BakedQuad quad) {
        // Only tinted quads query block colours. A result of -1, or an untinted quad, falls back
        // to white.
        final int tint = quad.m_111304_() ? minecraft.m_91298_().m_92577_(block,
                minecraft.f_91073_, pos, quad.m_111305_()) : -1;
        return new AxisRiftSurfaceMaterial(quad.m_173410_(), tint == -1 ? 0xFFFFFF : tint);
    }

    /**
     * Extracts a channel from the packed RGB value. For example, a tint of 0x80FF00 at brightness
     * 0.5 gives red ≈ 0.251, green 0.5 and blue 0.
     */
    float red(final float brightness) {
        return (tint >> 16 & 255) / 255.0f * brightness;
    }

    float green(final float brightness) {
        return (tint >> 8 & 255) / 255.0f * brightness;
    }

    float blue(final float brightness) {
        return (tint & 255) / 255.0f * brightness;
    }
}
