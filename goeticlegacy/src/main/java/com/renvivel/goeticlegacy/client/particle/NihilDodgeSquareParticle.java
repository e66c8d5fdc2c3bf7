package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A small full-bright square thrown off by a nihil dodge or a nihil rod: it drifts with the
 * velocity it was spawned with, slows down, shrinks and fades out.
 */
public class NihilDodgeSquareParticle extends FullBrightSpriteParticle {
    private final float startSize;

    NihilDodgeSquareParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                             double zSpeed, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.9F;
        this.f_107219_ = false;
        // Lives 12 to 19 ticks.
        this.f_107225_ = 12 + this.f_107223_.m_188503_(8);
        this.f_107663_ = 0.06F + this.f_107223_.m_188501_() * 0.06F;
        this.startSize = this.f_107663_;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        float life = (float) this.f_107224_ / this.f_107225_;
        // Shrinks to a third and fades to nothing over the life.
        this.f_107663_ = this.startSize * (1.0F - life * 0.66F);
        this.f_107230_ = 1.0F - life;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new NihilDodgeSquareParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
