// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * A baked face: its vertex data (8 ints per vertex: x, y, z as float bits, colour, u, v as float
 * bits, light, normal), tint index, facing, sprite and shading flags.
 */
public class BakedQuad {
    protected final int[] f_111292_;
    protected final int f_111293_;
    protected final Direction f_111294_;
    protected final TextureAtlasSprite f_111295_;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade,
                     boolean hasAmbientOcclusion) {
        this.f_111292_ = vertices;
        this.f_111293_ = tintIndex;
        this.f_111294_ = direction;
        this.f_111295_ = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this(vertices, tintIndex, direction, sprite, shade, true);
    }

    public int[] m_111303_() {
        return f_111292_;
    }

    public boolean m_111304_() {
        return f_111293_ != -1;
    }

    public int m_111305_() {
        return f_111293_;
    }

    public Direction m_111306_() {
        return f_111294_;
    }

    public TextureAtlasSprite m_173410_() {
        return f_111295_;
    }

    public boolean m_111307_() {
        return shade;
    }

    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}
