// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite placed on an atlas: its contents and its UV rectangle on the atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    final int x;
    final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth,
                                 int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.m_246492_()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.m_245330_()) / atlasHeight;
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    public ResourceLocation m_247685_() {
        return atlasLocation;
    }

    public float m_118409_() {
        return u0;
    }

    public float m_118410_() {
        return u1;
    }

    public float m_118411_() {
        return v0;
    }

    public float m_118412_() {
        return v1;
    }

    public float m_118367_(double u) {
        return u0 + (u1 - u0) * (float) u / 16.0F;
    }

    public float m_118393_(double v) {
        return v0 + (v1 - v0) * (float) v / 16.0F;
    }

    /** How far UVs are pulled in from the sprite's edge: a quarter texel of the smaller axis. */
    public float m_118417_() {
        float uTexel = contents.m_246492_() / (u1 - u0);
        float vTexel = contents.m_245330_() / (v1 - v0);
        return 4.0F / Math.max(vTexel, uTexel);
    }
}
