/*
 * Holds the highest progress seen while the use key stays down, so the bar never moves backwards;
 * releasing the key clears it.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

public final class StaffChargeProgressLatch {
    private float peak;

    public float display(boolean useKeyDown, float progress) {
        if (!useKeyDown) {
            reset();
            return progress;
        }

        peak = Math.max(peak, progress);
        return peak;
    }

    public void reset() {
        peak = 0.0F;
    }
}
