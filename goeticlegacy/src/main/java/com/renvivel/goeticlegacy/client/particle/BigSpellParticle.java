/*
 * The constructor adds 0.04 to the given vertical speed and sets f_172258_ to 0.96. Each tick
 * m_5989_ runs the parent update and then, while m_107276_ holds, advances the sprite by age with
 * m_108339_ and recomputes f_107230_. MobProvider is the only provider here. It passes zero
 * velocity to the constructor and turns the three speed arguments into the colour instead.
 */
package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A large spell swirl that rises slowly, plays its sprite animation over its life and fades at
 * the end.
 */
public class BigSpellParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    BigSpellParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                     SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        // The 0.04 is added on top of the speed passed in; through MobProvider that speed is 0, so
        // the rise starts at exactly 0.04.
        this.f_107216_ = ySpeed + 0.04D;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.96F;
        this.f_107219_ = false;
        this.f_107225_ = 16 + this.f_107223_.m_188503_(12);
        this.f_107663_ = 0.5F + this.f_107223_.m_188501_() * 0.3F;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            this.m_108339_(this.sprites);
            // Holds at 1 for the first two thirds, then falls linearly to 0: with f_107225_ 18,
            // count 12 gives 1 and count 15 gives 0.5.
            this.f_107230_ = Math.min(1.0F, 3.0F * (1.0F - (float) this.f_107224_ / this.f_107225_));
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /**
     * Mob-spell style: the spawn velocity is the colour (red, green, blue) and the swirl itself
     * only rises.
     */
    public static class MobProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public MobProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            BigSpellParticle particle = new BigSpellParticle(level, x, y, z, 0.0D, 0.0D, 0.0D, this.sprites);
            // The speed arguments are read as colour channels in 0..1, so a spawn speed of (1,
            // 0.2, 0.2) gives a reddish swirl.
            particle.m_107253_((float) xSpeed, (float) ySpeed, (float) zSpeed);
            return particle;
        }
    }
}
