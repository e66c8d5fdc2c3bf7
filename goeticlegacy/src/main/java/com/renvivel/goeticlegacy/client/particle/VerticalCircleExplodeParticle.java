/*
 * Draws a ring sprite that stays where it was spawned. The Provider sets its tint, size and
 * lifetime from its option after construction and picks one sprite for it. The size override eases
 * with OUT_CUBIC from 0 to the option's size using age plus partial ticks. Each tick the alpha is
 * one minus OUT_SINE of the fraction of life used.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.VerticalCircleExplodeParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;

/**
 * An upright ring bursting outward: it stands facing the viewer, eases out to the option's size
 * over its life and fades as it grows.
 */
public class VerticalCircleExplodeParticle extends FullBrightSpriteParticle {
    private float size;

    VerticalCircleExplodeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        // Speed and gravity are zeroed, so the parent's update never moves the ring.
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
    }

    @Override
    public float m_5902_(float partialTicks) {
        // The divisor is the lifetime the Provider sets, which its Math.max keeps at least 1.
        return ParticleEasing.OUT_CUBIC.interpolate((this.f_107224_ + partialTicks) / this.f_107225_, 0.0F, this.size);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.f_107230_ = 1.0F - ParticleEasing.OUT_SINE.calculate((float) this.f_107224_ / this.f_107225_);
    }

    public static class Provider implements ParticleProvider<VerticalCircleExplodeParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(VerticalCircleExplodeParticleOption option, ClientLevel level, double x, double y,
                                double z, double xSpeed, double ySpeed, double zSpeed) {
            VerticalCircleExplodeParticle particle = new VerticalCircleExplodeParticle(level, x, y, z);
            particle.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
            particle.size = option.getSize();
            // A life of 0 or less becomes 1 tick, keeping the size and alpha divisions finite.
            particle.f_107225_ = Math.max(1, option.getLife());
            // One sprite is chosen here, and nothing in the tick re-picks it.
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
