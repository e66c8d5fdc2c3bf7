/*
 * Holds only static math for a curved wind blade, with no state. The blade is a centre curve over
 * a parameter u from 0 to 1, edges offset from that curve with a taper toward the ends, and an
 * alpha that fades toward the ends. SEGMENTS gives callers a sample count along u.
 */
package com.renvivel.goeticlegacy.client.renderer;

final class GalesWakeWindBladeArc {
    static final int SEGMENTS = 24;

    record Point(float x, float y, float z) {
    }

    private GalesWakeWindBladeArc() {
    }

    /**
     * reveal is clamped to [0, 1] before scaling, e.g. reveal 0.6 and fraction 0.5 give 0.3.
     * Variant 0 returns 0.3; any other variant returns 1 − 0.3 = 0.7.
     */
    static float progress(int variant, float reveal, float fraction) {
        float revealAmount = Math.max(0F, Math.min(1F, reveal)) * fraction;
        return variant == 0 ? revealAmount : 1F - revealAmount;
    }

    static Point center(float u) {
        // lift is 0 at both ends and 1 at u = 0.5. So u = 0 gives (−2, −1.1, 0), u = 1 gives (2,
        // 1.1, 0), and u = 0.5 gives (−0.48, 0.84, 0.28).
        float lift = (float) Math.sin(Math.PI * u);
        float x = (u - 0.5F) * 4F;
        return new Point(x - 0.48F * lift, 0.55F * x + 0.84F * lift, 0.28F * lift);
    }

    static Point edge(float u, float side, float halfWidth) {
        Point center = center(u);
        // taper is 0.12 at the ends and 1.0 in the middle, so the blade stays slightly wide at its
        // tips; side scales the offset and sets its sign.
        float taper = 0.12F + 0.88F * (float) Math.sin(Math.PI * u);
        float offset = side * halfWidth * taper;

        // Offset the edge along a fixed 120-degree direction in the x/y plane.
        return new Point(
                center.x - 0.5F * offset,
                center.y + 0.866F * offset,
                center.z);
    }

    static float edgeAlpha(float u) {
        // Runs from 0.22 at both ends to 1.0 at u = 0.5.
        return 0.22F + 0.78F * (float) Math.sin(Math.PI * u);
    }
}
