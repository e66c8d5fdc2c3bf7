package com.renvivel.goeticlegacy.client.particle;

import net.minecraft.util.Mth;

/**
 * Easing curves for particle timing. calculate maps progress in 0..1 (clamped) onto the curve;
 * interpolate eases between two values.
 */
enum ParticleEasing {
    IN_OUT_SINE {
        @Override
        float ease(float t) {
            return -(Mth.m_14089_((float) Math.PI * t) - 1.0F) / 2.0F;
        }
    },
    OUT_SINE {
        @Override
        float ease(float t) {
            return Mth.m_14031_(t * (float) Math.PI / 2.0F);
        }
    },
    OUT_CUBIC {
        @Override
        float ease(float t) {
            float inverse = 1.0F - t;
            return 1.0F - inverse * inverse * inverse;
        }
    },
    OUT_QUART {
        @Override
        float ease(float t) {
            float inverse = 1.0F - t;
            return 1.0F - inverse * inverse * inverse * inverse;
        }
    };

    abstract float ease(float t);

    float calculate(float progress) {
        return ease(Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    /** At progress 0 gives from, at 1 gives to. */
    float interpolate(float progress, float from, float to) {
        return from + (to - from) * calculate(progress);
    }
}
