/*
 * Turns a client particle into a climbing spiral mote that ignores the parent's physics. The
 * constructor rolls a radius, a signed turn rate and a start angle. Each tick advances the angle
 * and a tick counter, drift, then places the mote on a circle around an axis. That axis slides
 * from the spawn x and z by the x and z spawn speeds times drift, while the height gains 0.05 plus
 * the y spawn speed. SpiralProvider gives every particle it makes the same SpriteSet.
 */
package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A mote rolling upward around a vertical axis through its spawn point: it circles at a fixed
 * radius while climbing, and its spawn velocity carries the whole spiral.
 */
public class RisingRollingParticle extends FullBrightSpriteParticle {
    private final SpriteSet sprites;
    /**
     * The spawn x and z are kept fixed, and each tick's position is rebuilt from them rather than
     * stepped from the current x and z.
     */
    private final double centreX;
    private final double centreZ;
    private final float radius;
    private final float turn;
    /**
     * Radians, growing by turn each tick without wrapping, since cos and sin accept any angle.
     */
    private float angle;
    /**
     * Ticks since spawn, held as a double so that speed times drift is the axis offset; an x speed
     * of 0.02 moves the axis 0.2 after 10 ticks.
     */
    private double drift;

    RisingRollingParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                          double zSpeed, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.centreX = x;
        this.centreZ = z;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        // A roll in [0, 1) times 0.3 gives a radius from 0.3 up to just under 0.6.
        this.radius = 0.3F + this.f_107223_.m_188501_() * 0.3F;
        // A turn of 0.25 to 0.4 radians a tick, either way round.
        this.turn = (0.25F + this.f_107223_.m_188501_() * 0.15F) * (this.f_107223_.m_188499_() ? 1.0F : -1.0F);
        // Starts anywhere on the circle, from 0 up to 2π.
        this.angle = this.f_107223_.m_188501_() * (float) Math.PI * 2.0F;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        // nextInt(10) adds 0 to 9, so the life is 30 to 39 ticks.
        this.f_107225_ = 30 + this.f_107223_.m_188503_(10);
        this.f_107663_ = 0.1F + this.f_107223_.m_188501_() * 0.05F;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        // The previous position is saved before the removal check so that drawing can blend
        // between ticks.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // The post-increment compares the old age, so with a life of 30 ticks, ages 0 to 29 move
        // and the 31st call removes it.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.angle += this.turn;
        this.drift += 1.0D;
        // With angle 0, radius 0.4, drift 1 and no x speed, x is the centre plus 0.4. Height uses
        // the current y, so with no y speed it climbs 1.5 blocks over 30 ticks.
        this.m_107264_(this.centreX + this.f_107215_ * this.drift + Mth.m_14089_(this.angle) * this.radius,
                this.f_107213_ + 0.05D + this.f_107216_,
                this.centreZ + this.f_107217_ * this.drift + Mth.m_14031_(this.angle) * this.radius);
        // Stays opaque for the first two thirds and then falls linearly; at life 30 and age 25
        // this gives 3 × 5/30 = 0.5.
        this.f_107230_ = Math.min(1.0F, 3.0F * (1.0F - (float) this.f_107224_ / this.f_107225_));
        this.m_108339_(this.sprites);
    }

    public static class SpiralProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SpiralProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new RisingRollingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
