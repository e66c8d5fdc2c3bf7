/*
 * Makes a short burst sprite whose drawn size comes from the size override, not from the stored
 * size field. That override eases with OUT_CUBIC from 0.2 to 1.5 over the fixed 15-tick life. Each
 * tick runs the parent's update first, then, while still alive, picks the frame for its age and
 * sets alpha to the remaining fraction of life.
 */
package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A soul burst: one full-bright sprite that swells from a fifth of a block to a block and a half
 * over 15 ticks while its animation plays and it fades.
 */
public class SoulExplodeParticle extends FullBrightSpriteParticle {
    private static final int LIFE = 15;
    private final SpriteSet sprites;

    SoulExplodeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                        SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        // The parent keeps 80% of the speed each tick, so a spawn push of 0.1 is 0.08 after one
        // tick.
        this.f_172258_ = 0.8F;
        this.f_107219_ = false;
        this.f_107225_ = LIFE;
        this.f_107663_ = 0.2F;
        this.m_108339_(sprites);
    }

    @Override
    public float m_5902_(float partialTicks) {
        // Adding partialTicks makes the size grow smoothly between ticks; it starts at 0.2 at age
        // 0 and reaches 1.5 when age equals the life.
        return ParticleEasing.OUT_CUBIC.interpolate((this.f_107224_ + partialTicks) / this.f_107225_, 0.2F, 1.5F);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The parent may have removed it this tick when its age ran out, so the frame and alpha
        // change only while it is alive.
        if (this.m_107276_()) {
            this.m_108339_(this.sprites);
            // At age 5 the alpha is 1 - 5/15, about 0.67.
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
            return new SoulExplodeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
