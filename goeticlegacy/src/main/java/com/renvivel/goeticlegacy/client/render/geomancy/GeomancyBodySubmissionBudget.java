/*
 * Caps each phase at 128 reserved glow shells until it is cleared; a request larger than the
 * remainder is refused whole.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

final class GeomancyBodySubmissionBudget {
    private static final int LIMIT = 128;
    private int used;

    boolean reserve(int count) {
        if (count <= 0 || count > LIMIT - used) return false;
        used += count;
        return true;
    }

    void clear() {
        used = 0;
    }
}
