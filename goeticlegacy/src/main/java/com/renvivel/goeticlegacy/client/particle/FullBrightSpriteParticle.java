package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * A sprite particle drawn at full brightness on the translucent sheet; the subclasses set its
 * motion, size, life and sprite.
 */
public abstract class FullBrightSpriteParticle extends TextureSheetParticle {
    protected FullBrightSpriteParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    protected int m_6355_(float partialTick) {
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
