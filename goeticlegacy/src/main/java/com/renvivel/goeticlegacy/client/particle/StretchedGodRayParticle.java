/*
 * Draws a short-lived coloured light column, a hollow four-sided box of vertical quads whose width
 * and height swell and then shrink over a 20-tick life. The three speed arguments are stored as
 * colour channels rather than motion, and all motion fields are zeroed, so the particle stays
 * where it spawned. m_5989_ ramps f_107230_ up and down each tick. m_5744_ sends its own vertices
 * through ParticleGeometry.draw, using a width and height derived from the interpolated age.
 * Provider builds each instance and hands it the sprite set.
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

public class StretchedGodRayParticle extends TextureSheetParticle {
    /**
     * Half of f_107225_, taken once in the constructor. It is the age at which the flash in
     * m_5744_ peaks.
     */
    private final float halfLife;

    public StretchedGodRayParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z);


        // halfLife on the next line is computed from this value, so this assignment must come
        // first: 20 gives a halfLife of 10.
        this.f_107225_ = 20;
        this.halfLife = this.f_107225_ / 2.0f;
        this.f_107226_ = 0;

        // The motion fields are zeroed because the speed arguments are repurposed as colour below,
        // so none of them reach these fields.
        this.f_107219_ = false;
        this.f_107215_ = 0;
        this.f_107216_ = 0;
        this.f_107217_ = 0;

        this.f_107663_ = 1;

        // Starts at 0 and is raised by m_5989_ from the first tick on.
        this.f_107230_ = 0.0F;

        // the speed arguments carry the ray colour
        this.f_107227_ = (float) xSpeed;
        this.f_107228_ = (float) ySpeed;
        this.f_107229_ = (float) zSpeed;

    }

    @Override
    public void m_5989_() {
        super.m_5989_();

        // With f_107225_ at 20 and f_107224_ at 5, lifePercent is 0.25.
        float lifePercent = (float) this.f_107224_ / this.f_107225_;

        // Worked fade: f_107224_ 2 gives lifePercent 0.1 and 0.3. Values from 0.2 to 0.7 hold 0.6.
        // 17 gives 0.85 and 0.6 * (1 - 0.5) = 0.3. 20 gives 0.
        float maxAlpha = 0.6F;

        // fade in over the first 20% of life, fade out over the last 30%
        if (lifePercent <= 0.2f) this.f_107230_ = (lifePercent / 0.2f) * maxAlpha;
        else if (lifePercent >= 0.7f) this.f_107230_ = maxAlpha * (1.0f - (lifePercent - 0.7f) / 0.3f);
        else this.f_107230_ = maxAlpha;
    }

    @Override
    protected int m_6355_(float pPartialTick) {
        // Returns the constant 240 whatever pPartialTicks is.
        return 240;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        // The buffer argument is never written to. All vertices go to the bufferSource handed to
        // the callback.
        ParticleGeometry.draw(bufferSource -> {

            Vec3 camPos = camera.m_90583_();

            PoseStack stack = new PoseStack();

            // Pushed here and popped at the end of the callback. The translation by particle
            // position minus camPos makes the vertex coordinates below relative to the particle.
            stack.m_85836_();
            stack.m_85837_(
                    this.f_107212_ - camPos.f_82479_,
                    this.f_107213_ - camPos.f_82480_,
                    this.f_107214_ - camPos.f_82481_);

            float smoothAge = this.f_107224_ + partialTicks;

            PoseStack.Pose pose = stack.m_85850_();

            // Draws nothing once the interpolated age reaches f_107225_. For example, f_107224_ 19
            // with partialTicks 0.5 still draws at 19.5.
            if (smoothAge < f_107225_) {
                // The input rises linearly from 0 at age 0 to 1 at halfLife (10), then back to 0
                // at age 20. Age 5 feeds 0.5 into IN_OUT_SINE.
                float flashProgress = ParticleEasing.IN_OUT_SINE.calculate(1 - (Math.abs(smoothAge - halfLife) / halfLife));
                // Uses a larger bound after the midpoint than before it, so the shrinking half of
                // the flash differs from the growing half.
                float flashWidthMax = smoothAge < halfLife ? 0.75f : 0.9f;
                float flashDistFromCenter = Mth.m_14179_(flashProgress, flashWidthMax * 0.5f, 0.325f);
                // At full progress the quads reach 5 units above the particle position.
                float flashHeight = 5.0f * flashProgress;
                // The first argument follows m_14179_ over 0.5 and 1.0, scaled to 0..255. The
                // other three are the colour fields scaled by 255, so f_107227_ 1.0 gives 255.
                int baseColor = FastColor.ARGB32.m_13660_(Math.round(Mth.m_14179_(flashProgress, 0.5f, 1.0f) * 255), Math.round(f_107227_ * 255), Math.round(f_107228_ * 255), Math.round(f_107229_ * 255));
                // Matches baseColor except for a first argument of 0. Top vertices use this colour
                // and bottom vertices use baseColor.
                int topColor = FastColor.ARGB32.m_13660_(0, Math.round(f_107227_ * 255), Math.round(f_107228_ * 255), Math.round(f_107229_ * 255));


                VertexConsumer consumer = bufferSource.m_6299_(ParticleGeometry.RAYS);

                // Four quads follow: the faces at x = -d, z = -d, x = +d and z = +d, where d is
                // flashDistFromCenter. Each face has its bottom pair at y 0 and its top pair at
                // flashHeight.
                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0, -flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0, flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, -flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();

                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0, -flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0, -flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, -flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, -flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();

                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0, -flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0, flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, -flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();

                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, 0, flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, 0, flashDistFromCenter)
                        .m_193479_(baseColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), flashDistFromCenter, flashHeight, flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();
                consumer.m_252986_(pose.m_252922_(), -flashDistFromCenter, flashHeight, flashDistFromCenter)
                        .m_193479_(topColor).m_5752_();
            }


            // Matches the push at the start of the callback.
            stack.m_85849_();

        });

    }

    @Override
    public boolean shouldCull() {
        // Returns false unconditionally.
        return false;
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Always reports ParticleRenderType.f_107433_.
        return ParticleRenderType.f_107433_;
    }

    /**
     * Creates StretchedGodRayParticle instances for a SimpleParticleType, keeping the sprite set
     * it was built with.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            StretchedGodRayParticle particle = new StretchedGodRayParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
            // m_108335_ receives the stored sprites before the particle is returned.
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
