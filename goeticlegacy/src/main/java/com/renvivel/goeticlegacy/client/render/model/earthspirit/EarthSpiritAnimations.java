package com.renvivel.goeticlegacy.client.render.model.earthspirit;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe clips of the earth spirit. absorbed lasts ABSORBED_ANIMATION_TICKS (14 ticks) and
 * carries "all" 77 units along -Z, which EarthSpiritModel reads as the absorption progress; die1
 * and die2 last the long (48 ticks) and short (20 ticks) death and collapse parts to zero scale,
 * which the model then hides. Positions are in pixels with Y up, rotations in degrees.
 */
public final class EarthSpiritAnimations {
    /** Floating: the crystal bobs while its three-bar ring turns once every 4 s. */
    public static final AnimationDefinition idle = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("all", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(1.0F, 0.0F, 1.0F, 0.0F), p(2.0F, 0.0F, 0.0F, 0.0F),
                    p(3.0F, 0.0F, 1.0F, 0.0F), p(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("bone", rotation(rl(0.0F, 0.0F, 0.0F, 0.0F), rl(4.0F, 0.0F, 360.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 0.0F, -20.0F, 5.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * A short backswing, then a dart 77 units forward into whoever absorbs it, spinning and
     * shrinking on the way.
     */
    public static final AnimationDefinition absorbed = AnimationDefinition.Builder.m_232275_(0.7F)
            .m_232279_("all", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.15F, 0.0F, 2.0F, 8.0F), p(0.7F, 0.0F, 0.0F, -77.0F)))
            .m_232279_("all", scale(s(0.0F, 1.0F, 1.0F, 1.0F), s(0.4F, 1.0F, 1.0F, 1.0F), s(0.7F, 0.2F, 0.2F, 0.2F)))
            .m_232279_("bone", rotation(rl(0.0F, 0.0F, 0.0F, 0.0F), rl(0.7F, 0.0F, 720.0F, 0.0F)))
            .m_232282_();

    /** Long death: the ring shudders and folds away, the crystal swells, cracks and vanishes as it sinks. */
    public static final AnimationDefinition die1 = AnimationDefinition.Builder.m_232275_(2.4F)
            .m_232279_("bone", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, 0.0F, 0.0F, 15.0F), r(0.6F, 0.0F, 0.0F, -15.0F),
                    r(1.0F, 0.0F, 90.0F, 0.0F)))
            .m_232279_("bone", scale(s(0.0F, 1.0F, 1.0F, 1.0F), s(0.6F, 1.0F, 1.0F, 1.0F), s(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.2F, 10.0F, 0.0F, -10.0F), r(0.4F, -10.0F, 0.0F, 10.0F),
                    r(0.6F, 10.0F, 0.0F, -10.0F), r(0.8F, -10.0F, 0.0F, 10.0F), r(1.2F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", scale(s(0.0F, 1.0F, 1.0F, 1.0F), s(1.2F, 1.0F, 1.0F, 1.0F), s(1.6F, 1.2F, 1.2F, 1.2F),
                    s(2.4F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("all", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(2.4F, 0.0F, -4.0F, 0.0F)))
            .m_232282_();

    /** Short death: a quick swell and collapse to nothing, the ring spinning once. */
    public static final AnimationDefinition die2 = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("all", scale(s(0.0F, 1.0F, 1.0F, 1.0F), s(0.25F, 1.15F, 1.15F, 1.15F), s(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("bone", rotation(rl(0.0F, 0.0F, 0.0F, 0.0F), rl(1.0F, 0.0F, 360.0F, 0.0F)))
            .m_232282_();

    private EarthSpiritAnimations() {
    }

    private static AnimationChannel position(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    private static AnimationChannel rotation(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    private static AnimationChannel scale(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232252_, keyframes);
    }

    /** Position key, smooth (Catmull-Rom) toward it. */
    private static Keyframe p(float time, float x, float y, float z) {
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, smooth toward it. */
    private static Keyframe r(float time, float x, float y, float z) {
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, linear toward it, for steady spins. */
    private static Keyframe rl(float time, float x, float y, float z) {
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232229_);
    }

    /** Scale key (1 is unchanged), smooth toward it. */
    private static Keyframe s(float time, float x, float y, float z) {
        return new Keyframe(time, KeyframeAnimations.m_253004_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }
}
