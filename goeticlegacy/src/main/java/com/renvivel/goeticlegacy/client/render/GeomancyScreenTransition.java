/*
 * Keeps one eased envelope for each status. The crystal weight is multiplied by (1 - arcane), so
 * it fades out as arcane rises; for example, crystal 1 and arcane 0.25 give 0.75.
 */
package com.renvivel.goeticlegacy.client.render;

public final class GeomancyScreenTransition {
    private final Envelope crystal = new Envelope();
    private final Envelope arcane = new Envelope();

    public void advance(double seconds, boolean crystallized, boolean arcanized) {
        crystal.advance(seconds, crystallized);
        arcane.advance(seconds, arcanized);
    }

    public float crystal() {
        return crystal.value * (1.0F - arcane.value);
    }

    public float arcane() {
        return arcane.value;
    }

    public void clear() {
        crystal.clear();
        arcane.clear();
    }

    // smoothstep 缓动：淡入 0.55 秒，淡出 0.7 秒。
    private static final class Envelope {
        private boolean target;
        private float value;
        private float start;
        private double elapsed;

        /**
         * A change of target restarts the curve from the current value, so a fade that reverses
         * midway continues without a jump. For example, when fading in from 0, after 0.275 s t is
         * 0.5, eased is 0.5 and value becomes 0.5.
         */
        void advance(double seconds, boolean next) {
            if (next != target) {
                start = value;
                elapsed = 0.0;
                target = next;
            }
            elapsed += Math.max(0.0, seconds);
            double t = Math.min(1.0, elapsed / (target ? 0.55 : 0.7));
            float eased = (float) (t * t * (3.0 - 2.0 * t));
            value = start + ((target ? 1.0F : 0.0F) - start) * eased;
        }

        void clear() {
            target = false;
            start = 0.0F;
            value = 0.0F;
            elapsed = 0.0;
        }
    }
}
