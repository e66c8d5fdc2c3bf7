package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.SmashParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A smash burst: flat spikes shooting out along the ground from the impact point, each a tapered
 * quad, reaching the option's width and fading over its lifespan. Drawn as geometry, no sprite.
 */
public class SmashParticle extends GroundBurstParticle {
    private static final int SPIKES = 10;
    private float width;
    /** Per-spike turn and length factor, rolled once so the burst keeps its shape. */
    private final float[] angles = new float[SPIKES];
    private final float[] lengths = new float[SPIKES];

    SmashParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        for (int i = 0; i < SPIKES; i++) {
            this.angles[i] = (i + this.f_107223_.m_188501_() * 0.6F) * (float) Math.PI * 2.0F / SPIKES;
            this.lengths[i] = 0.6F + this.f_107223_.m_188501_() * 0.4F;
        }
    }

    @Override
    protected void drawShape(VertexConsumer out, Matrix4f pose, float progress) {
        float reach = ParticleEasing.OUT_QUART.interpolate(progress, 0.0F, this.width);
        float alpha = 1.0F - ParticleEasing.OUT_CUBIC.calculate(progress);
        int color = this.color(alpha);
        int tip = color & 0x00FFFFFF;
        for (int i = 0; i < SPIKES; i++) {
            float length = reach * this.lengths[i];
            // Each spike's base is a tenth of its length wide; its tip is transparent.
            float side = length * 0.1F;
            float cos = Mth.m_14089_(this.angles[i]);
            float sin = Mth.m_14031_(this.angles[i]);
            out.m_252986_(pose, -sin * side, 0.0F, cos * side).m_193479_(color).m_5752_();
            out.m_252986_(pose, cos * length, 0.0F, sin * length).m_193479_(tip).m_5752_();
            out.m_252986_(pose, cos * length, 0.0F, sin * length).m_193479_(tip).m_5752_();
            out.m_252986_(pose, sin * side, 0.0F, -cos * side).m_193479_(color).m_5752_();
        }
    }

    public static class Provider implements ParticleProvider<SmashParticleOption> {
        @Override
        public Particle m_6966_(SmashParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            SmashParticle particle = new SmashParticle(level, x, y, z);
            particle.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
            particle.width = option.getWidth();
            particle.f_107225_ = Math.max(1, option.getLifespan());
            return particle;
        }
    }
}
