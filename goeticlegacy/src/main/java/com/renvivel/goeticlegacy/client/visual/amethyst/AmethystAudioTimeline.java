package com.renvivel.goeticlegacy.client.visual.amethyst;

/** Clock for the twelve crystal sound cue onsets. */
final class AmethystAudioTimeline {
    static final float END = 9.6f;
    /**
     * Cues 8, 9 and 10 share 5.05 s, so they fire together in one poll.
     */
    static final float[] START = {0.74f, 0.96f, 1.65f, 2.2f, 2.85f, 3.35f, 4.46f, 4.72f,
            5.05f, 5.05f, 5.05f, 5.96f};
    /**
     * next only moves forward, so each cue fires at most once.
     */
    private int next;
    private float last = -1f;

    int poll(float age) {
        // An age earlier than the last poll returns no cues and does not move last back.
        if (!Float.isFinite(age) || age < 0f || age < last) {
            return 0;
        }
        last = age;
        int mask = 0;
        while (next < START.length && START[next] <= age) {
            int index = next++;
            // Cues passed more than 0.12 s ago are skipped instead of played late.
            if (age - START[index] <= 0.12f) {
                mask |= 1 << index;
            }
        }
        return mask;
    }

}
