package com.renvivel.goeticlegacy.client.visual.amethyst;

/** Timing helpers for the amethyst-reading effect. */
public final class AmethystTimeline {
    public static final float BURST = 5.05f, FLASH_END = 5.195f;
    /**
     * END at 6.6 s matches the 132-tick acceptance window in receive.
     */
    public static final float REWARD = 5.96f, END = 6.6f;
    private AmethystTimeline() {}

    public static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
    /**
     * Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5; input is clamped to [0, 1].
     */
    public static float smooth(float value) { value = clamp(value); return value * value * (3f - 2f * value); }

    /** Smooth rise from riseBegin to riseEnd, multiplied by a smooth fall from fallBegin to fallEnd. */
    public static float env(float age, float riseBegin, float riseEnd, float fallBegin, float fallEnd) {
        // Each begin/end pair must differ, or the division is by zero.
        return smooth((age - riseBegin) / (riseEnd - riseBegin))
                * (1f - smooth((age - fallBegin) / (fallEnd - fallBegin)));
    }

    /** True inside [BURST, FLASH_END). */
    public static boolean flash(float age) { return age >= BURST && age < FLASH_END; }

    /** Brightens between 2 s and 3.6 s and fades out shortly after the burst. */
    public static float warmth(float age) { return env(age, 2f, 3.6f, BURST, 5.30f); }

    /** Gathering ramp leading into the burst. */
    public static float gather(float age) {
        // Rises from 4.46 to 4.88 s and falls from BURST to 5.21 s.
        return smooth((age - 4.46f) / 0.42f) * (1f - smooth((age - BURST) / 0.16f));
    }
    public static float release(float age) {
        return smooth((age - 4.88f) / 0.17f) * (1f - smooth((age - BURST) / 0.16f));
    }

    // Overlapping sinusoids around 0.88, remaining within +/-0.12.
    public static float wave(float age) {
        // Stays between 0.76 and 1.00.
        return 0.88f + 0.09f * (float) Math.sin(age * 8.0f) + 0.03f * (float) Math.sin(13.7 * age);
    }
    public static float charge(float age) { return env(age, 0.85f, 1.5f, 5.04f, 5.14f); }
    public static float energy(float age) {
        // The multiplier climbs from 1.1 to 3.4, reached at 5.02 s.
        return charge(age) * (1.1f + smooth((age - 3.7f) / 1.32f) * 2.3f) * wave(age);
    }

    /** Short glare pulse, delayed 2 ms per index and lasting 0.75 s. */
    public static float glare(float age, int index) {
        float local = age - index * 0.002f;
        if (local < 0.0f || local >= 0.75f) return 0.0f;
        float rise = smooth(local / 0.022f);
        // Decays at rate 7 after the 22 ms rise: 0.1 s later it is about 0.50.
        float after = (float) Math.exp(-Math.max(0.0f, local - 0.022f) * 7.0f);
        return rise * after * (1.0f - smooth((local - 0.48f) / 0.27f));
    }
}
