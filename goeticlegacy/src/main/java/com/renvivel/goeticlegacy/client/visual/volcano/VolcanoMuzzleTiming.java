/*
 * Holds the timing rules for turret muzzle glow and a per-tick particle cap shared by the muzzle
 * effects.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

final class VolcanoMuzzleTiming {
    static final int MAX_TURRETS = 8;
    static final int MAX_PARTICLES = 12;

    private VolcanoMuzzleTiming() {
    }

    /**
     * Ramps from 0 to 1 over the last 40 ticks before nextShellStep, and only while shellStep is
     * 1. With 10 ticks left it gives 0.75.
     */
    static float preheat(int shellStep, long nextShellStep, double now) {
        if (shellStep != 1 || nextShellStep < 0L || !Double.isFinite(now))
            return 0.0F;
        double remaining = nextShellStep - now;
        return remaining < 0.0D ? 0.0F : (float) Math.max(0.0D, Math.min(1.0D, 1.0D - remaining / 40.0D));
    }

    static float slotHeat(long waveSince, int loadedMask, int slot,
                          int launchOffset, double now) {
        if (waveSince < 0L || slot < 0 || slot >= 4 || (loadedMask & 1 << slot) == 0)
            return 0.0F;
        if (!Double.isFinite(now) || now < waveSince)
            return 0.0F;
        // A loaded slot glows over the 20 ticks before its launch offset. Offset 30 with 20 ticks
        // elapsed gives 0.5.
        double remaining = launchOffset - (now - waveSince);
        return remaining < 0.0D || remaining > 20.0D ? 0.0F : (float) (1.0D - remaining / 20.0D);
    }

    static final class ParticleBudget {
        private long tick = Long.MIN_VALUE;
        private int used;

        /**
         * Returns false on a repeat call in the same tick, so per-tick work runs only once.
         * acquire fails until begin has run.
         */
        boolean begin(long now) {
            if (tick == now)
                return false;
            tick = now;
            used = 0;
            return true;
        }

        boolean acquire() {
            if (tick == Long.MIN_VALUE || used >= MAX_PARTICLES)
                return false;
            used++;
            return true;
        }

        void clear() {
            tick = Long.MIN_VALUE;
            used = 0;
        }
    }
}
