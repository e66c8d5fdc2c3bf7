/*
 * Turns each tick's attack and use input state into press and release actions for a charge.
 * Holding both starts a charge only when it is available; an unavailable press sets blocked, which
 * suppresses retries until both inputs are let go.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

/** Tracks the attack-and-use chord that starts and releases the ultimate charge. */
public final class GalesWakeUltimateChord {
    private boolean owned;
    private boolean charging;
    private boolean blocked;

    public boolean owned() { return owned; }
    public boolean charging() { return charging; }
    public boolean blocked() { return blocked; }
    public void cancel() { charging = false; }

    public void clear() {
        blocked = false;
        charging = false;
        owned = false;
    }

    public Action update(boolean attack, boolean use, boolean available) {
        if (!attack && !use) blocked = false;
        if (!owned && !blocked && attack && use) {
            if (!available) {
                blocked = true;
                return Action.NONE;
            }
            charging = true;
            owned = true;
            return Action.PRESS;
        }
        boolean release = charging && (!attack || !use);
        if (release) charging = false;
        // owned clears only when both inputs are up, so letting go of one key and pressing it
        // again cannot start a new charge.
        if (!attack && !use) owned = false;
        return release ? Action.RELEASE : Action.NONE;
    }

    public enum Action { NONE, PRESS, RELEASE }
}
