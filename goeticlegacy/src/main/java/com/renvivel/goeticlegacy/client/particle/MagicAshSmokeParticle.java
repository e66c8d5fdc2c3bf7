/*
 * The constructor copies both packed RGB colours from the MagicAshSmokeParticleOption, keeps the
 * spawn velocity and applies the first colour at once. Each tick m_5989_ runs the parent update.
 * Then, while m_107276_ holds, it recomputes progress as f_107224_ over f_107225_, blends each
 * channel, sets f_107230_ and advances the sprite by age. applyColor and channel expect colours
 * packed as 0xRRGGBB.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.common.particle.MagicAshSmokeParticleOption;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

/**
 * Ash smoke: slow flakes that drift with their spawn velocity, sink a little, shift from the
 * first colour to the second over their life and fade at the end.
 */
public class MagicAshSmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final int fromColor;
    private final int toColor;

    MagicAshSmokeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                          double zSpeed, MagicAshSmokeParticleOption option, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.fromColor = option.getFromColor();
        this.toColor = option.getToColor();
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        // A light pull downward: ash settles instead of rising like smoke.
        this.f_107226_ = 0.05F;
        this.f_172258_ = 0.94F;
        this.f_107225_ = 20 + this.f_107223_.m_188503_(20);
        this.f_107663_ = 0.1F + this.f_107223_.m_188501_() * 0.15F;
        // Applied here so the first frame already shows fromColor instead of waiting for the first
        // tick.
        applyColor(0.0F);
        this.m_108339_(sprites);
    }

    private void applyColor(float progress) {
        // Divides by 255 because channel returns a value on the 0..255 scale.
        this.m_107253_(channel(16, progress) / 255.0F, channel(8, progress) / 255.0F, channel(0, progress) / 255.0F);
    }

    private float channel(int shift, float progress) {
        // Extracts one 8-bit channel from each colour and blends the two by progress: red at shift
        // 16 going from 0x20 to 0xA0 gives 0x60, that is 96, at progress 0.5.
        return Mth.m_14179_(progress, this.fromColor >> shift & 0xFF, this.toColor >> shift & 0xFF);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.m_107276_()) {
            float progress = (float) this.f_107224_ / this.f_107225_;
            applyColor(progress);
            // Stays 1 for the first three quarters, then falls linearly: with f_107225_ 20, count
            // 17 gives 0.6.
            this.f_107230_ = Math.min(1.0F, 4.0F * (1.0F - progress));
            this.m_108339_(this.sprites);
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<MagicAshSmokeParticleOption> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(MagicAshSmokeParticleOption option, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new MagicAshSmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, option, this.sprites);
        }
    }
}
