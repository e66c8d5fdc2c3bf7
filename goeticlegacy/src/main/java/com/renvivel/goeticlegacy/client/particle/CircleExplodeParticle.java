/*
 * Provider sets the colour, size and speed from the CircleExplodeParticleOption after
 * construction, so size and speed are 0 until then. m_5989_ adds speed to f_107224_ before the
 * parent update. m_5902_ and m_5744_ both work from (f_107224_ + partialTicks) / 30. The size
 * eases through OUT_CUBIC from 0 to size, and f_107230_ is one minus OUT_SINE of the same
 * progress.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.Polarice3.Goety.client.particles.GroundCircleParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.CircleExplodeParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;

/**
 * A flat ring bursting outward over 30 ticks: it eases out to the option's size while fading, and
 * its speed is added to the age each tick, as for SphereExplodeParticle, so a faster ring ends
 * sooner.
 */
public class CircleExplodeParticle extends GroundCircleParticle {
    private float size;
    private int speed;

    CircleExplodeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.f_107225_ = 30;
        this.f_107226_ = 0.0F;
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
    }

    @Override
    public void m_5989_() {
        // Added before super.m_5989_() so the parent update works on the advanced count; a larger
        // speed pushes f_107224_ toward f_107225_ (30) in fewer ticks.
        this.f_107224_ += this.speed;
        super.m_5989_();
    }

    @Override
    public float m_5902_(float partialTicks) {
        // OUT_CUBIC clamps progress, and at half life the ring already has 0.875 of its size, e.g.
        // 3.5 for size 4.
        return ParticleEasing.OUT_CUBIC.interpolate((this.f_107224_ + partialTicks) / this.f_107225_, 0.0F, this.size);
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
        // Set while rendering so the fade follows partialTicks; OUT_SINE at progress 0.5 gives
        // about 0.707, leaving f_107230_ near 0.293.
        this.f_107230_ = 1.0F - ParticleEasing.OUT_SINE.calculate((this.f_107224_ + partialTicks) / this.f_107225_);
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

    public static class Provider implements ParticleProvider<CircleExplodeParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(CircleExplodeParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            CircleExplodeParticle particle = new CircleExplodeParticle(level, x, y, z);
            particle.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
            particle.size = option.getSize();
            particle.speed = option.getSpeed();
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
