/*
 * Makes a tinted wind wisp that the parent's physics moves, with 0.92 friction, no gravity and
 * collision off. Each tick it also gets an extra upward step. The option's width sets both its
 * lifetime and its size, and its height is spread evenly over that lifetime as the upward step.
 * Each tick while alive it picks its animation frame by age and updates alpha.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * A gust of wind: an animated wisp carried by its spawn velocity. Width sets its size and how long
 * it lasts; height is how far it drifts upward over its life.
 */
public class WindBlowParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float lift;

    WindBlowParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                     WindBlowParticleOption option, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        // It keeps 92% of its speed each tick, so the spawn push slows while the lift stays
        // constant.
        this.f_172258_ = 0.92F;
        this.f_107219_ = false;
        // A width of 0 or less acts as 1.
        int width = Math.max(1, option.getWidth());
        // Width 1 lives 12 ticks and each step adds 4.
        this.f_107225_ = 8 + width * 4;
        // Width 1 gives 0.2 and width 3 gives 0.4.
        this.f_107663_ = 0.1F + 0.1F * width;
        // A height of 2 over the 12-tick life of width 1 gives a lift of about 0.167 a tick.
        this.lift = option.getHeight() / this.f_107225_;
        this.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            // This extra move is not reduced by friction, so over its life it rises by about the
            // option's height beyond what its speed carries it.
            this.m_6257_(0.0D, this.lift, 0.0D);
            this.m_108339_(this.sprites);
            // Fades over the second half of its life.
            this.f_107230_ = Math.min(1.0F, 2.0F * (1.0F - (float) this.f_107224_ / this.f_107225_));
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<WindBlowParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(WindBlowParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new WindBlowParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, option, this.sprites);
        }
    }
}
