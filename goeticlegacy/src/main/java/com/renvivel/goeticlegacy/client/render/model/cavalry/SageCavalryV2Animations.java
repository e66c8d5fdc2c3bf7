/*
 * Each clip is a static AnimationDefinition built once, when the class loads. r and p create
 * individual keys, rotation and position bundle keys into a channel for one named bone, and each
 * builder chain sets the clip length, adds the channels and builds. The charge's four leg channels
 * come from stride rather than from written keys, so changing its start, end or period retimes the
 * whole gallop at once. A bone can carry more than one channel; horse_reference in die takes both
 * a rotation and a position. The raise, guarded walk and lower shield clips share their poses at
 * the joins, so they can follow one another without a jump, and the class holds data only.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe clips of the cavalry rig (SageCavalryV2Model), timed to CavalryActions: the thrust
 * strikes at tick 9 of 20, the rearing stomp lands at tick 35 of 40, the charge follows
 * chargeSeconds (lance levelled at 1 s, gallop to 5.5 s, held to 6.4 s), the shield is up by
 * 0.79167 s and the throw (played 1.5 times fast) lets go at 2.1 s, tick 28. idle, walk and
 * guarded walk loop. Positions are in pixels with Y up, rotations in degrees.
 */
public final class SageCavalryV2Animations {
    /**
     * A 4-second idle loop. At the 2 s midpoint the horse's head pitches 5 degrees and its tail
     * swings from +5 to -5 degrees about z. At the same point the rider leans forward 2 degrees
     * and the rider's head tilts -2.5 degrees and turns -5. The keys at 0 and 4 s are identical,
     * so the loop closes without a jump.
     */
    public static final AnimationDefinition preview_idle = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("horse_head_parts", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 5.0F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_tail", rotation(r(0.0F, 0.0F, 0.0F, 5.0F), r(2.0F, 0.0F, 0.0F, -5.0F), r(4.0F, 0.0F, 0.0F, 5.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 2.0F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -2.5F, -5.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * A 1-second stride. The left front and right hind legs swing together from +20 to -20 degrees
     * and back, while the other diagonal pair does the opposite. The horse body rises 0.5 pixels
     * at 0.25 and 0.75 s, so it bobs twice per stride, in step with the 5-degree head nods and the
     * rider's 2.5-degree lean.
     */
    public static final AnimationDefinition preview_walk = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_hind_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_hind_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_head_parts", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 5.0F, 0.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F),
                    r(0.75F, 5.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_body", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, 0.5F, 0.0F), p(0.5F, 0.0F, 0.0F, 0.0F),
                    p(0.75F, 0.0F, 0.5F, 0.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 2.5F, 0.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F),
                    r(0.75F, 2.5F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * The walk's leg cycle with the shield held up. The left arm sits at -75 degrees pitch and 25
     * yaw and dips to -72.5 at mid-stride, the shield stays turned -20 degrees about y, and the
     * rider leans 5 to 7.5. The arm, shield and body values at 0 s equal the final keys of
     * preview_raise_shield and the first keys of preview_lower_shield, so switching among the
     * three clips keeps the pose continuous.
     */
    public static final AnimationDefinition preview_walk_guard = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_hind_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_hind_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -75.0F, 25.0F, 0.0F), r(0.5F, -72.5F, 25.0F, 0.0F), r(1.0F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, -20.0F, 0.0F), r(1.0F, 0.0F, -20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 5.0F, 0.0F, 0.0F), r(0.5F, 7.5F, 0.0F, 0.0F), r(1.0F, 5.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** SHIELD_BASH: the horse rears (front up by 1 s) and stamps down at 1.75 s, tick 35. */
    public static final AnimationDefinition preview_idle_lifthorse = AnimationDefinition.Builder.m_232275_(2.0F)
            .m_232279_("horse_reference", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -35.0F, 0.0F, 0.0F), r(1.5F, -35.0F, 0.0F, 0.0F),
                    r(1.75F, 2.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -60.0F, 0.0F, 0.0F), r(1.25F, -20.0F, 0.0F, 0.0F),
                    r(1.5F, -60.0F, 0.0F, 0.0F), r(1.75F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -30.0F, 0.0F, 0.0F), r(1.25F, -65.0F, 0.0F, 0.0F),
                    r(1.5F, -30.0F, 0.0F, 0.0F), r(1.75F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_hind_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 30.0F, 0.0F, 0.0F), r(1.5F, 30.0F, 0.0F, 0.0F),
                    r(1.75F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_hind_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 30.0F, 0.0F, 0.0F), r(1.5F, 30.0F, 0.0F, 0.0F),
                    r(1.75F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_head_parts", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F), r(1.75F, 15.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 30.0F, 0.0F, 0.0F), r(1.5F, 30.0F, 0.0F, 0.0F),
                    r(1.75F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Follows chargeSeconds: lance down and horse gathered by 1 s, gallop to 5.5 s, easing to a halt by 6.4 s. */
    public static final AnimationDefinition preview_charge = AnimationDefinition.Builder.m_232275_(6.4F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -75.0F, -10.0F, 0.0F), r(5.5F, -75.0F, -10.0F, 0.0F),
                    r(6.4F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F), r(5.5F, 20.0F, 0.0F, 0.0F),
                    r(6.4F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -15.0F, 0.0F, 0.0F), r(5.5F, -15.0F, 0.0F, 0.0F),
                    r(6.4F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_reference", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.6F, -12.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F),
                    r(5.5F, 0.0F, 0.0F, 0.0F), r(5.9F, 6.0F, 0.0F, 0.0F), r(6.4F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_front_leg", rotation(stride(1.0F, 5.5F, 0.6F, 40.0F, false)))
            .m_232279_("horse_right_front_leg", rotation(stride(1.0F, 5.5F, 0.6F, 35.0F, false)))
            .m_232279_("horse_left_hind_leg", rotation(stride(1.0F, 5.5F, 0.6F, 35.0F, true)))
            .m_232279_("horse_right_hind_leg", rotation(stride(1.0F, 5.5F, 0.6F, 30.0F, true)))
            .m_232282_();

    /** Draws the lance back, strikes at 0.45 s (tick 9), holds to tick 13 and recovers by 1 s. */
    public static final AnimationDefinition preview_lance_thrust = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, 30.0F, 20.0F, 10.0F), r(0.45F, -90.0F, -10.0F, 0.0F),
                    r(0.65F, -90.0F, -10.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("piker", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.3F, 0.0F, 0.0F, 3.0F), p(0.45F, 0.0F, 0.0F, -8.0F),
                    p(0.65F, 0.0F, 0.0F, -8.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -5.0F, -20.0F, 0.0F), r(0.45F, 15.0F, 15.0F, 0.0F),
                    r(0.65F, 15.0F, 15.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** The shield comes up before the rider and stays; CavalryAnimationAdapters keeps only left_arm and shield. */
    public static final AnimationDefinition preview_raise_shield = AnimationDefinition.Builder.m_232275_(0.79167F)
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.41667F, -85.0F, 30.0F, 0.0F), r(0.79167F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.41667F, 0.0F, -25.0F, 0.0F), r(0.79167F, 0.0F, -20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.79167F, 5.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** SHIELD_RELEASE: from the raised shield back to rest. */
    public static final AnimationDefinition preview_lower_shield = AnimationDefinition.Builder.m_232275_(0.5F)
            .m_232279_("left_arm", rotation(r(0.0F, -75.0F, 25.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, -20.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 5.0F, 0.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** The horse buckles and falls on its side, the rider slumping with it. */
    public static final AnimationDefinition die = AnimationDefinition.Builder.m_232275_(2.25F)
            .m_232279_("horse_reference", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, 10.0F, 0.0F, 0.0F), r(1.5F, 10.0F, 0.0F, 80.0F),
                    r(2.25F, 10.0F, 0.0F, 80.0F)))
            .m_232279_("horse_reference", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.5F, 0.0F, -3.0F, 0.0F), p(1.5F, 0.0F, -8.0F, 0.0F),
                    p(2.25F, 0.0F, -8.0F, 0.0F)))
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, 60.0F, 0.0F, 0.0F), r(2.25F, 30.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, 60.0F, 0.0F, 0.0F), r(2.25F, 40.0F, 0.0F, 0.0F)))
            .m_232279_("horse_head_parts", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(2.25F, 30.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5F, -15.0F, 0.0F, 0.0F), r(1.5F, 30.0F, 0.0F, -20.0F),
                    r(2.25F, 30.0F, 0.0F, -20.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.5F, 25.0F, 0.0F, 0.0F), r(2.25F, 25.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * The lance is drawn back over the shoulder (to 2.0 s), hurled at 2.1 s (tick 28 at 1.5
     * speed) and the arm follows through; the horse braces its legs.
     */
    public static final AnimationDefinition throw_in_charge = AnimationDefinition.Builder.m_232275_(3.20833F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.2F, -150.0F, 10.0F, 15.0F), r(2.0F, -170.0F, 15.0F, 20.0F),
                    r(2.1F, -60.0F, -10.0F, 0.0F), r(2.5F, -40.0F, -10.0F, 0.0F), r(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("piker", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(2.0F, 0.0F, 2.0F, 4.0F), p(2.1F, 0.0F, 0.0F, -24.0F),
                    p(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -15.0F, -25.0F, 0.0F), r(2.1F, 20.0F, 20.0F, 0.0F),
                    r(2.5F, 15.0F, 15.0F, 0.0F), r(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.5F, -20.0F, 0.0F, 0.0F), r(2.5F, -20.0F, 0.0F, 0.0F),
                    r(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.5F, -15.0F, 0.0F, 0.0F), r(2.5F, -15.0F, 0.0F, 0.0F),
                    r(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_hind_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.5F, 15.0F, 0.0F, 0.0F), r(2.5F, 15.0F, 0.0F, 0.0F),
                    r(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_hind_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.5F, 10.0F, 0.0F, 0.0F), r(2.5F, 10.0F, 0.0F, 0.0F),
                    r(3.20833F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * Holds clip constants only and is never instantiated.
     */
    private SageCavalryV2Animations() {
    }

    /**
     * Leg swing keys from start to end: at rest at start, then swinging between +amplitude and
     * -amplitude every half period (opposite first when reversed), back at rest at end.
     */
    private static Keyframe[] stride(float start, float end, float period, float amplitude, boolean reversed) {
        // Worked case for the charge, stride(1.0, 5.5, 0.6, 40, false). It gives 0 at 1.0, -40 at
        // 1.3, +40 at 1.6, -40 at 1.9 and onward every 0.3 s while below 5.5, then 0 at 5.5. This
        // lines the gallop up with the lance levelled at 1 s and the halt that eases in after 5.5
        // s.
        List<Keyframe> keys = new ArrayList<>();
        // The leading rest key means the leg starts its first swing from neutral at start, not
        // from whatever an earlier key held.
        keys.add(r(start, 0.0F, 0.0F, 0.0F));
        int step = 0;
        // Each pass moves t on by half a period and counts one step; the loop ends before t
        // reaches end. A positive period is needed for t to advance. If end minus start is at most
        // half a period, no swing keys are added and only the two rest keys remain.
        for (float t = start + period / 2.0F; t < end; t += period / 2.0F, step++) {
            // A true comparison gives -1: with reversed false that happens on even steps, with
            // reversed true on odd steps. So a non-reversed leg leads with -amplitude, a reversed
            // one with +amplitude, and front and hind legs stay half a swing apart.
            float sign = (step % 2 == 0) != reversed ? -1.0F : 1.0F;
            // Only the x rotation swings; y and z stay 0, so each leg pivots fore and aft in one
            // plane.
            keys.add(r(t, sign * amplitude, 0.0F, 0.0F));
        }
        // The leg returns to rest exactly at end, whatever the sign of its last swing key.
        keys.add(r(end, 0.0F, 0.0F, 0.0F));
        // The list becomes an array to feed AnimationChannel's varargs.
        return keys.toArray(new Keyframe[0]);
    }

    /**
     * Wraps keys as a translation channel; each value is a p key in pixels with Y up.
     */
    private static AnimationChannel position(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    /**
     * Wraps keys as a rotation channel; each value is an r key in degrees.
     */
    private static AnimationChannel rotation(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    /** Position key, smooth (Catmull-Rom) toward it. */
    private static Keyframe p(float time, float x, float y, float z) {
        // The library helper builds the stored vector from the pixel offsets. With Catmull-Rom the
        // curve passes through each key but takes its shape from the neighbouring keys, so sharp
        // changes such as the throw's jump from 2.0 to 2.1 s can swing past a key.
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, smooth toward it. */
    private static Keyframe r(float time, float x, float y, float z) {
        // The library helper turns degrees into the radians model parts rotate by; the
        // interpolation matches p, so rotation and position channels move on the same kind of
        // curve.
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }
}
