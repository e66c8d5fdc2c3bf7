/*
 * Converts game ticks into seconds since a start tick by dividing by 20, never going below zero.
 * Example: start 100, tick 130 and partial 0.5 give 1.525 s.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

public record WorldVisualClock(long startTick) {
    public double seconds(long gameTick, double partialTick) {
        if (!Double.isFinite(partialTick)) {
            throw new IllegalArgumentException("Partial tick must be finite");
        }
        return Math.max(0.0d, (gameTick + partialTick - startTick) / 20.0d);
    }
}
