/*
 * Turns a seal charge's elapsed seconds into animation factors for one frame. Once the charge has
 * stopped, time is frozen at the stop age, and the fade-out is driven by the seconds elapsed since
 * the stop.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

final class PlayerSealTimeline {
    static final float COMPLETE_TAIL = 18.0F / 72.0F;
    static final float CANCEL_TAIL = 12.0F / 60.0F;

    record Frame(float build, float release, float gain, float scale, float turn, float rayScale,
                 float rayGain) {}

    private PlayerSealTimeline() {
    }

    static Frame sample(float age, float duration, float stoppedAge, float stoppedFor, boolean cancelled) {
        float t = stoppedFor >= 0.0F ? stoppedAge : age;
        // Build rises linearly over 30% of the duration, capped at one second; for a 2 s charge it
        // reaches 1 at t = 0.6.
        float build = clamp(t / Math.min(1.0F, duration * 0.3F));
        // Release and the ray fade both key off the final 0.5 s before the duration ends; release
        // tops out at 0.72.
        float release = 0.72F * smooth((t - (duration - 10.0F / 20.0F)) / 0.5F);
        float gain = 1.0F;
        float ray = smooth((t - 4.0F / 20.0F) / 0.8F)
                * (1.0F - smooth((t - (duration - 10.0F / 20.0F)) / 0.5F));
        if (stoppedFor >= 0.0F) {
            // Over the tail (0.2 s if cancelled, 0.25 s if completed), a cancel fades gain to 0,
            // while a completion pushes release to 1; both fade the ray.
            float end = smooth(stoppedFor / (cancelled ? CANCEL_TAIL : COMPLETE_TAIL));
            if (cancelled) gain = 1.0F - end;
            else release += (1.0F - release) * end;
            ray *= 1.0F - end;
        }
        float scale = (0.72F + 0.28F * smooth(build)) * (1.0F - 0.12F * release);
        return new Frame(build, release, gain, scale, -0.18F * (1.0F - smooth(build)) + 0.12F * release,
                ray, ray * gain);
    }
    private static float clamp(float t) {
        return Math.max(0.0F, Math.min(1.0F, t));
    }
    private static float smooth(float t) {
        t = clamp(t);
        return t * t * (3.0F - 2.0F * t);
    }
}
