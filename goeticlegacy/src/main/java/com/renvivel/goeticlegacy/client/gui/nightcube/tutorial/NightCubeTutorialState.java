/*
 * Tracks a tutorial that steps through eight timed nodes, one seconds counter per node, with no
 * clock of its own: only advance moves time forward. Within a node, seconds counts up to the
 * node's duration and the node is then idle. A click during that reveal jumps seconds to the end.
 * A click while idle starts a fade-out toward a target node, and advance switches to that node or
 * finishes once the fade completes. Node 0 collects shown ids into the seen set and repeats until
 * every available id is seen; reconcile sends a later node back to 0 when unseen ids appear.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.tutorial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure deterministic-time authority for the NightCube tutorial. */
public final class NightCubeTutorialState {
    public static final int VERSION = 1;
    public static final double FADE_IN = .38d;
    public static final double FADE_OUT = .24d;
    /**
     * One duration in seconds per node; node stays in 0..7 because the constructor clamps it and a
     * fade that targets 8 ends the tutorial instead.
     */
    private static final double[] DURATIONS = { 3.6d, 4.6d, 3.8d, 3.8d, 3.7d, 5.4d, 4d, 3d };

    private int node;
    private double seconds;
    private boolean done;
    private boolean skipped;
    private final Set<String> seen = new LinkedHashSet<>();
    /**
     * A negative value means no fade-out is running; zero or more is the fade-out time elapsed so
     * far.
     */
    private double leaving = -1d;
    private int nextNode;

    public NightCubeTutorialState() {
    }

    public NightCubeTutorialState(int node, double seconds, boolean done, boolean skipped, List<String> seen) {
        this.node = Math.max(0, Math.min(DURATIONS.length - 1, node));
        // Relies on node being clamped on the previous line, since duration() indexes by node; for
        // example node 9 and seconds 10 become node 7 and seconds 3.
        this.seconds = Double.isFinite(seconds) ? Math.max(0d, Math.min(duration(), seconds)) : 0d;
        // A skipped tutorial is always stored as done too, so skip survives a save and load round
        // trip.
        this.done = done || skipped;
        this.skipped = skipped;
        this.seen.addAll(seen);
    }

    public int node() {
        return node;
    }

    public double seconds() {
        return seconds;
    }

    public double duration() {
        return DURATIONS[node];
    }

    public boolean done() {
        return done;
    }

    public boolean skipped() {
        return skipped;
    }

    public boolean idle() {
        return !done && leaving < 0d && seconds >= duration();
    }

    public boolean transitioning() {
        return leaving >= 0d;
    }

    public List<String> seen() {
        return List.copyOf(seen);
    }

    public float alpha() {
        // During a fade-out alpha drops from 1 to 0 over FADE_OUT (leaving .12 gives .5);
        // otherwise it rises over FADE_IN (seconds .19 gives .5).
        return (float) (leaving >= 0d ? Math.max(0d, 1d - leaving / FADE_OUT) : Math.min(1d, seconds / FADE_IN));
    }

    public void advance(double delta, boolean running) {
        // Paused, finished, NaN, infinite or negative deltas leave the state unchanged.
        if (!running || done || !Double.isFinite(delta) || delta < 0d) return;
        if (leaving >= 0d) {
            leaving += delta;
            if (leaving >= FADE_OUT) {
                // A target of DURATIONS.length, set by skip or by a click on the last node,
                // finishes the tutorial rather than indexing past the array.
                if (nextNode >= DURATIONS.length) done = true;
                else {
                    node = nextNode;
                    seconds = 0d;
                }
                leaving = -1d;
            }
        } else {
            seconds = Math.min(duration(), seconds + delta);
        }
    }

    public List<String> gallery(List<String> available, int pageSize) {
        List<String> unseen = new ArrayList<>();
        for (String id : available) if (!seen.contains(id)) unseen.add(id);
        // Returns at most pageSize unseen ids in available order, with at least one slot even for
        // a zero or negative pageSize; an empty list if all are seen.
        return unseen.subList(0, Math.min(Math.max(1, pageSize), unseen.size()));
    }

    public void reconcile(List<String> available) {
        if (done || available.isEmpty()) return;
        seen.retainAll(available);
        // Resets only past node 0 and only when some available id is not yet seen.
        if (node <= 0 || available.stream().noneMatch(id -> !seen.contains(id))) return;
        node = 0;
        seconds = 0d;
        leaving = -1d;
    }

    public void click(List<String> available, List<String> displayed) {
        if (done || leaving >= 0d) return;
        // The first click during a reveal completes it; the next click on the idle node moves on.
        if (!idle()) {
            seconds = duration();
            return;
        }
        if (node == 0) {
            if (available.isEmpty()) return;
            seen.addAll(displayed);
            if (available.stream().anyMatch(id -> !seen.contains(id))) {
                // While unseen ids remain, the node fades out and back into node 0 so the next
                // page can be shown.
                leave(0);
                return;
            }
        }
        leave(node + 1);
    }

    public void skip() {
        if (done) return;
        skipped = true;
        // Skipping still plays the fade-out; done is set by advance once it ends.
        leave(DURATIONS.length);
    }

    private void leave(int next) {
        nextNode = next;
        leaving = 0d;
    }
}
