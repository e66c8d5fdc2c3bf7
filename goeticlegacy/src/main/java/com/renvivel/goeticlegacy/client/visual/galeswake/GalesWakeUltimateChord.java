/*
 * Turns attack and use key states into a two-key chord: holding both while available starts a
 * charge (PRESS), and releasing either ends it (RELEASE). owned marks a chord in progress until
 * both keys are up. blocked keeps a chord tried while unavailable from starting until both keys
 * are released while available.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

public final class GalesWakeUltimateChord {
    public enum Action { NONE, PRESS, RELEASE }

    private boolean owned;
    private boolean charging;
    private boolean blocked;

    public boolean owned() {
        return owned;
    }

    public boolean charging() {
        return charging;
    }

    public boolean blocked() {
        return blocked;
    }

    public void cancel() {
        charging = false;
    }

    public void clear() {
        blocked = false;
        charging = false;
        owned = false;
    }

    public Action update(boolean attack, boolean use, boolean available) {
        if (!attack && !use) {
            blocked = !available;
        }
        if (!owned && !blocked && attack && use) {
            if (!available) {
                blocked = true;
                return Action.NONE;
            }
            charging = true;
            owned = true;
            return Action.PRESS;
        }
        var action = charging && (!attack || !use);
        if (action) {
            charging = false;
        }
        if (!attack && !use) {
            owned = false;
        }
        return action ? Action.RELEASE : Action.NONE;
    }
}
