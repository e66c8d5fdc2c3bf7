// Stand-in for net.minecraft.client.particle.TextureSheetParticle (host/library type; only what the mod uses).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A quad particle drawn with a sprite from the particle atlas. */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                                   double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    protected void m_108337_(TextureAtlasSprite sprite) {
        this.f_108321_ = sprite;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        m_108337_(sprite);
    }

    public void m_108335_(SpriteSet sprites) {
        m_108337_(sprites.m_213979_(f_107223_));
    }

    public void m_108339_(SpriteSet sprites) {
        if (!m_107276_()) {
            return;
        }
        m_108337_(sprites.m_5819_(f_107224_, f_107225_));
    }

    @Override
    protected float getU0() {
        return f_108321_.m_118409_();
    }

    @Override
    protected float getU1() {
        return f_108321_.m_118410_();
    }

    @Override
    protected float getV0() {
        return f_108321_.m_118411_();
    }

    @Override
    protected float getV1() {
        return f_108321_.m_118412_();
    }
}
