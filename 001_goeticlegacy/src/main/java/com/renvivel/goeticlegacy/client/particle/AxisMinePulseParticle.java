/*
 * Client particle that takes its size from its option and starts with zero speed. It counts up to
 * 30 ticks and swings f_107230_ between 2/3 and 1, re-picking its sprite from the set at each
 * turn.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.axis.AxisMinePulseOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;

public class AxisMinePulseParticle extends GroundCircleParticle {
    private final SpriteSet spriteSet;
    /**
     * Per-tick step for f_107230_. Its size, 1/15, is a fifth of the 1/3 span between the two
     * bounds, and its sign flips at each bound.
     */
    private float alphaAmount = -1.0F / 15.0F;

    AxisMinePulseParticle(ClientLevel level, double x, double y, double z, SpriteSet spriteSet, float sensingRadius) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.f_107663_ = sensingRadius;
        this.f_107225_ = 30;
        this.f_107226_ = 0.0F;
        this.f_107215_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107217_ = 0.0D;
        this.spriteSet = spriteSet;
        this.m_108337_(spriteSet.m_213979_(this.f_107223_));
    }

    @Override
    public float m_5902_(float partialTick) {
        // Returns the constructor's sensingRadius, whatever the partial tick.
        return f_107663_;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Copying the current fields into the f_107209_ group after super.m_5989_() makes each
        // pair equal, whatever the superclass tick left in them.
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
        } else {
            f_107230_ = Mth.m_14036_(f_107230_ + alphaAmount, 2.0F / 3.0F, 1.0F);
            // Exact equality can match here because Mth.m_14036_ is handed these same 2/3 and 1.0
            // constants.
            if (f_107230_ == 2.0F / 3.0F || f_107230_ == 1.0F) {
                m_108337_(this.spriteSet.m_213979_(this.f_107223_));
                alphaAmount *= -1.0F;
            }
        }
    }

    public static class Provider implements ParticleProvider<AxisMinePulseOption> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public AxisMinePulseParticle m_6966_(AxisMinePulseOption option, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new AxisMinePulseParticle(level, x, y, z, this.spriteSet, option.size());
        }
    }
}
