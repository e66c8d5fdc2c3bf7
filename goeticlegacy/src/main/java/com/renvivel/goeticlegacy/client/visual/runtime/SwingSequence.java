/*
 * Runs one to eight swing stages back to back, one after another; the length is the sum of their
 * `playTicks`.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.List;

public record SwingSequence(List<SwingProfile> stages) {
    public SwingSequence { stages = List.copyOf(stages); if (stages.isEmpty() || stages.size() > 8) throw new IllegalArgumentException("Expected 1..8 stages"); }
    public int durationTicks() { return stages.stream().mapToInt(SwingProfile::playTicks).sum(); }
    /**
     * Elapsed ticks are clamped at 0. For stages of 10 and 6 ticks starting at 100, tick 112 with
     * partial 0.5 gives 12.5, which is the second stage starting at 110. Past the end, the last
     * stage is held, still anchored at 110.
     */
    public SwingTimeline stageAt(long start, long current, float partial) {
        double elapsed = Math.max(0, current - start + (double) partial); long cursor = 0;
        for (SwingProfile stage : stages) {
            if (elapsed < cursor + stage.playTicks()) return new SwingTimeline(stage, start + cursor);
            cursor += stage.playTicks();
        }
        SwingProfile last = stages.get(stages.size() - 1);
        return new SwingTimeline(last, start + durationTicks() - last.playTicks());
    }
}
