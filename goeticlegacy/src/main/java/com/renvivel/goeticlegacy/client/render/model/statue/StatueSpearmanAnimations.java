/*
 * Six skeletal clips are built once, when the class loads, and kept as shared static constants
 * that the model reads by field. Each clip is one builder chain: a length in seconds, then one
 * channel per bone name, then a final build step. Idle and walk add the extra builder step that
 * the class comment ties to looping. Every channel comes from position or rotation and wraps keys
 * made by p or r, so all keys in the file share the same smooth interpolation. Bones are matched
 * by their string names, so renaming a bone in the geometry needs the same rename here.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe clips of the spearman statue (bones of StatueSpearmanGeometry). Lengths follow
 * StatueAnimationProjection: awake runs 2 s, attack 1 s with the thrust just after 0.58333 s,
 * charge 6 s with the lance levelled by 1 s, and die 2.25 s; idle and walk loop. Positions are in
 * pixels with Y up, rotations in degrees.
 */
public final class StatueSpearmanAnimations {
    /** From the dormant crouch over the grounded spear (time 0) up to the standing guard. */
    public static final AnimationDefinition awake = AnimationDefinition.Builder.m_232275_(2.0F)
            .m_232279_("body", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.25F, 25.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F),
                    r(1.75F, -5.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.25F, 25.0F, 0.0F, 0.0F), r(1.0F, 0.0F, -15.0F, 0.0F),
                    r(1.75F, -10.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -30.0F, 0.0F, 10.0F), r(0.25F, -30.0F, 0.0F, 10.0F), r(1.0F, -45.0F, 0.0F, 5.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, -30.0F, 0.0F, -10.0F), r(0.25F, -30.0F, 0.0F, -10.0F), r(1.0F, -10.0F, 0.0F, -10.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, -45.0F, 0.0F, 0.0F), r(0.25F, -45.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 20.0F, 0.0F, 0.0F), r(0.25F, 20.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("statue", position(p(0.0F, 0.0F, -3.0F, 0.0F), p(0.25F, 0.0F, -3.0F, 0.0F), p(1.0F, 0.0F, -1.0F, 0.0F),
                    p(2.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Standing guard: slow breathing, the spear swaying a little. */
    public static final AnimationDefinition idle = AnimationDefinition.Builder.m_232275_(4.0F).m_232274_()
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 2.0F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -2.5F, 0.0F, 0.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, -3.0F, 0.0F, 2.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 2.0F, 0.0F, -2.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("piker", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(2.0F, 0.0F, 0.0F, 2.0F), r(4.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** One stride; StatueModel plays it at half speed. */
    public static final AnimationDefinition walk = AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
            .m_232279_("right_leg", rotation(r(0.0F, 25.0F, 0.0F, 0.0F), r(0.5F, -25.0F, 0.0F, 0.0F), r(1.0F, 25.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, -25.0F, 0.0F, 0.0F), r(0.5F, 25.0F, 0.0F, 0.0F), r(1.0F, -25.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, -10.0F, 0.0F, 0.0F), r(0.5F, 5.0F, 0.0F, 0.0F), r(1.0F, -10.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 15.0F, 0.0F, 0.0F), r(0.5F, -15.0F, 0.0F, 0.0F), r(1.0F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 2.5F, 5.0F, 0.0F), r(0.5F, 2.5F, -5.0F, 0.0F), r(1.0F, 2.5F, 5.0F, 0.0F)))
            .m_232279_("statue", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.25F, 0.0F, 0.75F, 0.0F), p(0.5F, 0.0F, 0.0F, 0.0F),
                    p(0.75F, 0.0F, 0.75F, 0.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Draws the spear back (to 0.58333 s), drives it forward (0.7 s) and recovers by 1 s. */
    public static final AnimationDefinition attack = AnimationDefinition.Builder.m_232275_(1.0F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.58333F, 35.0F, 20.0F, 10.0F), r(0.7F, -85.0F, -10.0F, 0.0F),
                    r(0.85F, -85.0F, -10.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("piker", position(p(0.0F, 0.0F, 0.0F, 0.0F), p(0.58333F, 0.0F, 0.0F, 3.0F), p(0.7F, 0.0F, 0.0F, -6.0F),
                    p(0.85F, 0.0F, 0.0F, -6.0F), p(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.58333F, -5.0F, -25.0F, 0.0F), r(0.7F, 10.0F, 20.0F, 0.0F),
                    r(0.85F, 10.0F, 20.0F, 0.0F), r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.58333F, -40.0F, 0.0F, -20.0F), r(0.7F, 20.0F, 0.0F, -10.0F),
                    r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.58333F, 15.0F, 0.0F, 0.0F), r(0.7F, 20.0F, 0.0F, 0.0F),
                    r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.58333F, -10.0F, 0.0F, 0.0F), r(0.7F, -25.0F, 0.0F, 0.0F),
                    r(1.0F, 0.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Lowers the spear and leans in over the first second, then runs with it levelled to 6 s. */
    public static final AnimationDefinition charge = AnimationDefinition.Builder.m_232275_(6.0F)
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -75.0F, -15.0F, 0.0F), r(6.0F, -75.0F, -15.0F, 0.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -50.0F, 20.0F, 0.0F), r(6.0F, -50.0F, 20.0F, 0.0F)))
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F), r(6.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F), r(6.0F, -20.0F, 0.0F, 0.0F)))
            .m_232279_("right_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, 20.0F, 0.0F, 0.0F), r(1.25F, -35.0F, 0.0F, 0.0F),
                    r(1.5F, 35.0F, 0.0F, 0.0F), r(1.75F, -35.0F, 0.0F, 0.0F), r(2.0F, 35.0F, 0.0F, 0.0F),
                    r(2.25F, -35.0F, 0.0F, 0.0F), r(2.5F, 35.0F, 0.0F, 0.0F), r(2.75F, -35.0F, 0.0F, 0.0F),
                    r(3.0F, 35.0F, 0.0F, 0.0F), r(3.25F, -35.0F, 0.0F, 0.0F), r(3.5F, 35.0F, 0.0F, 0.0F),
                    r(3.75F, -35.0F, 0.0F, 0.0F), r(4.0F, 35.0F, 0.0F, 0.0F), r(4.25F, -35.0F, 0.0F, 0.0F),
                    r(4.5F, 35.0F, 0.0F, 0.0F), r(4.75F, -35.0F, 0.0F, 0.0F), r(5.0F, 35.0F, 0.0F, 0.0F),
                    r(5.25F, -35.0F, 0.0F, 0.0F), r(5.5F, 35.0F, 0.0F, 0.0F), r(5.75F, -35.0F, 0.0F, 0.0F),
                    r(6.0F, 20.0F, 0.0F, 0.0F)))
            .m_232279_("left_leg", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(1.0F, -20.0F, 0.0F, 0.0F), r(1.25F, 35.0F, 0.0F, 0.0F),
                    r(1.5F, -35.0F, 0.0F, 0.0F), r(1.75F, 35.0F, 0.0F, 0.0F), r(2.0F, -35.0F, 0.0F, 0.0F),
                    r(2.25F, 35.0F, 0.0F, 0.0F), r(2.5F, -35.0F, 0.0F, 0.0F), r(2.75F, 35.0F, 0.0F, 0.0F),
                    r(3.0F, -35.0F, 0.0F, 0.0F), r(3.25F, 35.0F, 0.0F, 0.0F), r(3.5F, -35.0F, 0.0F, 0.0F),
                    r(3.75F, 35.0F, 0.0F, 0.0F), r(4.0F, -35.0F, 0.0F, 0.0F), r(4.25F, 35.0F, 0.0F, 0.0F),
                    r(4.5F, -35.0F, 0.0F, 0.0F), r(4.75F, 35.0F, 0.0F, 0.0F), r(5.0F, -35.0F, 0.0F, 0.0F),
                    r(5.25F, 35.0F, 0.0F, 0.0F), r(5.5F, -35.0F, 0.0F, 0.0F), r(5.75F, 35.0F, 0.0F, 0.0F),
                    r(6.0F, -20.0F, 0.0F, 0.0F)))
            .m_232282_();

    /** Staggers back, then topples forward onto its face and lies there. */
    public static final AnimationDefinition die = AnimationDefinition.Builder.m_232275_(2.25F)
            .m_232279_("body", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -15.0F, 0.0F, 0.0F), r(1.0F, 10.0F, 0.0F, 0.0F),
                    r(2.25F, 10.0F, 0.0F, 0.0F)))
            .m_232279_("statue", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -5.0F, 0.0F, 0.0F), r(1.5F, 85.0F, 0.0F, 0.0F),
                    r(2.25F, 85.0F, 0.0F, 0.0F)))
            .m_232279_("head", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -20.0F, 0.0F, 0.0F), r(1.5F, 15.0F, 0.0F, 0.0F),
                    r(2.25F, 15.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -30.0F, 0.0F, 20.0F), r(1.5F, -150.0F, 0.0F, 10.0F),
                    r(2.25F, -150.0F, 0.0F, 10.0F)))
            .m_232279_("left_arm", rotation(r(0.0F, 0.0F, 0.0F, 0.0F), r(0.3F, -30.0F, 0.0F, -20.0F), r(1.5F, -150.0F, 0.0F, -10.0F),
                    r(2.25F, -150.0F, 0.0F, -10.0F)))
            .m_232282_();

    /**
     * There are no instances. The class only carries the clip constants and the four helpers that
     * build them.
     */
    private StatueSpearmanAnimations() {
    }

    /**
     * Builds a channel that shifts a bone's offset. Only three tracks use it: statue in awake,
     * statue in walk, and piker in attack. Die tilts statue through rotation instead, and charge
     * has no offset track at all.
     */
    private static AnimationChannel position(Keyframe... keyframes) {
        // Keys are handed over in the order they are written. Each track therefore lists them by
        // rising time, starting at 0 and, everywhere in this file, ending exactly at its clip's
        // length.
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    /**
     * Builds a channel that turns a bone, and every track outside the three offset tracks uses it.
     * In charge, each leg alternates between +35 and -35 degrees every 0.25 s. That gives 19 keys
     * from 1.25 to 5.75 s, starting and ending on the same sign, before the leg settles back to
     * ±20 at 6 s.
     */
    private static AnimationChannel rotation(Keyframe... keyframes) {
        // The two legs of charge carry mirrored signs key for key, so the strides stay in opposite
        // phase for the whole run.
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    /** Position key, smooth (Catmull-Rom) toward it. */
    private static Keyframe p(float time, float x, float y, float z) {
        // Offsets go through the library's position helper, so they can be written in the pixel
        // units the class comment gives. In walk's statue track, keys every 0.25 s alternate
        // between 0 and 0.75 in Y. The body therefore lifts 0.75 pixel twice in each one-second
        // stride, once per footfall, and the 0 key at 1.0 s matches the 0 key at 0 so the loop
        // joins without a jump.
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    /** Rotation key in degrees, smooth toward it. */
    private static Keyframe r(float time, float x, float y, float z) {
        // Degrees go through the library's conversion helper, so every rotation here can stay in
        // degrees. The smooth curve also reads the keys on either side of a segment, so two equal
        // keys need not hold perfectly still. In awake, body has 25 at 0 and 0.25 s and 10 at 1 s.
        // With neighbours 25, 25, 25, 10, the Catmull-Rom formula gives 25 + 0.5 × (15 × 0.25 − 15
        // × 0.125) = 25.9375 at 0.125 s, a slight bow before the lean eases off.
        return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }
}
