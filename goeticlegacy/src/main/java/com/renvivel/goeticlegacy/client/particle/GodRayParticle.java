/*
 * Short light-pillar particle drawn as four vertical quads, the open sides of a square around the
 * spawn point, through ParticleGeometry's RAYS buffer. Its colour comes from the spawn speed
 * arguments. Over 15 ticks the tick method eases f_107230_ in and out, while rendering derives its
 * own half-width, height and base-vertex first channel from a sine-eased triangle of age.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GodRayParticle extends TextureSheetParticle {
    /**
     * Half of the 15-tick count, which is 7.5; the flash input peaks there.
     */
    private final float halfLife;

    public GodRayParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z);
        f_107225_ = 15;
        halfLife = (float) f_107225_ / 2;
        f_107226_ = 0.0f;
        f_107219_ = false;
        f_107215_ = 0.0D;
        f_107216_ = 0.0D;
        f_107217_ = 0.0D;
        f_107663_ = 3f;
        f_107230_ = 0.0f;
        // the speed arguments carry the ray colour
        f_107227_ = (float) xSpeed * 0.3f;
        f_107228_ = (float) ySpeed * 0.3f;
        f_107229_ = (float) zSpeed * 0.3f;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // f_107230_ rises with a smoothstep over the first 20% (age 0 to 3), holds at 1, then
        // falls from 70% (age 10.5) to 0 at 15. At agePercent 0.1, t is 0.5 and the value is 0.5.
        float agePercent = f_107224_ / (float) f_107225_;
        if (agePercent <= 0.2F) {
            float t = agePercent / 0.2F;
            f_107230_ = t * t * (3.0F - 2.0F * t);
        } else if (agePercent >= 0.7F) {
            float t = (agePercent - 0.7F) / 0.3F;
            f_107230_ = 1.0F - t * t * (3.0F - 2.0F * t);
        } else {
            f_107230_ = 1.0F;
        }
    }

    @Override
    protected int m_6355_(float v) {
        // Constant 240, whatever the partial tick.
        return 240;
    }

    @Override
    public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        ParticleGeometry.draw(bufferSource -> {
            Vec3 camPos = camera.m_90583_();
            PoseStack poseStack = new PoseStack();
            poseStack.m_85836_();

            // Vertices are placed relative to the camera, so the pose is moved by the particle
            // position minus the camera position.
            poseStack.m_85837_(f_107212_ - camPos.f_82479_, f_107213_ - camPos.f_82480_, f_107214_ - camPos.f_82481_);

            float smoothAge = f_107224_ + partialTicks;

            PoseStack.Pose pose = poseStack.m_85850_();
            // Draws nothing once the smoothed age reaches 15.
            if (smoothAge < f_107225_) {
                // The input rises linearly from 0 to 1 at halfLife and falls back to 0 at age 15.
                // At smoothAge 3.75 it is 1-3.75/7.5=0.5 before easing.
                float flashProgress = ParticleEasing.IN_OUT_SINE.calculate(1.0F - Math.abs(smoothAge - halfLife) / halfLife);
                // The middle argument switches from 0.75 to 0.9 once smoothAge passes halfLife, so
                // the half-width is computed differently on the rise and on the fall; 0.65 is the
                // last argument in both halves.
                float flashDistFromCenter = Mth.m_14179_(flashProgress, smoothAge < halfLife ? 0.75f : 0.9f, 0.65f);
                float flashHeight = 2.5f * flashProgress;
                // Bottom vertices take a first channel from flashProgress passed with 0.5 and 1,
                // and colour channels scaled to 0-255. Top vertices repeat the colour with that
                // first channel set to 0.
                int baseColor = FastColor.ARGB32.m_13660_(Math.round(Mth.m_14179_(flashProgress, 0.5F, 1F) * 255), Math.round(f_107227_ * 255), Math.round(f_107228_ * 255), Math.round(f_107229_ * 255));
                int topColor = FastColor.ARGB32.m_13660_(0, Math.round(f_107227_ * 255), Math.round(f_107228_ * 255), Math.round(f_107229_ * 255));
                VertexConsumer buffer = bufferSource.m_6299_(ParticleGeometry.RAYS);

                // Each group of four is one side: x=-d, then z=-d, x=+d and z=+d. The bottoms sit
                // at y 0 with baseColor and the tops at flashHeight with topColor, and there is no
                // top or bottom face.
                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0.0f, -flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0.0f, flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, flashDistFromCenter).m_193479_(topColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, -flashDistFromCenter).m_193479_(topColor).m_5752_();

                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0.0f, -flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0.0f, -flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, -flashDistFromCenter).m_193479_(topColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, -flashDistFromCenter).m_193479_(topColor).m_5752_();

                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0.0f, -flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0.0f, flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, flashDistFromCenter).m_193479_(topColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, -flashDistFromCenter).m_193479_(topColor).m_5752_();

                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0.0f, flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0.0f, flashDistFromCenter).m_193479_(baseColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, flashDistFromCenter).m_193479_(topColor).m_5752_();
                buffer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, flashDistFromCenter).m_193479_(topColor).m_5752_();
            }

            poseStack.m_85849_();
        });
    }

    @Override
    public boolean shouldCull() {
        // Returning false keeps Forge from culling the particle against the view frustum.
        return false;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel clientLevel, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            GodRayParticle particle = new GodRayParticle(clientLevel, x, y, z, xSpeed, ySpeed, zSpeed);
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
