package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.SlamParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A ground slam ring: a flat band lying just above the ground that runs out from the centre to
 * the option's size over its life, thinning and fading as it goes. Drawn as geometry, no sprite.
 */
public class SlamParticle extends Particle {
    private static final int SEGMENTS = 48;
    private static final float SEGMENT_STEP = (float) Math.PI * 2.0F / SEGMENTS;
    private float size;

    SlamParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
        float age = this.f_107224_ + partialTicks;
        if (age >= this.f_107225_) {
            return;
        }
        ParticleGeometry.draw(buffers -> {
            Vec3 cameraPosition = camera.m_90583_();
            PoseStack poseStack = new PoseStack();
            // Vertices are camera-relative; the band sits 0.05 above the spawn point.
            poseStack.m_85837_(this.f_107212_ - cameraPosition.f_82479_,
                    this.f_107213_ + 0.05D - cameraPosition.f_82480_,
                    this.f_107214_ - cameraPosition.f_82481_);
            float progress = age / this.f_107225_;
            float outer = ParticleEasing.OUT_CUBIC.interpolate(progress, 0.2F, this.size);
            // The band is a quarter of the radius wide at first and narrows to a tenth.
            float inner = outer * Mth.m_14179_(progress, 0.75F, 0.9F);
            int color = FastColor.ARGB32.m_13660_(Math.round((1.0F - progress) * 255.0F),
                    Math.round(this.f_107227_ * 255.0F), Math.round(this.f_107228_ * 255.0F),
                    Math.round(this.f_107229_ * 255.0F));
            VertexConsumer out = buffers.m_6299_(ParticleGeometry.RAYS);
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            for (int i = 0; i < SEGMENTS; i++) {
                float a = i * SEGMENT_STEP;
                float b = a + SEGMENT_STEP;
                out.m_252986_(pose, Mth.m_14089_(a) * inner, 0.0F, Mth.m_14031_(a) * inner).m_193479_(color).m_5752_();
                out.m_252986_(pose, Mth.m_14089_(a) * outer, 0.0F, Mth.m_14031_(a) * outer).m_193479_(color).m_5752_();
                out.m_252986_(pose, Mth.m_14089_(b) * outer, 0.0F, Mth.m_14031_(b) * outer).m_193479_(color).m_5752_();
                out.m_252986_(pose, Mth.m_14089_(b) * inner, 0.0F, Mth.m_14031_(b) * inner).m_193479_(color).m_5752_();
            }
        });
    }

    @Override
    public boolean shouldCull() {
        return false;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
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
