/*
 * Measures, in seconds, how long a key was held while sample() keeps getting an equal object, and
 * gives staggered reveal times for tooltip lines and glyphs.
 */
package com.renvivel.goeticlegacy.client.tooltip;

final class SlotTooltipClock {
    private Object identity;
    private long previous;
    private double elapsed;
    private boolean held;

    double sample(Object next, boolean shift, long now) {
        // A different object restarts the clock; next must not be null.
        if (!next.equals(identity)) reset();
        // Time adds only if the previous sample had shift held; each nanosecond gap is clamped to
        // 0–0.25 seconds.
        if (identity != null && held) elapsed += Math.max(0.0, Math.min(0.25, (now - previous) / 1_000_000_000.0));
        identity = next; previous = now; held = shift;
        return elapsed;
    }

    void reset() { identity = null; previous = 0; elapsed = 0; held = false; }
    static double revealAt(int ordinal) {
        int i = Math.max(0, ordinal);
        // Ordinal 4 gives 0.25 + 0.40 + 0.07 = 0.72 seconds.
        return 0.25 + i * 0.10 + (i / 4) * 0.07 + (i / 12) * 0.18;
    }
    static double lineDuration(int count) {return count == 0 ? 0.0 : revealAt(count - 1) + 0.38;}
    static double fastRevealAt(int ordinal) {return 0.14 + Math.max(0, ordinal) * 0.045;}
    static int visibleFastGlyphs(double age, int firstOrdinal, int count){
        int visible=0;
        while(visible<count && age>=fastRevealAt(firstOrdinal+visible)) visible++;
        return visible;
    }
}
