// Stand-in for net.minecraft.client.animation.AnimationDefinition (host/library type; only what the mod uses).
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A keyframe animation: its length in seconds, whether it loops, and the channels of each bone. */
public record AnimationDefinition(float f_232255_, boolean f_232256_, Map<String, List<AnimationChannel>> f_232257_) {
    public static class Builder {
        private final float length;
        private final Map<String, List<AnimationChannel>> animationByBone = new LinkedHashMap<>();
        private boolean looping;

        private Builder(float length) {
            this.length = length;
        }

        public static Builder m_232275_(float lengthInSeconds) {
            return new Builder(lengthInSeconds);
        }

        public Builder m_232274_() {
            this.looping = true;
            return this;
        }

        public Builder m_232279_(String bone, AnimationChannel channel) {
            animationByBone.computeIfAbsent(bone, key -> new ArrayList<>()).add(channel);
            return this;
        }

        public AnimationDefinition m_232282_() {
            return new AnimationDefinition(length, looping, animationByBone);
        }
    }
}
