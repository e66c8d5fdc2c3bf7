/*
 * A client particle that draws a ground circle in a fixed spot at full brightness and swings its
 * size back and forth between 1.0 and 1.5 until its 30-tick lifetime runs out. The Provider builds
 * it and then replaces the starting size with option.size(), which the tick clamps into the pulse
 * range.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.Polarice3.Goety.client.particles.GroundCircleParticle;
import com.renvivel.goeticlegacy.common.axis.AxisMinePulseOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;

public class AxisMinePulseParticle extends GroundCircleParticle {
    private final SpriteSet spriteSet;
    /**
     * Amount added to the size each tick. Its sign flips at each bound.
     */
    private float radiusAmount = 0.1F;

    AxisMinePulseParticle(ClientLevel level, double x, double y, double z, SpriteSet spriteSet) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        // The start of 2.0 is above the range: the first tick clamps 2.1 down to 1.5 and flips the
        // step to -0.1.
        this.f_107663_ = 2.0F;
        this.f_107225_ = 30;
        // No gravity and no velocity, so the circle stays where it spawned.
        this.f_107226_ = 0.0F;
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.0;
        this.f_107217_ = 0.0;
        this.spriteSet = spriteSet;
        this.m_108337_(spriteSet.m_213979_(f_107223_));
    }

    public float m_5902_(float partialTick) {
        return this.f_107663_;
    }

    public int m_6355_(float partialTick) {
        // Block and sky light are both packed as 240, so the particle looks fully lit wherever it
        // is.
        return 240 << 16 | 240;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The previous position is kept equal to the current one, so interpolation adds no drift.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            // Pulse the size between 1.0 and 1.5, reversing at each bound
            this.f_107663_ = Mth.m_14036_(this.f_107663_ + this.radiusAmount, 1.0F, 1.5F);
            if (this.f_107663_ == 1.0F || this.f_107663_ == 1.5F) {
                // The sprite is only chosen again, by age, when the step reverses.
                this.m_108337_(this.spriteSet.m_213979_(this.f_107223_));
                this.radiusAmount *= -1.0F;
            }
        }
    }

    public static class Provider implements ParticleProvider<AxisMinePulseOption> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public AxisMinePulseParticle m_6966_(AxisMinePulseOption option, ClientLevel level, double x, double y, double z,
                                             double xSpeed, double ySpeed, double zSpeed) {
            AxisMinePulseParticle particle = new AxisMinePulseParticle(level, x, y, z, this.spriteSet);
            // For example, a size of 1.45 becomes 1.5 on the first tick and reverses, while 1.2
            // simply grows to 1.3.
            particle.f_107663_ = option.size();
            return particle;
        }
    }
}
