/*
 * Computes a brief camera pitch kick from an impact's age and the viewer's distance in units of
 * its radius. strongest keeps whichever kick has the larger magnitude.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

final class StarfallImpactKick {
    static final double DURATION = 0.35;
    static final double MAX_PITCH = 1.10;
    private StarfallImpactKick() { }
    static double pitch(double age, double distance, double radius) {
        if (!Double.isFinite(age) || !Double.isFinite(distance) || !Double.isFinite(radius)
                || age <= 0 || age >= DURATION || distance < 0 || radius <= 0) return 0;
        double near = 1 - smooth(0.35, 3.0, distance / radius);
        // A positive lobe lasts 0.12 s, then a negative lobe scaled by 0.28 runs until 0.35 s. Age
        // 0.06 gives the peak, 1.10 × near.
        double local = age < 0.12 ? age / 0.12 : (age - 0.12) / (DURATION - 0.12);
        double wave = Math.pow(Math.sin(Math.PI * local), 2)
                * (age < 0.12 ? 1 : -0.28);
        return MAX_PITCH * near * wave;
    }
    static double strongest(double current, double candidate) {
        return Math.abs(candidate) > Math.abs(current) ? candidate : current;
    }
    private static double smooth(double min, double max, double value) {
        double amount = Math.max(0, Math.min(1, (value - min) / (max - min)));
        return amount * amount * (3 - 2 * amount);
    }
}
