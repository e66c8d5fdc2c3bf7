/*
 * Chooses which full-screen effect profile is shown and animates its intensity. Callers request
 * and release profiles under a source key. On each frame call, the highest-priority request
 * becomes the visible profile, and intensity rises toward 1 at the fade-in rate while any request
 * remains. Once nothing is requested, intensity falls toward 0 at the visible profile's fade-out
 * rate, and the profile is then cleared. The renderer reads visibleProfile, intensity and
 * elapsedSeconds after calling frame.
 */
package com.renvivel.goeticlegacy.client.render;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class ScreenEffectDirector {
    public enum Profile {
        /**
         * Priority 10, a 0.35 s fade-in and a 0.25 s fade-out.
         */
        SPIRIT_OBSERVATION(10, 0.35F, 0.25F);

        private final int priority;
        private final float fadeInSeconds;
        private final float fadeOutSeconds;

        Profile(int priority, float fadeInSeconds, float fadeOutSeconds) {
            this.priority = priority;
            this.fadeInSeconds = fadeInSeconds;
            this.fadeOutSeconds = fadeOutSeconds;
        }
    }

    /**
     * There is one entry per source, so a repeated request from the same source replaces its
     * earlier profile.
     */
    private static final Map<String, Profile> REQUESTS = new HashMap<>();
    private static Profile visibleProfile;
    private static float intensity;
    private static float elapsedSeconds;
    /**
     * The value 0 marks that no frame has been seen since start-up or clear.
     */
    private static long lastFrameNanos;

    private ScreenEffectDirector() {
    }

    public static void request(String source, Profile profile) {
        REQUESTS.put(source, profile);
    }

    public static void release(String source) {
        REQUESTS.remove(source);
    }

    public static void clear() {
        REQUESTS.clear();
        visibleProfile = null;
        intensity = 0.0F;
        elapsedSeconds = 0.0F;
        lastFrameNanos = 0L;
    }

    public static void frame(long nowNanos) {
        Profile requested = resolve();
        // The first frame only records the time and shows any requested profile. Intensity does
        // not change until a delta is available.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = nowNanos;
            if (requested != null) {
                visibleProfile = requested;
            }
            return;
        }
        // Converts the delta to seconds, capped at 0.1 s so a stall cannot jump a fade forward. At
        // 60 fps (about 0.0167 s) a 0.35 s fade-in adds roughly 0.048 per frame and reaches 1
        // after about 21 frames.
        float delta = (float) Math.min((nowNanos - lastFrameNanos) / 1_000_000_000.0D, 0.1D);
        lastFrameNanos = nowNanos;

        if (requested != null) {
            // Switching to a different profile restarts its elapsed time but keeps the current
            // intensity.
            if (visibleProfile != requested) {
                visibleProfile = requested;
                elapsedSeconds = 0.0F;
            }
            intensity = Math.min(1.0F, intensity + delta / requested.fadeInSeconds);
            elapsedSeconds += delta;
        } else if (visibleProfile != null) {
            // Starting from 1, a 0.25 s fade-out reaches 0 after about 15 frames at 60 fps. The
            // profile is then cleared.
            intensity = Math.max(0.0F, intensity - delta / visibleProfile.fadeOutSeconds);
            elapsedSeconds += delta;
            if (intensity <= 0.0F) {
                visibleProfile = null;
                elapsedSeconds = 0.0F;
            }
        }
    }

    @Nullable
    public static Profile visibleProfile() {
        return visibleProfile;
    }

    public static float intensity() {
        return intensity;
    }

    public static float elapsedSeconds() {
        return elapsedSeconds;
    }

    @Nullable
    private static Profile resolve() {
        Profile selected = null;
        for (var profile : REQUESTS.values()) {
            // Because the comparison is a strict greater-than, the first of several equal-priority
            // profiles in HashMap iteration order wins. With no requests the result is null.
            if (selected == null || profile.priority > selected.priority) {
                selected = profile;
            }
        }
        return selected;
    }
}
