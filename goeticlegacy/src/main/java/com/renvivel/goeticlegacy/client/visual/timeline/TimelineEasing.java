package com.renvivel.goeticlegacy.client.visual.timeline;

/**
 * Shapes one keyframe segment. The input is the raw progress from the left key to the right one.
 */
public enum TimelineEasing {
    LINEAR {
        @Override
        double apply(double t) {
            return t;
        }
    },
    SMOOTHSTEP {
        @Override
        double apply(double t) {
            return t * t * (3.0d - 2.0d * t);
        }
    };

    abstract double apply(double t);

    /**
     * Clamps the progress to 0..1 before easing, so the result stays between the two keys.
     */
    public double applyClamped(double t) {
        return apply(Math.max(0.0d, Math.min(1.0d, t)));
    }
}
