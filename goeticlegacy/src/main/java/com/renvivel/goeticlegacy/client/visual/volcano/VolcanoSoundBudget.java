/*
 * Rate-limits sounds over a sliding 10-tick window: at most 10 sounds in total, at most 4 that are
 * not MAIN, and at most 2 DETAIL.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

import java.util.ArrayDeque;
import java.util.Deque;

final class VolcanoSoundBudget {
    enum Priority {
        MAIN, CHILD, DETAIL
    }

    private record Played(long tick, Priority priority) {
    }

    private final Deque<Played> window = new ArrayDeque<>();

    boolean acquire(long now, Priority priority) {
        // Expired entries are dropped from the front, which needs calls with non-decreasing now.
        // Refused requests are never recorded.
        while (!window.isEmpty() && now - window.peekFirst().tick() >= 10L)
            window.removeFirst();
        if (window.size() >= 10)
            return false;
        if (priority != Priority.MAIN && window.stream().filter(played -> played.priority() != Priority.MAIN).count() >= 4L)
            return false;
        if (priority == Priority.DETAIL && window.stream().filter(played -> played.priority() == Priority.DETAIL).count() >= 2L)
            return false;
        window.addLast(new Played(now, priority));
        return true;
    }

    void clear() {
        window.clear();
    }
}
