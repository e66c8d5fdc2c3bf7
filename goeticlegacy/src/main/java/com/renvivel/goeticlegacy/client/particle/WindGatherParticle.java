/*
 * Steers a tinted wisp onto a point above its owner and replaces the parent's physics with its own
 * tick. Each tick it saves the previous position, ages and removes itself on time, then looks the
 * owner up by id so the target follows the owner's movement. While the owner is alive the speed is
 * reset to the remaining offset over the ticks left, and the wisp steps by it. Otherwise the last
 * speed is kept and the wisp fades. Its size scales with the option's width.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.WindGatherParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Wind gathering toward its owner: each tick the wisp covers an equal share of the remaining way
 * to a point height blocks above the owner's feet, so it arrives as its life ends. Without its
 * owner it drifts on and fades. Width sets its size.
 */
public class WindGatherParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    /**
     * Only the id is stored, and the entity is looked up again each tick.
     */
    private final int ownerId;
    private final float height;

    WindGatherParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                       WindGatherParticleOption option, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.ownerId = option.getOwnerId();
        this.height = option.getHeight();
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        // A life of 0 or less becomes 1 tick, so remaining is never zero.
        this.f_107225_ = Math.max(1, option.getLife());
        // A width of 0 or less acts as 1, giving 0.05; width 4 gives 0.2.
        this.f_107663_ = 0.05F * Math.max(1, option.getWidth());
        this.m_107253_(option.getRed(), option.getGreen(), option.getBlue());
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        // The previous position is saved before the removal check so drawing can blend between
        // ticks.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // The post-increment compares the old age, so ages 0 to life-1 move and the next call
        // removes it.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // The result is null when the level has no entity with that id.
        Entity owner = this.f_107208_.m_6815_(this.ownerId);
        if (owner != null && owner.m_6084_()) {
            Vec3 goal = owner.m_20182_().m_82520_(0.0D, this.height, 0.0D);
            // Age is already incremented here. With a life of 10, the first tick has remaining 10
            // and covers a tenth of the gap; at age 10 remaining is 1, so it lands on the goal.
            int remaining = this.f_107225_ - this.f_107224_ + 1;
            this.f_107215_ = (goal.f_82479_ - this.f_107212_) / remaining;
            this.f_107216_ = (goal.f_82480_ - this.f_107213_) / remaining;
            this.f_107217_ = (goal.f_82481_ - this.f_107214_) / remaining;
        } else {
            // From full alpha it is invisible after 10 ticks without an owner, but it is removed
            // only when its life runs out.
            this.f_107230_ = Math.max(0.0F, this.f_107230_ - 0.1F);
        }
        // The position is set directly rather than moved, so nothing collides.
        this.m_107264_(this.f_107212_ + this.f_107215_, this.f_107213_ + this.f_107216_,
                this.f_107214_ + this.f_107217_);
        this.m_108339_(this.sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<WindGatherParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(WindGatherParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new WindGatherParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, option, this.sprites);
        }
    }
}
