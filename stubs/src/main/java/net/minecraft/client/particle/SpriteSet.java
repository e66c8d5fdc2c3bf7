// Stand-in for net.minecraft.client.particle.SpriteSet (host/library type; only what the mod uses).
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** The sprites of one particle type (an animation by age, or a pool to pick from). */
public interface SpriteSet {
    TextureAtlasSprite m_5819_(int age, int lifetime);

    TextureAtlasSprite m_213979_(RandomSource random);
}
