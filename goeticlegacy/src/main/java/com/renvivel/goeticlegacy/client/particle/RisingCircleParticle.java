/*
 * The life is delay plus RISE_TICKS, and m_5902_ and m_5744_ read the same rise fraction: the
 * ticks past delay over 20. m_5989_ sets f_107216_ before the parent update, so motion starts only
 * once f_107224_ reaches delay. m_5744_ draws nothing before that point. After it, m_5902_ halves
 * f_107663_ along OUT_SINE while f_107230_ falls linearly to 0. Provider takes only the delay from
 * the option and ignores the spawn speed.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.Polarice3.Goety.client.particles.GroundCircleParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.RisingCircleParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;

/**
 * A flat circle that waits out the option's delay unseen, then rises a block and a half over 20
 * ticks while shrinking and fading; used for the soul heal.
 */
public class RisingCircleParticle extends GroundCircleParticle {
    private static final int RISE_TICKS = 20;
    private final int delay;

    RisingCircleParticle(ClientLevel level, double x, double y, double z, int delay) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        // A negative delay is treated as 0, so the life is never shorter than RISE_TICKS.
        this.delay = Math.max(0, delay);
        this.f_107225_ = this.delay + RISE_TICKS;
        this.f_107226_ = 0.0F;
        this.f_107215_ = this.f_107217_ = 0.0D;
        this.f_107216_ = 0.0D;
        // Base size; m_5902_ scales it on each frame and the field itself is not changed
        // afterwards.
        this.f_107663_ = 1.0F;
    }

    @Override
    public void m_5989_() {
        // Still while waiting; afterwards 0.075 per tick gives the block and a half.
        this.f_107216_ = this.f_107224_ >= this.delay ? 0.075D : 0.0D;
        super.m_5989_();
    }

    private float rise(float partialTicks) {
        // Clamped at 0 before the delay but not above; calculate clamps it for the size. With
        // delay 5, count 15 and partialTicks 0 this gives 0.5.
        return Math.max(0.0F, (this.f_107224_ + partialTicks - this.delay) / RISE_TICKS);
    }

    @Override
    public float m_5902_(float partialTicks) {
        // Shrinks toward half of f_107663_: at rise 0.5 OUT_SINE gives about 0.707, so the size is
        // about 0.646.
        return this.f_107663_ * (1.0F - 0.5F * ParticleEasing.OUT_SINE.calculate(rise(partialTicks)));
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
        if (this.f_107224_ < this.delay) {
            return;
        }
        // Linear fade over the rise: at rise 0.5 f_107230_ is 0.5, and it reaches 0 as the life
        // ends.
        this.f_107230_ = 1.0F - rise(partialTicks);
        this.renderRotatedParticle(consumer, camera, partialTicks, q -> q.rotationX(-(float) Math.PI / 2.0F));
    }

    @Override
    public int m_6355_(float partialTicks) {
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<RisingCircleParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(RisingCircleParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            RisingCircleParticle particle = new RisingCircleParticle(level, x, y, z, option.getDelay());
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
