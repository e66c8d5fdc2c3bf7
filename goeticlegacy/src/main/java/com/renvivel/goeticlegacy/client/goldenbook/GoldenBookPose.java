package com.renvivel.goeticlegacy.client.goldenbook;

import com.renvivel.goeticlegacy.client.visual.timeline.TimelineEasing;
import com.renvivel.goeticlegacy.client.visual.timeline.TimelineKeyframe;
import com.renvivel.goeticlegacy.client.visual.timeline.TimelineTrack;

import java.util.List;

public final class GoldenBookPose {

    /**
     * Both values run from 0 to 1 over their ramps.
     */
    public record Sample(float raise, float open) {}

    // Eased 0 -> 1 ramps, in ticks: raise, then open, then the shelf reveal.
    private static final TimelineTrack<Float> RAISE = ramp(0, 8);
    private static final TimelineTrack<Float> OPEN = ramp(8, 18);
    private static final TimelineTrack<Float> REVEAL = ramp(18, 28);

    private GoldenBookPose() {
    }

    /**
     * Ticks are converted to seconds at 20 per second, so RAISE spans 0–0.4 s, OPEN 0.4–0.9 s and
     * REVEAL 0.9–1.4 s. Each uses smoothstep from its first key.
     */
    private static TimelineTrack<Float> ramp(int beginTick, int endTick) {
        return TimelineTrack.floats(List.of(
                TimelineKeyframe.at(beginTick / 20.0, 0.0f, TimelineEasing.SMOOTHSTEP),
                TimelineKeyframe.at(endTick / 20.0, 1.0f)));
    }

    // The age is clamped so a negative input samples as zero.
    public static Sample sample(double animationAge) {
        // The age is in ticks. An age of 10 samples the tracks at 0.5 s.
        double seconds = Math.max(0.0, animationAge) / 20.0;
        return new Sample(RAISE.sample(seconds), OPEN.sample(seconds));
    }

    // The shelf reveal progress, which ramps in after the opening completes.
    public static float reveal(double animationAge) {
        return REVEAL.sample(Math.max(0.0, animationAge) / 20.0);
    }
}
