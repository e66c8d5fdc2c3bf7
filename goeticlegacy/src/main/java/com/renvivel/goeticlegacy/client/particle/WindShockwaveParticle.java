/*
 * Extends GroundCircleParticle into a spinning ring, with its speed and gravity zeroed. The
 * Provider then sets the tint, width, growth, start yaw, height, owner id and lifetime from the
 * option. Each tick runs the parent's update, grows the size by increase, moves onto the owner
 * when one is set and alive, and lowers alpha linearly with age. Rendering turns the quad by the
 * start yaw plus a steady spin, lays it flat with a quarter-turn pitch and hands it to the
 * parent's renderRotatedParticle.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.Polarice3.Goety.client.particles.GroundCircleParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.WindShockwaveParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;

/**
 * A spinning ring of wind: a flat ring width wide that grows by increase each tick and turns from
 * its start yaw, fading over its life. With an owner (id other than -1) it rides height blocks
 * above the owner's feet.
 */
public class WindShockwaveParticle extends GroundCircleParticle {
    /** About 18 degrees a tick. */
    private static final float SPIN = 0.314F;
    /**
     * Size added each tick; the size override also uses it between ticks.
     */
    private float increase;
    private float startYRot;
    private float height;
    /**
     * -1 means no owner, and the ring stays where it spawned.
     */
    private int ownerId = -1;

    WindShockwaveParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.f_107226_ = 0.0F;
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Growth is linear: a width of 1 with increase 0.5 reaches 3 after 4 ticks.
        this.f_107663_ += this.increase;
        // When the owner is gone or dead the ring keeps its last position.
        if (this.ownerId != -1) {
            Entity owner = this.f_107208_.m_6815_(this.ownerId);
            if (owner != null && owner.m_6084_()) {
                // Overwrites whatever position the parent's update gave, so the ring keeps
                // following the owner, height blocks above the owner's feet.
                this.m_107264_(owner.m_20185_(), owner.m_20186_() + this.height, owner.m_20189_());
            }
        }
        // At life 20 and age 10 the alpha is 0.5; the Provider keeps life at least 1.
        this.f_107230_ = 1.0F - (float) this.f_107224_ / this.f_107225_;
    }

    @Override
    public float m_5902_(float partialTicks) {
        // Adds the partial share of the next tick's growth so the size grows smoothly instead of
        // in per-tick jumps.
        return this.f_107663_ + this.increase * partialTicks;
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
        // The start yaw is converted from degrees to radians, then 0.314 rad is added per tick. A
        // start of 90 at age 10 gives about 1.571 + 3.14 = 4.71 rad.
        float yaw = this.startYRot * ((float) Math.PI / 180.0F) + (this.f_107224_ + partialTicks) * SPIN;
        // A pitch of -π/2 tips the quad from upright to lying flat.
        this.renderRotatedParticle(consumer, camera, partialTicks,
                q -> q.rotationYXZ(yaw, -(float) Math.PI / 2.0F, 0.0F));
    }

    @Override
    public int m_6355_(float partialTicks) {
        // A constant light value means the ring's lighting does not depend on the light where it
        // is.
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<WindShockwaveParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(WindShockwaveParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            WindShockwaveParticle particle = new WindShockwaveParticle(level, x, y, z);
            particle.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
            particle.f_107663_ = option.getWidth();
            particle.increase = option.getIncrease();
            particle.startYRot = option.getStartYRot();
            particle.height = option.getHeight();
            particle.ownerId = option.getOwnerId();
            // A life of 0 or less becomes 1 tick, so the alpha division has a nonzero divisor.
            particle.f_107225_ = Math.max(1, option.getLife());
            // One sprite is chosen once, and the tick never changes it.
            particle.m_108335_(this.sprites);
            return particle;
        }
    }
}
