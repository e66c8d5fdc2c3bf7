/*
 * Makes a summon sprite that the parent's physics moves: its spawn speed, a negative gravity and
 * 0.9 friction shape its path, and collision is off. Its life is 20 to 39 ticks and its size 0.15
 * to 0.25. After each parent update, while alive, it picks its frame by age and sets alpha.
 */
package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A summoning mote: full bright, carried by its spawn velocity with a steady lift, animating over
 * its life and fading over the last half.
 */
public class SummonParticle extends FullBrightSpriteParticle {
    private final SpriteSet sprites;

    SummonParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                   SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        // Negative gravity lifts it a little every tick.
        this.f_107226_ = -0.5F;
        // It keeps 90% of its speed each tick, so the spawn push dies away while the lift
        // continues.
        this.f_172258_ = 0.9F;
        this.f_107219_ = false;
        // nextInt(20) adds 0 to 19.
        this.f_107225_ = 20 + this.f_107223_.m_188503_(20);
        this.f_107663_ = 0.15F + this.f_107223_.m_188501_() * 0.1F;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            this.m_108339_(this.sprites);
            // Stays opaque through the first half, then falls linearly; at life 30 and age 20 it
            // is 2 × 10/30, about 0.67.
            this.f_107230_ = Math.min(1.0F, 2.0F * (1.0F - (float) this.f_107224_ / this.f_107225_));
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
            return new SummonParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
