package com.renvivel.goeticlegacy.client.goldenbook;

// The shelf's motion clock. Its rate eases toward 0 while hovering and back to 1x
// afterwards, rather than snapping.
final class GoldenBookMotion {

    // The rate settles toward 0 faster than toward 1, so the hover feels immediate
    // and the return is the gentler of the two.
    private static final double RELEASE_TAU_SECONDS = 0.28;
    private static final double HOLD_TAU_SECONDS = 0.16;

    private double seconds;
    private double speed = 1.0;

    // Time passed with the rate settling exponentially toward its target. The seconds
    // integral accounts for the exponential segment exactly; elapsed time is clamped
    // so a long frame never snaps the rate to its target.
    void advance(double elapsedSeconds, boolean hovering) {
        // Frames are clamped to 0..0.1 s, and a negative elapsed time counts as zero.
        double elapsed = Math.max(0.0, Math.min(elapsedSeconds, 0.1));
        double target = hovering ? 0.0 : 1.0;
        double tau = hovering ? HOLD_TAU_SECONDS : RELEASE_TAU_SECONDS;
        double decay = Math.exp(-elapsed / tau);
        // This is the exact integral of the decaying rate over the frame. At speed 1 while
        // hovering, 0.1 s adds 0.16 * (1 - e^-0.625) ≈ 0.074 s, and the rate falls to about 0.535.
        seconds += target * elapsed + (speed - target) * tau * (1.0 - decay);
        speed = target + (speed - target) * decay;
    }

    double seconds() {
        return seconds;
    }

    double speed() {
        return speed;
    }
}
