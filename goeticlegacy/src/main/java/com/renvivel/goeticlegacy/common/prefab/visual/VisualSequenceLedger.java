/*
 * Accepts each task index, sequence and kind triple once, and after terminate has been called it
 * accepts nothing more.
 */
package com.renvivel.goeticlegacy.common.prefab.visual;

import java.util.HashSet;
import java.util.Set;

public final class VisualSequenceLedger {
    private final Set<String> consumed = new HashSet<>();
    private boolean terminal;

    public boolean consume(int taskIndex, int sequence, String kind) {
        // The key joins the three values with "/", e.g. 2, 5 and "x" give "2/5/x", and a repeat
        // returns false.
        return !terminal && consumed.add(taskIndex + "/" + sequence + "/" + kind);
    }

    public boolean terminate() {
        // Only the first call returns true.
        if (terminal) return false;
        terminal = true;
        return true;
    }

    public boolean terminal() { return terminal; }

    public int consumedCount() { return consumed.size(); }
}
