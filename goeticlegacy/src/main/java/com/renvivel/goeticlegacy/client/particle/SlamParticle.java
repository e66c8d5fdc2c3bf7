package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.SlamParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A ground slam ring: a flat band lying just above the ground that runs out from the centre to
 * the option's size over its life, thinning and fading as it goes. Drawn as geometry, no sprite.
 */
public class SlamParticle extends GroundBurstParticle {
    private static final int SEGMENTS = 48;
    private static final float SEGMENT_STEP = (float) Math.PI * 2.0F / SEGMENTS;
    private float size;

    SlamParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    protected void drawShape(VertexConsumer out, Matrix4f pose, float progress) {
        float outer = ParticleEasing.OUT_CUBIC.interpolate(progress, 0.2F, this.size);
        // The band is a quarter of the radius wide at first and narrows to a tenth.
        float inner = outer * Mth.m_14179_(progress, 0.75F, 0.9F);
        int color = this.color(1.0F - progress);
        for (int i = 0; i < SEGMENTS; i++) {
            float a = i * SEGMENT_STEP;
            float b = a + SEGMENT_STEP;
            out.m_252986_(pose, Mth.m_14089_(a) * inner, 0.0F, Mth.m_14031_(a) * inner).m_193479_(color).m_5752_();
            out.m_252986_(pose, Mth.m_14089_(a) * outer, 0.0F, Mth.m_14031_(a) * outer).m_193479_(color).m_5752_();
            out.m_252986_(pose, Mth.m_14089_(b) * outer, 0.0F, Mth.m_14031_(b) * outer).m_193479_(color).m_5752_();
            out.m_252986_(pose, Mth.m_14089_(b) * inner, 0.0F, Mth.m_14031_(b) * inner).m_193479_(color).m_5752_();
        }
    }

    public static class Provider implements ParticleProvider<SlamParticleOption> {
        @Override
        public Particle m_6966_(SlamParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            SlamParticle particle = new SlamParticle(level, x, y, z);
            particle.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
            particle.size = option.getSize();
            particle.f_107225_ = Math.max(1, option.getLife());
            return particle;
        }
    }
}
