/*
 * Provider ignores the spawn speed and builds a still spark. Each tick m_5989_ runs the parent
 * update and then, while m_107276_ holds, picks a new sprite from the set and sets f_107230_ by
 * the share of life left.
 */
package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A big electric spark: short-lived and full bright, it jumps to a random sprite of its set every
 * tick so the arc flickers, and fades out as it ends.
 */
public class BigElectricParticle extends FullBrightSpriteParticle {
    private final SpriteSet sprites;

    BigElectricParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        // Kept so m_5989_ can pick a fresh sprite every tick; m_108335_ alone at construction
        // would fix one sprite.
        this.sprites = sprites;
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_107225_ = 6 + this.f_107223_.m_188503_(5);
        this.f_107663_ = 1.0F + this.f_107223_.m_188501_() * 0.5F;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            this.m_108335_(this.sprites);
            // Linear fade by the share of life left: with f_107225_ 8, count 4 gives 0.5.
            this.f_107230_ = 1.0F - (float) this.f_107224_ / this.f_107225_;
        }
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new BigElectricParticle(level, x, y, z, this.sprites);
        }
    }
}
