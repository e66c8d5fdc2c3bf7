/*
 * Tracks an observed count and the tick at which it becomes ready again. A drop from the previous
 * count, or a submission, pushes readiness 200 ticks out; a failure pushes it 80 ticks out.
 * Math.max keeps any later deadline. An observed count of −1 means nothing has been seen yet, so
 * the first observation never adds a delay.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

final class SageSupplyCadence {
    private int observedCount = -1;
    private long readyAt;

    void observe(long now, int count) {
        count = Math.max(0, count);
        if (this.observedCount >= 0 && count < this.observedCount) {
            this.readyAt = Math.max(this.readyAt, now + 200L);
        }
        this.observedCount = count;
    }

    boolean ready(long now) {
        return now >= this.readyAt;
    }

    int count() {
        return Math.max(0, this.observedCount);
    }

    void submitted(long now) {
        this.readyAt = Math.max(this.readyAt, now + 200L);
    }

    void failed(long now) {
        this.readyAt = Math.max(this.readyAt, now + 80L);
    }

    void reset() {
        this.observedCount = -1;
        this.readyAt = 0L;
    }
}
