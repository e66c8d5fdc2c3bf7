package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A big full-bright flame playing its sprite animation over its life and shrinking toward the
 * end. The ground provider always burns upward; the reversible one keeps the spawn velocity, so a
 * downward velocity makes the flame fall.
 */
public class FireParticle extends FullBrightSpriteParticle {
    private final SpriteSet sprites;
    private final float startSize;

    FireParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                 SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.96F;
        this.f_107219_ = false;
        this.f_107225_ = 20 + this.f_107223_.m_188503_(10);
        this.f_107663_ = 0.6F + this.f_107223_.m_188501_() * 0.3F;
        this.startSize = this.f_107663_;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            this.m_108339_(this.sprites);
            float progress = (float) this.f_107224_ / this.f_107225_;
            this.f_107663_ = this.startSize * (1.0F - progress * progress * 0.5F);
        }
    }

    /** Ground flames: the spawn velocity is dropped and the flame creeps upward. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new FireParticle(level, x, y, z, 0.0D, 0.02D, 0.0D, this.sprites);
        }
    }

    /** Free flames: the flame moves along the velocity it was spawned with, either way. */
    public static class ReversibleProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public ReversibleProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new FireParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
