/*
 * Drives a VisualTimelinePlayer and passes its fired cues, its completion and any cancellation to
 * a CueSink, while tracking a state machine. The state is READY until the first advance and
 * RUNNING after it. It then ends in COMPLETED, CANCELLED or FAILED; these are terminal, and once
 * one is reached, later advances and cancels do nothing. Any runtime error while advancing marks
 * FAILED, asks the sink to cancel with "cue failure" and rethrows.
 */
package com.renvivel.goeticlegacy.client.visual.scene;

import com.renvivel.goeticlegacy.client.visual.timeline.MonotonicVisualClock;
import com.renvivel.goeticlegacy.client.visual.timeline.TimelineFrame;
import com.renvivel.goeticlegacy.client.visual.timeline.VisualTimeline;
import com.renvivel.goeticlegacy.client.visual.timeline.VisualTimelinePlayer;

import java.util.Objects;

public final class VisualScenePlayback {

    private final VisualTimeline timeline;
    private final VisualTimelinePlayer player;
    private final CueSink sink;

    public enum State {
        READY,
        RUNNING,
        COMPLETED,
        CANCELLED,
        FAILED
    }

    public interface CueSink {

        void onCue(String cueId);

        void onComplete();

        void onCancel(String reason);
    }

    private State state = State.READY;

    public VisualScenePlayback(VisualTimeline timeline, CueSink sink) {
        this.timeline = Objects.requireNonNull(timeline, "timeline");
        this.player = new VisualTimelinePlayer(timeline);
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    public void advanceTo(double seconds) {
        if (terminal()) {
            return;
        }
        state = State.RUNNING;
        try {
            TimelineFrame frame = player.advanceTo(seconds);
            // Cues reach the sink in frame order before the completion check, so a cue fired on
            // the final frame arrives before onComplete.
            frame.firedCues().forEach(cue -> sink.onCue(cue.id()));
            // Completion is judged by the frame's sample time, not by the seconds that were
            // requested.
            if (frame.sample().seconds() >= timeline.durationSeconds()) {
                state = State.COMPLETED;
                sink.onComplete();
            }
        } catch (RuntimeException error) {
            state = State.FAILED;
            try {
                sink.onCancel("cue failure");
            } catch (RuntimeException cleanupError) {
                // The original error is rethrown with the cleanup failure attached, so the first
                // cause is not hidden.
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
    }

    /**
     * Advances the playback to the time reported by the monotonic clock for
     * the given raw sample.
     */
    public void advanceFromMonotonicClock(MonotonicVisualClock clock, long nowNanos) {
        advanceTo(Objects.requireNonNull(clock, "clock").update(nowNanos));
    }

    public void cancel(String reason) {
        // A null reason is rejected even when the playback is already terminal.
        Objects.requireNonNull(reason, "reason");
        if (terminal()) {
            return;
        }
        state = State.CANCELLED;
        sink.onCancel(reason);
    }

    public State state() {
        return state;
    }

    public double seconds() {
        return player.seconds();
    }

    public boolean terminal() {
        return state == State.COMPLETED || state == State.CANCELLED || state == State.FAILED;
    }
}
