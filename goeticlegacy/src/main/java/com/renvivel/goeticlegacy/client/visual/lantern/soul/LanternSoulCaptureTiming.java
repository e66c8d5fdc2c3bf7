/*
 * Maps a capture's age in seconds to eight phase weights, each built with the shared smooth helper
 * over fixed windows; closing phases multiply by one minus a later window, and surge is capped at
 * 0.8.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

public record LanternSoulCaptureTiming(double peel, double cut, double flow,
        double warm, double arrival, double surge, double head, double tail) {
    public static LanternSoulCaptureTiming at(double age) {
        return new LanternSoulCaptureTiming(
            s(0.00, 1.12, age), s(0.85, 3.45, age),
            s(0.48, 0.95, age) * (1.0 - s(4.12, 4.42, age)),
            s(4.03, 4.30, age) * (1.0 - s(4.35, 4.95, age)),
            s(4.27, 4.46, age) * (1.0 - s(4.46, 5.30, age)),
            s(4.18, 5.45, age) * 0.8, s(0.50, 2.10, age),
            s(3.15, 4.25, age));
    }

    private static double s(double a, double b, double value) {
        return LanternSoulScreenMist.smooth(a, b, value);
    }
}
