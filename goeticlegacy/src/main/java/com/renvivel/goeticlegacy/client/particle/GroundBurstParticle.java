package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.util.FastColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A burst drawn as geometry lying flat just above the ground where it was spawned: it does not
 * move, is never culled and is drawn with the rays render type until its life ends. The
 * subclasses draw its shape for the progress through its life.
 */
public abstract class GroundBurstParticle extends Particle {
    GroundBurstParticle(ClientLevel level, double x, double y, double z) {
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
            // Vertices are camera-relative; the shape sits 0.05 above the spawn point.
            poseStack.m_85837_(this.f_107212_ - cameraPosition.f_82479_,
                    this.f_107213_ + 0.05D - cameraPosition.f_82480_,
                    this.f_107214_ - cameraPosition.f_82481_);
            this.drawShape(buffers.m_6299_(ParticleGeometry.RAYS), poseStack.m_85850_().m_252922_(),
                    age / this.f_107225_);
        });
    }

    /** Emits the shape's quads for the given progress (0 at birth, 1 at the end of life). */
    protected abstract void drawShape(VertexConsumer out, Matrix4f pose, float progress);

    /** The particle's colour as ARGB with the given alpha in 0..1. */
    protected int color(float alpha) {
        return FastColor.ARGB32.m_13660_(Math.round(alpha * 255.0F),
                Math.round(this.f_107227_ * 255.0F), Math.round(this.f_107228_ * 255.0F),
                Math.round(this.f_107229_ * 255.0F));
    }

    @Override
    public boolean shouldCull() {
        return false;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }
}
