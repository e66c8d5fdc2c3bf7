package com.renvivel.goeticlegacy.client.visual.runtime;

/// Detects the start of a swing from successive samples.
///
/// A start is reported when the swing is active and either was inactive at the previous sample
/// or its time went backwards, which indicates a restarted swing.
final class SwingEdgeTracker {
    private boolean active;
    private int time;

    boolean sample(boolean current, int sample) {
        // Equal times do not trigger a start. Active at time 12 followed by active at time 3
        // reports a new swing.
        boolean edge = current && (!active || sample < time);
        active = current;
        time = sample;
        return edge;
    }

    /**
     * After a reset, the next active sample always reports a start.
     */
    void reset() {
        active = false;
        time = 0;
    }
}
