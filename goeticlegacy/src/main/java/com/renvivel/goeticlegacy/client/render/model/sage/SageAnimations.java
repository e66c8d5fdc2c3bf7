/*
 * Builds every Sage clip once, when the class loads, as a public static constant the rest of the
 * program reads. Each constant is one builder chain: a length in seconds, then channels added per
 * part name, each made by position, rotation or scale from keys made by p, r, rl or s. Key times
 * are seconds within the clip, so at 20 ticks a second the 2.0 s eyeLaser spans 40 ticks. One part
 * may carry several channels, as the staff does with rotation, position and, in groundSlam, scale.
 * The three finale clips meet at the "all" offset y 8: the intro ends there, the loop sways 8 to 9
 * and back, and the outro starts there.
 */
package com.renvivel.goeticlegacy.client.render.model.sage;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe clips of the Sage, one per action (see SageModel.animationFor) plus the phase
 * transition and the three finale clips. The staff and orb channels of the idle, cast and slam
 * clips are the ones the server replays in SageOrbPoseData to find the orb: keep both in step.
 * Positions are in pixels with Y up, rotations in degrees.
 */
public final class SageAnimations {
    /** IDLE: breathing; the staff floats at the right hand and bobs with the orb. */
    public static final AnimationDefinition idle = AnimationDefinition.Builder.m_232275_(2.0F).m_232274_()
            .m_232279_("orb", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(1.0F, 0.0F, 1.0F, 0.0F), p(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(1.0F, -14.0F, 1.0F, 0.0F), p(2.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 1.5F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -2.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(1.0F, -17.5F, 0.0F, 5.0F), r(2.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(1.0F, 2.0F, 0.0F, -4.0F), r(2.0F, 0.0F, 0.0F, -3.0F)))
            .m_232282_();

    /** AMETHYST_IDLE: both hands cupped before the chest, the staff left floating at the side. */
    public static final AnimationDefinition amethystIdle = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(2.0F, -14.0F, 1.5F, 0.0F), p(4.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("orb", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(2.0F, 0.0F, 1.0F, 0.0F), p(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -50.0F, 20.0F, 0.0F), r(2.0F, -55.0F, 22.5F, 0.0F), r(4.0F, -50.0F, 20.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -50.0F, -20.0F, 0.0F), r(2.0F, -55.0F, -22.5F, 0.0F), r(4.0F, -50.0F, -20.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 15.0F, 0.0F, 0.0F), r(2.0F, 17.5F, 0.0F, 0.0F), r(4.0F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 2.5F, 0.0F, 0.0F), r(2.0F, 4.0F, 0.0F, 0.0F), r(4.0F, 2.5F, 0.0F, 0.0F)))
            .m_232282_();

    /** PORTAL_ENTRY: leans into a stride toward the portal, arms opening, then steps through. */
    public static final AnimationDefinition portalEntry = AnimationDefinition.Builder.m_232275_(2.0F)
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(1.0F, -14.0F, 2.0F, -4.0F), p(2.0F, -14.0F, 0.0F, -10.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.75F, 20.0F, 0.0F, 0.0F), r(2.0F, 10.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.75F, -40.0F, 0.0F, 45.0F), r(2.0F, -60.0F, 0.0F, 30.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(0.75F, -40.0F, 0.0F, -45.0F), r(2.0F, -60.0F, 0.0F, -30.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.75F, 20.0F, 0.0F, 0.0F), r(2.0F, -25.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.75F, -25.0F, 0.0F, 0.0F), r(2.0F, 20.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** WALK: one stride cycle, sampled by distance walked; the staff keeps pace at the hand. */
    public static final AnimationDefinition walk = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, -14.0F, 1.0F, 0.0F), p(0.5F, -14.0F, 0.0F, 0.0F),
                    p(0.75F, -14.0F, 1.0F, 0.0F), p(1.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.5F, -25.0F, 0.0F, 0.0F), r(1.0F, 25.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, -25.0F, 0.0F, 0.0F), r(0.5F, 25.0F, 0.0F, 0.0F), r(1.0F, -25.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -25.0F, 0.0F, 5.0F), r(0.5F, -5.0F, 0.0F, 5.0F), r(1.0F, -25.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 15.0F, 0.0F, -3.0F), r(0.5F, -15.0F, 0.0F, -3.0F), r(1.0F, 15.0F, 0.0F, -3.0F)))
            .m_232279_("body", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, 0.5F, 0.0F), p(0.5F, 0.0F, 0.0F, 0.0F),
                    p(0.75F, 0.0F, 0.5F, 0.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * CAST_LONG_1, 50 ticks: the staff is raised (0.25 s), thrust forward (0.625 s) and held while
     * the orb spins four turns, then returns. Windup to tick 24, hold to 40, tail to 50.
     */
    public static final AnimationDefinition castLong1 = AnimationDefinition.Builder.m_232275_(2.5F)
            .m_232279_("orb", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.625F, 0.0F, 0.0F, 0.0F), r(2.0F, 0.0F, -1440.0F, 0.0F),
                    r(2.1667F, 0.0F, -1440.0F, 0.0F), r(2.5F, 0.0F, -1440.0F, 0.0F)))
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, -20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F),
                    r(0.625F, 47.5F, 0.0F, 0.0F), r(2.0F, 47.5F, 0.0F, 0.0F), r(2.1667F, 20.0F, 0.0F, 0.0F),
                    r(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, -14.0F, 23.0F, 0.0F), p(0.5F, -14.0F, 23.0F, 0.0F),
                    p(0.625F, -3.0F, 5.0F, -12.0F), p(2.0F, -3.0F, 5.0F, -12.0F),
                    p(2.1667F, -15.0F, 5.0F, -5.0F), p(2.5F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.25F, -150.0F, 0.0F, 10.0F), r(0.5F, -150.0F, 0.0F, 10.0F),
                    r(0.625F, -90.0F, 0.0F, -10.0F), r(2.0F, -90.0F, 0.0F, -10.0F), r(2.1667F, -50.0F, 0.0F, 5.0F),
                    r(2.5F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, -5.0F, 10.0F, 0.0F), r(0.5F, -5.0F, 10.0F, 0.0F),
                    r(0.625F, 10.0F, -10.0F, 0.0F), r(2.0F, 10.0F, -10.0F, 0.0F), r(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, -15.0F, 0.0F, 0.0F), r(0.625F, 5.0F, 0.0F, 0.0F),
                    r(2.0F, 5.0F, 0.0F, 0.0F), r(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * CAST_LONG_2, 115 ticks: a beam cast. The staff tilts back, then is held out before the
     * Sage, pulsing, from 0.625 s (tick 24, release) to 5.0 s (tick 94), then comes back.
     */
    public static final AnimationDefinition castLong2 = AnimationDefinition.Builder.m_232275_(5.75F)
            .m_232279_("orb", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.625F, 0.0F, 2.0F, 0.0F), p(1.5F, 0.0F, 0.0F, 0.0F),
                    p(2.375F, 0.0F, 2.0F, 0.0F), p(3.25F, 0.0F, 0.0F, 0.0F), p(4.125F, 0.0F, 2.0F, 0.0F),
                    p(5.0F, 0.0F, 0.0F, 0.0F), p(5.75F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 0.0F, 0.0F, -25.0F), r(0.5F, 0.0F, 0.0F, -25.0F),
                    r(0.625F, 0.0F, 0.0F, 0.0F), r(5.0F, 0.0F, 0.0F, 0.0F), r(5.25F, 0.0F, 0.0F, -25.0F),
                    r(5.5F, 0.0F, 0.0F, -25.0F), r(5.75F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, -14.0F, 0.0F, 0.0F), p(0.5F, -14.0F, 0.0F, 0.0F),
                    p(0.625F, 0.0F, 14.0F, -2.0F), p(1.5F, 0.0F, 12.0F, -2.0F),
                    p(2.375F, 0.0F, 14.0F, -2.0F), p(3.25F, 0.0F, 12.0F, -2.0F),
                    p(4.125F, 0.0F, 14.0F, -2.0F), p(5.0F, 0.0F, 12.0F, -2.0F),
                    p(5.25F, -14.0F, 0.0F, 0.0F), p(5.5F, -14.0F, 0.0F, 0.0F), p(5.75F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.5F, -30.0F, 0.0F, 20.0F),
                    r(0.625F, -95.0F, 0.0F, -15.0F), r(5.0F, -95.0F, 0.0F, -15.0F), r(5.25F, -30.0F, 0.0F, 20.0F),
                    r(5.75F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(0.5F, -20.0F, 0.0F, -15.0F),
                    r(0.625F, -95.0F, 0.0F, 15.0F), r(5.0F, -95.0F, 0.0F, 15.0F), r(5.25F, -20.0F, 0.0F, -15.0F),
                    r(5.75F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, -7.5F, 0.0F, 0.0F), r(0.625F, 7.5F, 0.0F, 0.0F),
                    r(5.0F, 7.5F, 0.0F, 0.0F), r(5.75F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * GROUND_SLAM: the staff swings up and is held overhead, is driven down at 1.875 s (squashed
     * on impact), rests planted, and returns at 3.0 s.
     */
    public static final AnimationDefinition groundSlam = AnimationDefinition.Builder.m_232275_(3.0F)
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 0.0F, 0.0F, 17.5F),
                    r(0.375F, -18.3357F, -3.9895F, -5.6059F), r(0.5F, -37.5F, 0.0F, -5.0F),
                    r(0.625F, -17.5F, 0.0F, -5.0F), r(1.75F, -17.5F, 0.0F, -5.0F),
                    r(1.875F, 0.0F, 0.0F, 0.0F), r(2.25F, 0.0F, 0.0F, 0.0F), r(2.75F, 0.0F, 0.0F, 0.0F),
                    r(2.875F, 0.0F, 0.0F, 20.0F), r(3.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, -21.0F, 19.0F, 0.0F), p(0.5F, -21.0F, 19.0F, 0.0F),
                    p(0.625F, 0.0F, 33.0F, 0.0F), p(1.75F, 0.0F, 33.0F, 0.0F),
                    p(1.875F, 0.0F, -3.0F, -8.0F), p(2.0F, 0.0F, 1.67F, -8.0F),
                    p(2.25F, 0.0F, 1.67F, -8.0F), p(2.75F, 0.0F, 1.67F, -8.0F),
                    p(3.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("staff", scale(s(1.75F, 1.0F, 1.0F, 1.0F), s(1.875F, 1.0F, 0.8F, 1.0F), s(2.0F, 1.0F, 1.0F, 1.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.5F, -120.0F, 0.0F, 20.0F), r(0.625F, -170.0F, 0.0F, -10.0F),
                    r(1.75F, -170.0F, 0.0F, -10.0F), r(1.875F, -60.0F, 0.0F, -5.0F), r(2.75F, -60.0F, 0.0F, -5.0F),
                    r(3.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(0.625F, -170.0F, 0.0F, 10.0F), r(1.75F, -170.0F, 0.0F, 10.0F),
                    r(1.875F, -60.0F, 0.0F, 5.0F), r(2.75F, -60.0F, 0.0F, 5.0F), r(3.0F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.625F, -10.0F, 0.0F, 0.0F), r(1.75F, -10.0F, 0.0F, 0.0F),
                    r(1.875F, 25.0F, 0.0F, 0.0F), r(2.75F, 20.0F, 0.0F, 0.0F), r(3.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.625F, -20.0F, 0.0F, 0.0F), r(1.75F, -20.0F, 0.0F, 0.0F),
                    r(1.875F, 10.0F, 0.0F, 0.0F), r(3.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * CAST_LONG_3, 140 ticks: the staff is lifted high (1.25 s) and sways there while the orb
     * spins eight turns until 6.25 s; windup to tick 84, hold to 120.
     */
    public static final AnimationDefinition castLong3 = AnimationDefinition.Builder.m_232275_(7.0F)
            .m_232279_("orb", rotation(rl(1.125F, 0.0F, 0.0F, 0.0F), rl(6.25F, 0.0F, -2880.0F, 0.0F)))
            .m_232279_("orb", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.5F, 0.0F, 2.0F, 0.0F), p(1.0F, 0.0F, 0.0F, 0.0F),
                    p(6.375F, 0.0F, 0.0F, 0.0F), p(6.8333F, 0.0F, 0.0F, 0.0F), p(7.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 0.0F, 0.0F, 17.5F), r(0.5F, 0.0F, 0.0F, 17.5F),
                    r(0.5833F, 0.0F, 0.0F, -15.0F), r(1.125F, 0.0F, 0.0F, -15.0F),
                    r(1.25F, 62.5F, 0.0F, -15.0F), r(2.25F, 57.5F, 0.0F, -15.0F),
                    r(3.25F, 62.5F, 0.0F, -15.0F), r(4.25F, 57.5F, 0.0F, -15.0F),
                    r(5.25F, 62.5F, 0.0F, -15.0F), r(6.25F, 57.5F, 0.0F, -15.0F),
                    r(6.375F, 0.0F, 0.0F, 0.0F), r(6.8333F, 0.0F, 0.0F, 0.0F), r(7.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, -8.0F, 0.0F, 0.0F), p(0.5F, -8.0F, 0.0F, 0.0F),
                    p(0.5833F, -23.0F, 6.0F, 0.0F), p(1.125F, -23.0F, 6.0F, 0.0F),
                    p(1.25F, -11.0F, 24.0F, 9.0F), p(2.25F, -13.0F, 25.0F, 9.0F),
                    p(3.25F, -11.0F, 24.0F, 9.0F), p(4.25F, -13.0F, 25.0F, 9.0F),
                    p(5.25F, -11.0F, 24.0F, 9.0F), p(6.25F, -13.0F, 25.0F, 9.0F),
                    p(6.375F, -14.0F, 0.0F, 0.0F), p(6.8333F, -14.0F, 0.0F, 0.0F), p(7.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.5833F, -40.0F, 0.0F, 30.0F), r(1.125F, -40.0F, 0.0F, 30.0F),
                    r(1.25F, -165.0F, 0.0F, 10.0F), r(6.25F, -165.0F, 0.0F, 10.0F), r(6.375F, -30.0F, 0.0F, 5.0F),
                    r(7.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(1.125F, -20.0F, 0.0F, -20.0F), r(1.25F, -60.0F, 0.0F, -60.0F),
                    r(6.25F, -60.0F, 0.0F, -60.0F), r(7.0F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.25F, -25.0F, 0.0F, 0.0F), r(6.25F, -25.0F, 0.0F, 0.0F),
                    r(7.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.25F, -7.5F, 0.0F, 0.0F), r(6.25F, -7.5F, 0.0F, 0.0F),
                    r(7.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * PHASE_TRANSITION, 7.5 s (150 ticks): the Sage sinks to one knee, gathers itself, rises with
     * arms flung wide and head thrown back, and settles into the idle stance, which SageModel
     * blends into after 150 ticks.
     */
    public static final AnimationDefinition phaseTransition = AnimationDefinition.Builder.m_232275_(7.5F)
            .m_232279_("all", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(1.0F, 0.0F, -5.0F, 0.0F), p(3.0F, 0.0F, -5.0F, 0.0F),
                    p(4.5F, 0.0F, 0.0F, 0.0F), p(7.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 30.0F, 0.0F, 0.0F), r(3.0F, 35.0F, 0.0F, 0.0F),
                    r(4.5F, -15.0F, 0.0F, 0.0F), r(6.0F, -15.0F, 0.0F, 0.0F), r(7.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F), r(3.0F, 25.0F, 0.0F, 0.0F),
                    r(4.5F, -30.0F, 0.0F, 0.0F), r(6.0F, -30.0F, 0.0F, 0.0F), r(7.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -80.0F, 0.0F, 0.0F), r(3.0F, -80.0F, 0.0F, 0.0F),
                    r(4.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F), r(3.0F, 10.0F, 0.0F, 0.0F),
                    r(4.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(1.0F, -30.0F, 0.0F, 10.0F), r(3.0F, -20.0F, 0.0F, 5.0F),
                    r(4.5F, -20.0F, 0.0F, 80.0F), r(6.0F, -20.0F, 0.0F, 80.0F), r(7.5F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(1.0F, -30.0F, 0.0F, -10.0F), r(3.0F, -20.0F, 0.0F, -5.0F),
                    r(4.5F, -20.0F, 0.0F, -80.0F), r(6.0F, -20.0F, 0.0F, -80.0F), r(7.5F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(1.0F, -14.0F, -6.0F, 0.0F), p(3.0F, -14.0F, -6.0F, 0.0F),
                    p(4.5F, 0.0F, 16.0F, 0.0F), p(6.0F, 0.0F, 16.0F, 0.0F), p(7.5F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("orb", rotation(rl(3.0F, 0.0F, 0.0F, 0.0F), rl(6.0F, 0.0F, -1080.0F, 0.0F)))
            .m_232282_();

    /**
     * CAST_SHORT, 20 ticks: a quick flick of the staff; it tips back, snaps forward at 0.5 s
     * (release, tick 10) and returns.
     */
    public static final AnimationDefinition castShort = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.125F, -17.5F, 0.0F, 0.0F), r(0.375F, -17.5F, 0.0F, 0.0F),
                    r(0.5F, 60.0F, 0.0F, 0.0F), r(0.8333F, 60.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.125F, -14.0F, 19.0F, 0.0F), p(0.375F, -14.0F, 19.0F, 0.0F),
                    p(0.5F, -4.0F, 1.0F, -16.0F), p(0.8333F, -4.0F, 1.0F, -16.0F), p(1.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.125F, -140.0F, 0.0F, 10.0F), r(0.375F, -140.0F, 0.0F, 10.0F),
                    r(0.5F, -80.0F, 0.0F, -10.0F), r(0.8333F, -80.0F, 0.0F, -10.0F), r(1.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.375F, -5.0F, 10.0F, 0.0F), r(0.5F, 7.5F, -10.0F, 0.0F),
                    r(0.8333F, 7.5F, -10.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** EYE_LASER: the Sage glares down its line of sight, brows drawn, the staff held aside. */
    public static final AnimationDefinition eyeLaser = AnimationDefinition.Builder.m_232275_(2.0F)
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, -18.0F, 0.0F, 2.0F), p(2.0F, -18.0F, 0.0F, 2.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 10.0F, 0.0F, 0.0F), r(1.75F, 10.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_eyebrow", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, -0.5F, 0.0F), p(1.75F, 0.0F, -0.5F, 0.0F),
                    p(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_eyebrow", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, -0.5F, 0.0F), p(1.75F, 0.0F, -0.5F, 0.0F),
                    p(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 7.5F, 0.0F, 0.0F), r(1.75F, 7.5F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.25F, -10.0F, 0.0F, 25.0F), r(1.75F, -10.0F, 0.0F, 25.0F),
                    r(2.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(0.25F, -10.0F, 0.0F, -25.0F), r(1.75F, -10.0F, 0.0F, -25.0F),
                    r(2.0F, 0.0F, 0.0F, -3.0F)))
            .m_232282_();

    /** STAFF_SWING: the staff is drawn back to the right and swept across to the left. */
    public static final AnimationDefinition staffSwing = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.3F, -20.0F, 2.0F, 8.0F), p(0.55F, 10.0F, 2.0F, -10.0F),
                    p(0.75F, 10.0F, 2.0F, -10.0F), p(1.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, 0.0F, 0.0F, 60.0F), r(0.55F, 0.0F, 0.0F, -70.0F),
                    r(0.75F, 0.0F, 0.0F, -70.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.3F, -70.0F, 40.0F, 30.0F), r(0.55F, -80.0F, -40.0F, -10.0F),
                    r(0.75F, -80.0F, -40.0F, -10.0F), r(1.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, 0.0F, 25.0F, 0.0F), r(0.55F, 5.0F, -30.0F, 0.0F),
                    r(0.75F, 5.0F, -30.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * PORTAL_ENTRY_BEHIND and BLINK: the Sage draws in, arms crossed and the staff pulled close,
     * as if folding away; blink holds at 0.9 s, its afterimages show 0.6 s.
     */
    public static final AnimationDefinition portalEntryBehind = AnimationDefinition.Builder.m_232275_(2.0F)
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.6F, -6.0F, 4.0F, 10.0F), p(0.9F, -6.0F, 4.0F, 10.0F),
                    p(2.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.6F, -70.0F, -40.0F, 0.0F), r(0.9F, -70.0F, -40.0F, 0.0F),
                    r(2.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(0.6F, -70.0F, 40.0F, 0.0F), r(0.9F, -70.0F, 40.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.6F, 15.0F, 0.0F, 0.0F), r(0.9F, 15.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.6F, 20.0F, 0.0F, 0.0F), r(0.9F, 20.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** PORTAL_EXIT, 20 ticks: steps out leaning forward with arms open and straightens up. */
    public static final AnimationDefinition portalExit = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, -10.0F), p(1.0F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, 10.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -60.0F, 0.0F, 30.0F), r(1.0F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -60.0F, 0.0F, -30.0F), r(1.0F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, -25.0F, 0.0F, 0.0F), r(0.5F, 10.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -10.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** GUARD: the staff is brought across the body, level, both hands on it. */
    public static final AnimationDefinition guard = AnimationDefinition.Builder.m_232275_(1.5F)
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(0.25F, 0.0F, -2.0F, 4.0F), p(1.25F, 0.0F, -2.0F, 4.0F),
                    p(1.5F, -14.0F, 0.0F, 0.0F)))
            .m_232279_("staff", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 0.0F, 0.0F, 90.0F), r(1.25F, 0.0F, 0.0F, 90.0F),
                    r(1.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(0.25F, -70.0F, -20.0F, 0.0F), r(1.25F, -70.0F, -20.0F, 0.0F),
                    r(1.5F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(0.25F, -70.0F, 20.0F, 0.0F), r(1.25F, -70.0F, 20.0F, 0.0F),
                    r(1.5F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 5.0F, 0.0F, 0.0F), r(1.25F, 5.0F, 0.0F, 0.0F),
                    r(1.5F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Finale intro, 100 ticks: the Sage rises off the ground, arms lifting, head raised. */
    public static final AnimationDefinition finaleIntro = AnimationDefinition.Builder.m_232275_(5.0F)
            .m_232279_("all", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(5.0F, 0.0F, 8.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -15.0F, 0.0F, 5.0F), r(5.0F, -20.0F, 0.0F, 60.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, -3.0F), r(5.0F, -20.0F, 0.0F, -60.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(5.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(5.0F, 10.0F, 0.0F, 5.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(5.0F, 5.0F, 0.0F, -5.0F)))
            .m_232279_("staff", position(p(0.0F, -14.0F, 0.0F, 0.0F), p(5.0F, 0.0F, 24.0F, 0.0F)))
            .m_232282_();

    /** Finale loop: hovering where the intro ended, arms outspread, the orb above turning. */
    public static final AnimationDefinition finaleLoop = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("all", position(p(0.0F, 0.0F, 8.0F, 0.0F), p(2.0F, 0.0F, 9.0F, 0.0F), p(4.0F, 0.0F, 8.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -20.0F, 0.0F, 60.0F), r(2.0F, -25.0F, 0.0F, 65.0F), r(4.0F, -20.0F, 0.0F, 60.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -20.0F, 0.0F, -60.0F), r(2.0F, -25.0F, 0.0F, -65.0F), r(4.0F, -20.0F, 0.0F, -60.0F)))
            .m_232279_("head", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(2.0F, -22.5F, 0.0F, 0.0F), r(4.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 10.0F, 0.0F, 5.0F), r(2.0F, 12.5F, 0.0F, 5.0F), r(4.0F, 10.0F, 0.0F, 5.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 5.0F, 0.0F, -5.0F), r(2.0F, 7.5F, 0.0F, -5.0F), r(4.0F, 5.0F, 0.0F, -5.0F)))
            .m_232279_("staff", position(p(0.0F, 0.0F, 24.0F, 0.0F), p(2.0F, 0.0F, 25.0F, 0.0F), p(4.0F, 0.0F, 24.0F, 0.0F)))
            .m_232279_("orb", rotation(rl(0.0F, 0.0F, 0.0F, 0.0F), rl(4.0F, 0.0F, -360.0F, 0.0F)))
            .m_232282_();

    /** Finale outro, 50 ticks: the Sage sinks back to the ground and lowers its arms. */
    public static final AnimationDefinition finaleOutro = AnimationDefinition.Builder.m_232275_(2.5F)
            .m_232279_("all", position(p(0.0F, 0.0F, 8.0F, 0.0F), p(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -20.0F, 0.0F, 60.0F), r(2.5F, -15.0F, 0.0F, 5.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -20.0F, 0.0F, -60.0F), r(2.5F, 0.0F, 0.0F, -3.0F)))
            .m_232279_("head", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 10.0F, 0.0F, 5.0F), r(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 5.0F, 0.0F, -5.0F), r(2.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("staff", position(p(0.0F, 0.0F, 24.0F, 0.0F), p(2.5F, -14.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * The class holds only static clips and helpers, so the private constructor keeps it from
     * being instantiated. Nothing in the file calls it, and the constants need no instance because
     * each one is built in its own static initializer.
     */
    private SageAnimations() {
    }

    /**
     * Wraps keys into a channel on one fixed target, so a clip picks the transform by which helper
     * it calls. Every clip passes only p keys here and lists them in rising time order. Keep that
     * order when adding keys, since the value at a moment comes from the keys on either side of
     * it. A part can hold this channel beside a rotation channel, as "staff" does in castLong1,
     * and the two apply together at each moment.
     */
    private static AnimationChannel position(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    /**
     * Takes the rotation keys from r or rl. Every clip keeps one kind per channel: rl only for the
     * orb spins, r everywhere else. Adding an r key into a spin channel would make that stretch
     * ease in and out rather than turn at a steady rate. Rotations here are in degrees per axis,
     * e.g. walk's legs swing 25 degrees about x each way, in opposite phase, over the 1.0 s
     * stride.
     */
    private static AnimationChannel rotation(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    /**
     * Used only by groundSlam, on the staff, which there carries three channels at once: rotation,
     * position and this scale. The squash keys sit at 1.75, 1.875 and 2.0 s, matching the staff's
     * position and rotation keys at 1.75 and 1.875 s. Moving the impact time in one channel
     * therefore means moving it in the other two as well.
     */
    private static AnimationChannel scale(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232252_, keyframes);
    }

    /** Position key, smooth (Catmull-Rom) toward it. */
    private static Keyframe p(float time, float x, float y, float z) {
        // Smooth keys let a part drift in a curve through its keys rather than along straight
        // segments. castLong2's orb shows the pacing: its y alternates 2 and 0 every 0.875 s from
        // 0.625 s to 5.0 s, three peaks at 0.625, 2.375 and 4.125 s. These peaks fall on the same
        // times as the staff's y 14 keys, with its 12 keys at the orb's 0 keys, so the orb and
        // staff pulse together. Shifting one channel's times breaks that step.
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, smooth toward it. */
    private static Keyframe r(float time, float x, float y, float z) {
        // Builds the key with the same smooth interpolation as p. Speed comes from the gap between
        // keys: castShort's staff goes from -17.5 degrees at 0.375 s to 60 at 0.5 s. That is 77.5
        // degrees in 0.125 s, about 620 degrees a second on average. Its return from 60 at 0.8333
        // s to 0 at 1.0 s takes about 0.167 s, near 360 a second. A longer gap gives a slower
        // swing.
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, linear toward it, for steady spins. */
    private static Keyframe rl(float time, float x, float y, float z) {
        // Linear keys turn at a constant rate, which a steady spin needs. castLong3's orb goes
        // from 0 at 1.125 s to -2880 at 6.25 s: eight turns in 5.125 s, about 562 degrees a
        // second. phaseTransition's turns -1080 over 3 s, 360 a second. finaleLoop's ends at -360,
        // one whole turn and the same angle as 0, so repeating its 4 s clip shows no jump at 90
        // degrees a second.
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232229_);
    }

    /** Scale key (1 is unchanged), smooth toward it. */
    private static Keyframe s(float time, float x, float y, float z) {
        // Scale keys appear only in groundSlam's staff. Y goes from 1 at 1.75 s to 0.8 at 1.875 s
        // and back to 1 at 2.0 s, a 20% squash in the 0.25 s around the downstroke, with x and z
        // kept at 1. The first and last keys are both 1, so the squash begins and ends inside that
        // window.
        return new Keyframe(time, KeyframeAnimations.m_253004_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }
}
