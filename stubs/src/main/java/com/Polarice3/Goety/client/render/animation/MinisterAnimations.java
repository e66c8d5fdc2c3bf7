// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.animation.MinisterAnimations (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render.animation;

import net.minecraft.client.animation.AnimationDefinition;

public class MinisterAnimations {
    /** The speech animation: its 2.5 second length, without the keyframes, which are drawing only. */
    public static final AnimationDefinition SPEECH = AnimationDefinition.Builder.m_232275_(2.5F).m_232282_();
}
