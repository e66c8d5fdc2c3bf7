/*
 * The option supplies both colours, the gravity, the size and the duration, and the spawn velocity
 * is kept as given. f_107226_ is 0, so the only vertical pull is the one m_5989_ applies from
 * drop. Each tick, after the parent update and while m_107276_ holds, m_5989_ changes f_107216_,
 * blends the colour by progress, sets f_107230_ and advances the sprite. applyColor(0) in the
 * constructor shows fromColor before the first tick.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;

/**
 * Magic smoke: a full-bright puff that shifts from its first colour to its second over its
 * duration, falls by its gravity (rises when negative) and fades over the last third.
 */
public class MagicSmokeParticle extends FullBrightSpriteParticle {
    private final SpriteSet sprites;
    private final int fromColor;
    private final int toColor;
    /**
     * Kept apart from f_107226_, which stays 0; m_5989_ applies a tenth of it to f_107216_ on each
     * tick.
     */
    private final float drop;

    MagicSmokeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                       MagicSmokeParticleOption option, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.fromColor = option.getFromColor();
        this.toColor = option.getToColor();
        this.drop = option.getGravity();
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.96F;
        this.f_107219_ = false;
        // Floored at 1 so the progress division in m_5989_ never divides by zero.
        this.f_107225_ = Math.max(1, option.getDuration());
        this.f_107663_ = option.getSize();
        applyColor(0.0F);
        // The sprite is picked by age right away, so the first frame has one before any tick runs.
        this.m_108339_(sprites);
    }

    private void applyColor(float progress) {
        this.m_107253_(channel(16, progress) / 255.0F, channel(8, progress) / 255.0F, channel(0, progress) / 255.0F);
    }

    private float channel(int shift, float progress) {
        return Mth.m_14179_(progress, this.fromColor >> shift & 0xFF, this.toColor >> shift & 0xFF);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            // The option's gravity is the fall per tick; negative values rise.
            this.f_107216_ -= this.drop * 0.1F;
            float progress = (float) this.f_107224_ / this.f_107225_;
            applyColor(progress);
            // Full until the last third, then linear: with f_107225_ 30, count 25 gives 0.5.
            this.f_107230_ = Math.min(1.0F, 3.0F * (1.0F - progress));
            this.m_108339_(this.sprites);
        }
    }

    public static class Provider implements ParticleProvider<MagicSmokeParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(MagicSmokeParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new MagicSmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, option, this.sprites);
        }
    }
}
