package com.renvivel.goeticlegacy.client.visual.voidapple;

public final class VoidAppleTimeline {
    public static final double DURATION = 24.98;
    public static final double BLACK_START = 8.58;
    public static final double BLACK_END = 11.08;
    public static final double REVEAL = 16.98;
    public static final double CAMERA_END = 20.23;

    private VoidAppleTimeline() {
    }

    /**
     * Continuous at the joins: t=6.28 gives 0.4+5.88*1.25=7.75, and 6.28+1.47=7.75.
     */
    public static double base(double t) {
        if (t <= 0.4) {
            return t;
        }
        if (t < 6.28) {
            return 0.4 + (t - 0.4) * 1.25;
        }
        return t + 1.47;
    }

    /**
     * Up to base 7.75 this reaches 0.4+7.35/0.75=10.2, equal to 7.75+2.45.
     */
    public static double source(double t) {
        double b = base(t);
        if (b <= 0.4) {
            return b;
        }
        if (b < 7.75) {
            return 0.4 + (b - 0.4) / 0.75;
        }
        return b + 2.45;
    }

    public static double smooth(double a, double b, double t) {
        double u = Math.max(0, Math.min(1, (t - a) / (b - a)));
        return u * u * (3 - 2 * u);
    }

    public static double travel(double t) {
        double u = Math.max(0, Math.min(1,
                (base(t) - 0.4) / 7.35));
        return 0.75 * u + 0.25 * u * u;
    }

    public static double collapse(double t) {
        double u = 0.5306122448979592;
        // join is travel at that u, about 0.468, so collapse rises from 0 to 1 over the rest of
        // travel.
        double join = 0.75 * u + 0.25 * u * u;
        return Math.max(0, Math.min(1, (travel(t) - join) / (1 - join)));
    }

    /**
     * Follows travel until base 18.45 (t=REVEAL), then eases to 0 by base 21.7 (t=CAMERA_END). The
     * factor is 1 at u=0 and 0 at u=1.
     */
    public static double camera(double t) {
        double u = Math.max(0, Math.min(1,
                (base(t) - 18.45) / 3.25));
        return travel(t) * (1 - u * u * u * u
                * (15 + u * (-24 + 10 * u)));
    }

    public static double fov(double original, double t) {
        return original + (125 - original) * camera(t);
    }

    public static double ambience(double t) {
        double b = base(t);
        if (b < 2.5) {
            return 1;
        }
        if (b < 7.75) {
            return 1 - 0.84 * smooth(2.5, 7.75, b);
        }
        if (b < 10.05) {
            return 0.16 * (1 - smooth(7.75, 10.05, b));
        }
        return smooth(18.45, 21.7, b);
    }

    public static double highFrequency(double t) {
        double b = base(t);
        return b < 10.05
                ? 1 - 0.98 * smooth(2.5, 10.05, b)
                : 0.02 + 0.98 * smooth(18.45, 21.7, b);
    }
}
