/*
 * Provider builds one mote per spawn from an AbsorbTrailParticleOption, which supplies the target,
 * the duration and a packed RGB colour, and the spawn speed arguments are ignored. Each tick
 * m_5989_ does not integrate a velocity. It recomputes the position straight from the fixed start
 * and target by the eased progress, so the path ends on the target however many ticks pass.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.phys.Vec3;

/**
 * A mote drawn into a target point: it leaves its spawn point slowly and speeds up, arriving
 * exactly at the target when its duration runs out, shrinking as it goes.
 */
public class AbsorbTrailParticle extends FullBrightSpriteParticle {
    private final Vec3 start;
    private final Vec3 target;
    /**
     * Size picked at construction; the shrink in m_5989_ scales from this value rather than
     * compounding on f_107663_.
     */
    private final float startSize;

    AbsorbTrailParticle(ClientLevel level, double x, double y, double z, AbsorbTrailParticleOption option,
                        SpriteSet sprites) {
        super(level, x, y, z);
        this.start = new Vec3(x, y, z);
        this.target = option.getTarget();
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0D;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        // Kept at least 1 so the progress division in m_5989_ never divides by zero; a duration of
        // 0 or below gives a one-tick life.
        this.f_107225_ = Math.max(1, option.getDuration());
        int color = option.getColor();
        // Unpacks 0xRRGGBB into 0..1 channels: 0xFF8000 gives 1.0, about 0.502 and 0.0.
        this.m_107253_((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
        this.f_107663_ = 0.12F + this.f_107223_.m_188501_() * 0.06F;
        this.startSize = this.f_107663_;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Compares the count before the increment: with f_107225_ 10, the tenth tick places the
        // mote at progress 1, right on the target, and the eleventh removes it.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Quadratic ease-in: a quarter of the way at half time, all the way at the end.
        float progress = (float) this.f_107224_ / this.f_107225_;
        float eased = progress * progress;
        this.m_107264_(this.start.f_82479_ + (this.target.f_82479_ - this.start.f_82479_) * eased,
                this.start.f_82480_ + (this.target.f_82480_ - this.start.f_82480_) * eased,
                this.start.f_82481_ + (this.target.f_82481_ - this.start.f_82481_) * eased);
        // Shrinks linearly to 40% of startSize at progress 1, so 0.15 becomes 0.06.
        this.f_107663_ = this.startSize * (1.0F - 0.6F * progress);
    }

    public static class Provider implements ParticleProvider<AbsorbTrailParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(AbsorbTrailParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new AbsorbTrailParticle(level, x, y, z, option, this.sprites);
        }
    }
}
