/*
 * Plays a timeline forward and pairs each sampled frame with the cues newly reached. A shared set
 * of fired ids keeps each cue reported at most once until restart.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class VisualTimelinePlayer {
    private final VisualTimeline timeline;
    private final Set<String> firedCueIds = new HashSet<>();
    private double seconds;
    private boolean initialized;

    public VisualTimelinePlayer(VisualTimeline timeline) {
        this.timeline = Objects.requireNonNull(timeline, "timeline");
    }

    public TimelineFrame advanceTo(double targetSeconds) {
        validateTime(targetSeconds);
        if (initialized && targetSeconds < seconds) {
            throw new IllegalArgumentException(
                    "Use seek() to move a timeline backwards");
        }
        // Before the first call the window opens just below zero, so a cue at exactly 0 s falls
        // inside the exclusive-start range.
        double start = initialized ? seconds : -Math.ulp(1.0d);
        // Targets past the end clamp to the duration.
        seconds = Math.min(targetSeconds, timeline.durationSeconds());
        initialized = true;
        return new TimelineFrame(
                timeline.sample(seconds),
                timeline.cuesBetween(start, seconds, firedCueIds)
        );
    }

    public TimelineFrame seek(double targetSeconds, SeekCuePolicy cuePolicy) {
        validateTime(targetSeconds);
        Objects.requireNonNull(cuePolicy, "cuePolicy");
        double target = Math.min(targetSeconds, timeline.durationSeconds());
        // Only a first or forward seek collects crossed cues. They are marked fired even under
        // SUPPRESS, so a later advance will not report them.
        List<TimelineCue> crossed = !initialized || target >= seconds
                ? timeline.cuesBetween(
                        initialized ? seconds : -Math.ulp(1.0d), target, firedCueIds)
                : List.of();
        List<TimelineCue> cues = cuePolicy == SeekCuePolicy.FIRE_CROSSED
                ? crossed : List.of();
        // A backward seek leaves the fired set intact, so cues already passed do not fire again
        // when play moves over them; restart clears the set.
        seconds = target;
        initialized = true;
        return new TimelineFrame(timeline.sample(seconds), cues);
    }

    public void restart() {
        seconds = 0.0d;
        initialized = false;
        firedCueIds.clear();
    }

    public double seconds() { return seconds; }

    private static void validateTime(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0d) {
            throw new IllegalArgumentException(
                    "Timeline time must be finite and non-negative");
        }
    }
}
