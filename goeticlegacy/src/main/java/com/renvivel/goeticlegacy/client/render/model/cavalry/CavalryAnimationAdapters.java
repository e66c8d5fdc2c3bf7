/*
 * Builds trimmed copies of the cavalry throw and shield animations that keep only the keyframe
 * channels of chosen bones, so one clip can drive just the arm and shield, just the rider's
 * throwing bones, or just the horse legs. MOUNTED_THROW is the whole clip, unfiltered.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import java.util.Set;

import net.minecraft.client.animation.AnimationDefinition;

public final class CavalryAnimationAdapters {
    public static final AnimationDefinition MOUNTED_SHIELD =
        only(SageCavalryV2Animations.preview_raise_shield, Set.of("left_arm", "shield"));
    public static final AnimationDefinition FOOT_THROW =
        only(SageCavalryV2Animations.throw_in_charge, Set.of(
            "right_arm", "piker", "bone", "bone2", "bone3", "bone4", "bone5", "bone6", "bone7"));
    public static final AnimationDefinition MOUNTED_THROW = SageCavalryV2Animations.throw_in_charge;
    public static final AnimationDefinition MOUNTED_THROW_LEGS_SLOW =
        only(SageCavalryV2Animations.throw_in_charge, Set.of(
            "horse_left_front_leg", "horse_right_front_leg", "horse_left_hind_leg", "horse_right_hind_leg"));

    private CavalryAnimationAdapters() {
    }

    /**
     * Takes the source's length, then walks its bone-to-channels map and copies every channel of
     * each bone named in the set. Bones not in the set get no channels, and set names the clip
     * lacks add nothing.
     */
    private static AnimationDefinition only(AnimationDefinition source, Set<String> bones) {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(source.f_232255_());
        source.f_232257_().forEach((bone, channels) -> {
            if (bones.contains(bone)) {
                channels.forEach(channel -> builder.m_232279_(bone, channel));
            }
        });
        return builder.m_232282_();
    }
}
