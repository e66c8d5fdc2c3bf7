/*
 * Builds the rider's on-foot keyframe clips once, when the class loads, and keeps them as shared
 * constants for the walking model to play. Each clip is made by the animation builder from a
 * length in seconds, an optional looping flag, and one channel per named part. Each channel comes
 * from the position or rotation helper fed with p or r keys. Times are seconds at 20 ticks each,
 * so 0.4 s is tick 8. A part may carry both a position and a rotation channel, as "statue" does in
 * walking_die.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe clips of the cavalry rider on foot (SageCavalryWalkingModel), timed to CavalryActions:
 * the foot thrust strikes at tick 8 of 20, the charge lasts 70 ticks with the lance levelled by
 * tick 20, and the shield is up by tick 21, where blocking holds it. idle, walk and shield walk
 * loop. Positions are in pixels with Y up, rotations in degrees.
 */
public final class SageCavalryWalkingAnimations {
    /**
     * A four-second sway whose first and last keys match, so the loop has no jump at the seam. At
     * 2 s the body leans 2 degrees forward while the head tips 2.5 back, which keeps the gaze
     * level. The arms pitch in opposite directions and roll outward by 2 degrees each, right +Z
     * and left -Z. Legs are left to the model's rest pose.
     */
    public static final AnimationDefinition walking_idle = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 2.0F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -2.5F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -3.0F, 0.0F, 2.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 2.0F, 0.0F, -2.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * One stride per second, with the legs in antiphase between +25 and -25 degrees. The right arm
     * swings only -10 to +5 while the left swings ±15, so the arms are not mirrors. The body yaws
     * ±5 each half cycle. The statue rises 0.75 px at 0.25 s and 0.75 s, one bob per step, and is
     * back at 0 on each footfall.
     */
    public static final AnimationDefinition walking_walk = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("right_leg", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.5F, -25.0F, 0.0F, 0.0F), r(1.0F, 25.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, -25.0F, 0.0F, 0.0F), r(0.5F, 25.0F, 0.0F, 0.0F), r(1.0F, -25.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -10.0F, 0.0F, 0.0F), r(0.5F, 5.0F, 0.0F, 0.0F), r(1.0F, -10.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 15.0F, 0.0F, 0.0F), r(0.5F, -15.0F, 0.0F, 0.0F), r(1.0F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 2.5F, 5.0F, 0.0F), r(0.5F, 2.5F, -5.0F, 0.0F), r(1.0F, 2.5F, 5.0F, 0.0F)))
            .m_232279_("statue", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, 0.75F, 0.0F), p(0.5F, 0.0F, 0.0F, 0.0F),
                    p(0.75F, 0.0F, 0.75F, 0.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * The left arm (-75, 25), the shield roll (-20) and the body lean (7.5) match the last frame
     * of raise_shield, so this loop can follow a raise without a jump. The arm dips only to -72.5
     * mid-step. The shorter ±20 leg swing and the 0.5 px bob give a steadier, guarded gait. The
     * right arm gets no channel here.
     */
    public static final AnimationDefinition walk_with_shield = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("right_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -75.0F, 25.0F, 0.0F), r(0.5F, -72.5F, 25.0F, 0.0F), r(1.0F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, -20.0F, 0.0F), r(1.0F, 0.0F, -20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 7.5F, 0.0F, 0.0F), r(0.5F, 7.5F, 0.0F, 0.0F), r(1.0F, 7.5F, 0.0F, 0.0F)))
            .m_232279_("statue", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, 0.5F, 0.0F), p(0.5F, 0.0F, 0.0F, 0.0F),
                    p(0.75F, 0.0F, 0.5F, 0.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Brings the shield up before the body; blocking holds the frame at tick 21. */
    public static final AnimationDefinition raise_shield = AnimationDefinition.Builder.m_232275_(1.05F)
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, -85.0F, 30.0F, 0.0F), r(1.05F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, 0.0F, -25.0F, 0.0F), r(1.05F, 0.0F, -20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.05F, 7.5F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.05F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.05F, -15.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** From the raised shield back to rest. */
    public static final AnimationDefinition release_shield = AnimationDefinition.Builder.m_232275_(0.5F)
            .m_232279_("left_arm", rotation(r(0.0F, -75.0F, 25.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, -20.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 7.5F, 0.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Lowers the lance by 1 s (tick 20) and runs with it levelled to 3.5 s (tick 70). */
    public static final AnimationDefinition walking_lance_charge = AnimationDefinition.Builder.m_232275_(3.5F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -75.0F, -15.0F, 0.0F), r(3.5F, -75.0F, -15.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -60.0F, 20.0F, 0.0F), r(3.5F, -60.0F, 20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F), r(3.5F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F), r(1.25F, -35.0F, 0.0F, 0.0F),
                    r(1.5F, 35.0F, 0.0F, 0.0F), r(1.75F, -35.0F, 0.0F, 0.0F), r(2.0F, 35.0F, 0.0F, 0.0F),
                    r(2.25F, -35.0F, 0.0F, 0.0F), r(2.5F, 35.0F, 0.0F, 0.0F), r(2.75F, -35.0F, 0.0F, 0.0F),
                    r(3.0F, 35.0F, 0.0F, 0.0F), r(3.25F, -35.0F, 0.0F, 0.0F), r(3.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F), r(1.25F, 35.0F, 0.0F, 0.0F),
                    r(1.5F, -35.0F, 0.0F, 0.0F), r(1.75F, 35.0F, 0.0F, 0.0F), r(2.0F, -35.0F, 0.0F, 0.0F),
                    r(2.25F, 35.0F, 0.0F, 0.0F), r(2.5F, -35.0F, 0.0F, 0.0F), r(2.75F, 35.0F, 0.0F, 0.0F),
                    r(3.0F, -35.0F, 0.0F, 0.0F), r(3.25F, 35.0F, 0.0F, 0.0F), r(3.5F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Draws the lance back, strikes at 0.4 s (tick 8), holds to tick 12 and recovers by 1 s. */
    public static final AnimationDefinition walking_lance_attack = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, 35.0F, 20.0F, 10.0F), r(0.4F, -85.0F, -10.0F, 0.0F),
                    r(0.6F, -85.0F, -10.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("piker", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.3F, 0.0F, 0.0F, 3.0F), p(0.4F, 0.0F, 0.0F, -6.0F),
                    p(0.6F, 0.0F, 0.0F, -6.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -5.0F, -25.0F, 0.0F), r(0.4F, 10.0F, 20.0F, 0.0F),
                    r(0.6F, 10.0F, 20.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.4F, -25.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.4F, 20.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Shield bash: the shield is pulled in, then rammed forward at 0.4 s (tick 8). */
    public static final AnimationDefinition attack_with_shield = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("left_arm", rotation(r(0.0F, -75.0F, 25.0F, 0.0F), r(0.3F, -60.0F, 45.0F, 0.0F), r(0.4F, -95.0F, 0.0F, 0.0F),
                    r(0.6F, -95.0F, 0.0F, 0.0F), r(1.0F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.3F, 0.0F, 0.0F, 2.0F), p(0.4F, 0.0F, 0.0F, -4.0F),
                    p(0.6F, 0.0F, 0.0F, -4.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 7.5F, 0.0F, 0.0F), r(0.3F, 0.0F, 20.0F, 0.0F), r(0.4F, 15.0F, -15.0F, 0.0F),
                    r(0.6F, 15.0F, -15.0F, 0.0F), r(1.0F, 7.5F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.4F, -25.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Staggers, drops to the knees and pitches forward. */
    public static final AnimationDefinition walking_die = AnimationDefinition.Builder.m_232275_(2.25F)
            .m_232279_("statue", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.5F, 0.0F, 0.0F, 0.0F), p(1.0F, 0.0F, -6.0F, 0.0F),
                    p(2.25F, 0.0F, -8.0F, 0.0F)))
            .m_232279_("statue", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F), r(1.75F, 80.0F, 0.0F, 0.0F),
                    r(2.25F, 80.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -80.0F, 0.0F, 0.0F), r(2.25F, -80.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -80.0F, 0.0F, 0.0F), r(2.25F, -80.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, -15.0F, 0.0F, 0.0F), r(1.0F, 15.0F, 0.0F, 0.0F),
                    r(2.25F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.75F, -150.0F, 0.0F, 10.0F), r(2.25F, -150.0F, 0.0F, 10.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.75F, -150.0F, 0.0F, -10.0F), r(2.25F, -150.0F, 0.0F, -10.0F)))
            .m_232282_();

    /** From the dormant kneeling pose (time 0) up to the standing guard. */
    public static final AnimationDefinition awake = AnimationDefinition.Builder.m_232275_(2.0F)
            .m_232279_("body", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.25F, 25.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F),
                    r(1.75F, -5.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.25F, 25.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 15.0F, 0.0F),
                    r(1.75F, -10.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, -45.0F, 0.0F, 0.0F), r(0.25F, -45.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.25F, 20.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("statue", position(p(0.0F, 0.0F, -3.0F, 0.0F), p(0.25F, 0.0F, -3.0F, 0.0F), p(1.0F, 0.0F, -1.0F, 0.0F),
                    p(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * Holds only constants and helpers, so no instance is ever made.
     */
    private SageCavalryWalkingAnimations() {
    }

    /**
     * Wraps keys into a translation channel. The keys here are always listed in ascending time,
     * and a clip's last key sits at its length, so the clip ends on a defined pose.
     */
    private static AnimationChannel position(Keyframe... keyframes) {
        // The target picks how the sampled vector is applied to the part: here as an offset from
        // its rest position.
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    /**
     * Wraps keys into a rotation channel. Every part animated in this class is rotated through
     * this helper. Only "statue" and "piker" also get a position channel.
     */
    private static AnimationChannel rotation(Keyframe... keyframes) {
        // The rotation target adds the sampled angles, already in radians, on top of the part's
        // rest rotation.
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    /** Position key, smooth (Catmull-Rom) toward it. */
    private static Keyframe p(float time, float x, float y, float z) {
        // The vector helper flips Y so that the positive values written here move a part up in
        // model space, where Y grows downward. For example, p(1.0, 0, -6, 0) in walking_die sinks
        // the statue 6 px. Catmull-Rom blends each span using the keys before and after it. A run
        // of equal keys, such as the piker's -6 at 0.4 s and 0.6 s, holds still, but a sharp
        // reversal can overshoot between keys.
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, smooth toward it. */
    private static Keyframe r(float time, float x, float y, float z) {
        // The vector helper turns degrees into radians. For example, r(0.5, -85, 30, 0) in
        // raise_shield becomes about -1.484 rad of pitch and 0.524 rad of yaw. Because the blend
        // is smooth rather than linear, the arm eases past -85 before settling at -75 by 1.05 s.
        // That is the tick-21 frame that blocking holds.
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }
}
