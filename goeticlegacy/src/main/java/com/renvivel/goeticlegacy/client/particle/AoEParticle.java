/*
 * Provider creates the particle and then fills its start size, growth, max radius and duration
 * from the AoEParticleOption, so the constructor alone leaves growth and maxRadius at 0. Each tick
 * m_5989_ runs the parent update, adds growth to f_107663_, clamps it, and sets f_107230_ from the
 * ticks left. m_5902_ returns f_107663_ unchanged, m_5744_ lays the sprite flat, and m_6355_
 * returns the constant 15728880 on every frame.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.Polarice3.Goety.client.particles.GroundCircleParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.AoEParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;

/**
 * An area indicator lying flat on the ground: it starts at the option's radius and grows by its
 * growth each tick, up to its max radius when that is above 0. It fades over its last 10 ticks.
 */
public class AoEParticle extends GroundCircleParticle {
    private float growth;
    private float maxRadius;

    AoEParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.f_107226_ = 0.0F;
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        float grown = this.f_107663_ + this.growth;
        // A maxRadius of 0 or less means no cap; with radius 2, growth 0.5 and cap 3 the values
        // run 2.5, 3, 3.
        this.f_107663_ = this.maxRadius > 0.0F ? Math.min(grown, this.maxRadius) : grown;
        int left = this.f_107225_ - this.f_107224_;
        // Ticks left over 10, capped at 1: with 4 ticks left this is 0.4, and it stays 1 until the
        // last 10 ticks.
        this.f_107230_ = Math.min(1.0F, left / 10.0F);
    }

    @Override
    public float m_5902_(float partialTicks) {
        return this.f_107663_;
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
        // Laid flat, facing up.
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

    public static class Provider implements ParticleProvider<AoEParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(AoEParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            AoEParticle particle = new AoEParticle(level, x, y, z);
            particle.f_107663_ = option.getRadius();
            particle.growth = option.getGrowth();
            particle.maxRadius = option.getMaxRadius();
            // Floored at 1 so a zero or negative duration from the option still gives a positive
            // f_107225_.
            particle.f_107225_ = Math.max(1, option.getDuration());
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
