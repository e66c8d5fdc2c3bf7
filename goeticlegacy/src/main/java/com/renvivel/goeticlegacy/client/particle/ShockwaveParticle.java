package com.renvivel.goeticlegacy.client.particle;

import com.Polarice3.Goety.client.particles.GroundCircleParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * A {@link GroundCircleParticle} that expands outwards over its lifetime,
 * or shrinks from its origin size down to its base size when reversed.
 */
public class ShockwaveParticle extends GroundCircleParticle {

    private float originSize;
    private int speed;
    private boolean fade;
    private final boolean reverse;

    /**
     * Converts degrees to radians: 0.017453292 is pi/180, so degrees(90f) is about 1.5708.
     */
    private static float degrees(float f) {
        return 0.017453292F * f;
    }

    ShockwaveParticle(ClientLevel level, double x, double y, double z,
                      float red, float green, float blue, int life, boolean reverse) {
        super(level, x, y, z, 0d, 0d, 0d);
        this.f_107663_ = 10;
        // Defaults to twice the base size. Provider overwrites both this and f_107663_ with option
        // values.
        this.originSize = this.f_107663_ * 2.0F;
        this.f_107225_ = life;
        this.f_107226_ = 0.0F;
        this.f_107215_ = 0;
        this.f_107216_ = 0;
        this.f_107217_ = 0;
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
        this.reverse = reverse;
    }
    ShockwaveParticle(ClientLevel level, double x, double y, double z,
                      float red, float green, float blue, int life) {
        this(level, x, y, z, red, green, blue, life, false);
    }

    //The scale grows linearly with age (clamped), or, when reversed,
    //shrinks from originSize but never below the base size.
    public float m_5902_(float partialTicks) {
        // Reversed scale starts at originSize and is divided by elapsed ticks plus one, which also
        // avoids dividing by zero at age 0. With originSize 20 and f_107663_ 10, age 0 gives 20
        // and age 1 already hits the floor of 10.
        if (reverse) {
            return Math.max(originSize / (f_107224_ + partialTicks + 1), f_107663_);
        }
        // The factor reaches 0.75 at the end of life. With life 40, age 20 gives 0.375 times
        // f_107663_.
        return f_107663_ * Mth.m_14036_((f_107224_ + partialTicks) / this.f_107225_ * 0.75F, 0.0F, 2.0F);
    }

    //When fading, alpha drops from 1 to 0 over the particle's lifetime.
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
        if (this.fade) {
            // Example: with life 20, age 5 gives alpha 0.75.
            this.f_107230_ = 1.0F - Mth.m_14036_((f_107224_ + partialTicks) / this.f_107225_, 0.0F, 1.0F);
        }
        //The circle is rendered twice with different rotations.
        this.renderRotatedParticle(consumer, camera, partialTicks, (q) -> q.mul(new Quaternionf()).rotationX(-degrees(90f)));
        this.renderRotatedParticle(consumer, camera, partialTicks, (q) -> q.mul(new Quaternionf().rotationYXZ(-((float)Math.PI), degrees(90f), 0)));
    }

    public int m_6355_(float partialTicks) {
        return 15728880;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    //Advances the age by speed on top of the regular tick.
    public void m_5989_() {
        // Speed is added before the base tick, so a speed of 1 uses up the lifetime about twice as
        // fast. A speed of 0 keeps the normal pace.
        this.f_107224_ += this.speed;
        super.m_5989_();
    }

    public static class Provider implements ParticleProvider<ShockwaveParticleOption> {
        private final SpriteSet sprite;

        public Provider(SpriteSet spriteSet) {
            this.sprite = spriteSet;
        }

        //Options are read once when the particle is created.
        public Particle m_6966_(ShockwaveParticleOption option, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // This path always builds a particle that is not reversed.
            var particle = new ShockwaveParticle(level, x, y, z, option.getRed(), option.getGreen(), option.getBlue(), option.getLife());
            particle.speed = option.getSpeed();
            particle.fade = option.isFade();
            particle.originSize = option.getOriginSize();
            particle.f_107663_ = option.getSize();
            particle.m_108335_(this.sprite);
            particle.m_107271_(1f);
            return particle;
        }
    }
}
