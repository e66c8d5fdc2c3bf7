/*
 * Each clip is a static AnimationDefinition built once, when the class loads. r and p make single
 * keys, and rotation and position group those keys into a channel for one named bone. Each builder
 * chain sets the clip length, marks the looping clips, adds one channel per bone and then builds.
 * stride generates the repeating gallop keys for the four leg channels of preview_charge. Every
 * key uses the same smooth interpolation, so the pose between keys follows a curve through the
 * neighbouring keys rather than straight lines. The class holds data only and has no playback
 * logic.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe clips of the mounted cavalry rig (SageCavalryMountedModel). idle, walk, run and guarded
 * walk loop; the horse_ channels of preview_walk double as the horse gait layered under other
 * clips. preview_lance_thrust is 20 ticks with the strike at tick 11.666, preview_charge 120 ticks
 * with the lance levelled by tick 11.334, matching actionClipTicks. Positions are in pixels with Y
 * up, rotations in degrees.
 */
public final class SageCavalryMountedAnimations {
    /**
     * A 4-second idle loop. At the 2 s midpoint the horse's head pitches 5 degrees and its tail
     * swings from +5 to -5 degrees about z, while the rider leans 2 degrees and the rider's head
     * tilts -2.5 degrees and turns 5. The keys at 0 and 4 s are equal, so the loop wraps without a
     * jump.
     */
    public static final AnimationDefinition preview_idle = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("horse_head_parts", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 5.0F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_tail", rotation(r(0.0F, 0.0F, 0.0F, 5.0F), r(2.0F, 0.0F, 0.0F, -5.0F), r(4.0F, 0.0F, 0.0F, 5.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 2.0F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -2.5F, 5.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * A 1-second walk loop in which the legs move in diagonal pairs: left front and right hind go
     * +20, -20, +20 degrees while the other pair runs the mirror of that. At 0.25 and 0.75 s the
     * horse body rises 0.5 pixels, the head nods 5 degrees and the rider leans 2.5, which gives
     * two bobs per stride. Meanwhile the tail lifts from 10 to 15 degrees and back.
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
            .m_232279_("horse_tail", rotation(r(0.0F, 10.0F, 0.0F, 0.0F), r(0.5F, 15.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.25F, 2.5F, 0.0F, 0.0F), r(0.5F, 0.0F, 0.0F, 0.0F),
                    r(0.75F, 2.5F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Gallop with the lance levelled and the rider leaning in. */
    public static final AnimationDefinition preview_run_lance = AnimationDefinition.Builder.m_232275_(0.6F).m_232274_()
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, -40.0F, 0.0F, 0.0F), r(0.3F, 35.0F, 0.0F, 0.0F), r(0.6F, -40.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, -30.0F, 0.0F, 0.0F), r(0.3F, 40.0F, 0.0F, 0.0F), r(0.6F, -30.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_hind_leg", rotation(r(0.0F, 35.0F, 0.0F, 0.0F), r(0.3F, -30.0F, 0.0F, 0.0F), r(0.6F, 35.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_hind_leg", rotation(r(0.0F, 30.0F, 0.0F, 0.0F), r(0.3F, -35.0F, 0.0F, 0.0F), r(0.6F, 30.0F, 0.0F, 0.0F)))
            .m_232279_("horse_body", rotation(r(0.0F, -5.0F, 0.0F, 0.0F), r(0.3F, 5.0F, 0.0F, 0.0F), r(0.6F, -5.0F, 0.0F, 0.0F)))
            .m_232279_("horse_head_parts", rotation(r(0.0F, 10.0F, 0.0F, 0.0F), r(0.3F, -5.0F, 0.0F, 0.0F), r(0.6F, 10.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 15.0F, 0.0F, 0.0F), r(0.3F, 20.0F, 0.0F, 0.0F), r(0.6F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -70.0F, -10.0F, 0.0F), r(0.6F, -70.0F, -10.0F, 0.0F)))
            .m_232282_();

    /** Walking with the shield raised before the rider. */
    public static final AnimationDefinition preview_walk_guard = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("horse_left_front_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_hind_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.5F, -20.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_right_front_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_hind_leg", rotation(r(0.0F, -20.0F, 0.0F, 0.0F), r(0.5F, 20.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -75.0F, 25.0F, 0.0F), r(0.5F, -72.5F, 25.0F, 0.0F), r(1.0F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, -20.0F, 0.0F), r(1.0F, 0.0F, -20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 5.0F, 0.0F, 0.0F), r(0.5F, 7.5F, 0.0F, 0.0F), r(1.0F, 5.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Brings the shield up before the rider and holds it. */
    public static final AnimationDefinition preview_raise_shield = AnimationDefinition.Builder.m_232275_(0.79167F)
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.41667F, -85.0F, 30.0F, 0.0F), r(0.79167F, -75.0F, 25.0F, 0.0F)))
            .m_232279_("shield", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.41667F, 0.0F, -25.0F, 0.0F), r(0.79167F, 0.0F, -20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.79167F, 5.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Draws the lance back, strikes at 0.5833 s (tick 11.666) and recovers by 1 s. */
    public static final AnimationDefinition preview_lance_thrust = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.45F, 30.0F, 20.0F, 10.0F), r(0.5833F, -90.0F, -10.0F, 0.0F),
                    r(0.75F, -90.0F, -10.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("piker", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.45F, 0.0F, 0.0F, 3.0F), p(0.5833F, 0.0F, 0.0F, -8.0F),
                    p(0.75F, 0.0F, 0.0F, -8.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.45F, -5.0F, -20.0F, 0.0F), r(0.5833F, 15.0F, 15.0F, 0.0F),
                    r(0.75F, 15.0F, 15.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_head_parts", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5833F, -10.0F, 0.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * Lowers the lance and gathers the horse over 0.5667 s (tick 11.334), then gallops with the
     * lance levelled until 6 s.
     */
    public static final AnimationDefinition preview_charge = AnimationDefinition.Builder.m_232275_(6.0F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5667F, -75.0F, -10.0F, 0.0F), r(6.0F, -75.0F, -10.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5667F, 20.0F, 0.0F, 0.0F), r(6.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.5667F, -15.0F, 0.0F, 0.0F), r(6.0F, -15.0F, 0.0F, 0.0F)))
            .m_232279_("horse_reference", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.35F, -12.0F, 0.0F, 0.0F), r(0.5667F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("horse_left_front_leg", rotation(stride(0.5667F, 6.0F, 0.6F, 40.0F, false)))
            .m_232279_("horse_right_front_leg", rotation(stride(0.5667F, 6.0F, 0.6F, 35.0F, false)))
            .m_232279_("horse_left_hind_leg", rotation(stride(0.5667F, 6.0F, 0.6F, 35.0F, true)))
            .m_232279_("horse_right_hind_leg", rotation(stride(0.5667F, 6.0F, 0.6F, 30.0F, true)))
            .m_232282_();

    /**
     * Holds clip constants only and is never instantiated.
     */
    private SageCavalryMountedAnimations() {
    }

    /**
     * Leg swing keys from start to end: at rest at start, then swinging between +amplitude and
     * -amplitude every half period (opposite first when reversed), back at rest at end.
     */
    private static Keyframe[] stride(float start, float end, float period, float amplitude, boolean reversed) {
        // Worked case, preview_charge's stride(0.5667, 6.0, 0.6, 40, false): it yields 0 at
        // 0.5667, -40 at 0.8667, +40 at 1.1667 and so on every 0.3 s, with 18 swing keys ending at
        // +40 near 5.9667, then 0 at 6.0, for 20 keys in all.
        List<Keyframe> keys = new ArrayList<>();
        // The rest key at start lets the leg ease out of neutral into its first swing, so a stride
        // can begin partway into a clip.
        keys.add(r(start, 0.0F, 0.0F, 0.0F));
        int step = 0;
        // Places one key every half period after start and stops before end. The loop needs a
        // positive period to advance. When end minus start is no more than half a period it adds
        // nothing, leaving only the two rest keys.
        for (float t = start + period / 2.0F; t < end; t += period / 2.0F, step++) {
            // Without reversal, even steps get -1 and odd steps +1, and reversal flips both. A
            // front leg of amplitude 40 therefore goes -40, +40, -40, while a reversed hind leg of
            // 35 goes +35, -35, keeping the pairs out of phase.
            float sign = (step % 2 == 0) != reversed ? -1.0F : 1.0F;
            keys.add(r(t, sign * amplitude, 0.0F, 0.0F));
        }
        // The closing rest key puts the leg back at neutral by end, whichever sign the last swing
        // key had.
        keys.add(r(end, 0.0F, 0.0F, 0.0F));
        // AnimationChannel takes its keys as varargs, so the list becomes an array.
        return keys.toArray(new Keyframe[0]);
    }

    private static AnimationChannel position(Keyframe... keyframes) {
        // Marks the keys as a translation channel; the values come from p, in pixels.
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    private static AnimationChannel rotation(Keyframe... keyframes) {
        // Marks the keys as a rotation channel; the values come from r, in degrees.
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    /** Position key, smooth (Catmull-Rom) toward it. */
    private static Keyframe p(float time, float x, float y, float z) {
        // The library helper turns the pixel offsets into the vector stored on the key.
        // Catmull-Rom curves through the neighbouring keys, so a pose can swing past a key when
        // the keys on either side differ sharply.
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, smooth toward it. */
    private static Keyframe r(float time, float x, float y, float z) {
        // The library helper converts the degrees into the radians that model parts rotate by.
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }
}
