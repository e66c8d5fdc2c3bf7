/*
 * Drifting dust particle. Each tick it calls m_108339_ with its sprite set, nudges its x and z
 * speed by a small random amount, subtracts a tiny constant from its y speed and moves. It lowers
 * f_107230_ until its tick count reaches f_107225_ or that value falls to zero or below. The
 * provider copies values from the option onto each new particle.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.DustCloudParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

public class DustCloudParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    DustCloudParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet spriteSet) {
        super(level, x, y, z);
        this.m_6569_(3.0F);
        this.m_107250_(0.25F, 0.25F);
        // A random r in [0,1) gives a denominator in [0.2,1.0), so f_107225_ runs from 8 when r is
        // near 1 up to about 40 when r is 0.
        this.f_107225_ = (int) (8.0D / (Math.random() * 0.8D + 0.2D));
        this.f_107226_ = 3.0E-6F;
        this.f_107215_ = xSpeed;
        // Adds up to 0.002 of random upward speed.
        this.f_107216_ = ySpeed + this.f_107223_.m_188501_() / 500.0F;
        this.f_107217_ = zSpeed;
        this.sprites = spriteSet;
        this.m_108339_(spriteSet);
    }

    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.m_108339_(this.sprites);

        if (this.f_107224_++ < this.f_107225_ && !(this.f_107230_ <= 0.0F)) {
            // Each axis drifts by at most 0.0002 per tick, with the sign chosen by a random
            // boolean.
            this.f_107215_ += (this.f_107223_.m_188501_() / 5000.0F * (this.f_107223_.m_188499_() ? 1 : -1));
            this.f_107217_ += (this.f_107223_.m_188501_() / 5000.0F * (this.f_107223_.m_188499_() ? 1 : -1));
            this.f_107216_ -= this.f_107226_;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

            // With f_107225_ at most about 40, the threshold f_107225_ - 60 is negative, so the
            // 0.015 fade applies on every tick while f_107230_ is above 0.01.
            if (this.f_107224_ >= this.f_107225_ - 60 && this.f_107230_ > 0.01F) {
                this.f_107230_ -= 0.015F;
            }

        } else {
            this.m_107274_();
        }
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<DustCloudParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet spriteSet) {
            this.sprites = spriteSet;
        }

        public Particle m_6966_(DustCloudParticleOption options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            DustCloudParticle particle = new DustCloudParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
            particle.m_107253_(options.m_252837_().x(), options.m_252837_().y(), options.m_252837_().z());
            particle.f_107663_ = options.m_175813_();
            particle.m_107271_(0.9F);
            return particle;
        }
    }
}
