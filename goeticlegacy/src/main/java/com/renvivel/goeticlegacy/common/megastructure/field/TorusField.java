package com.renvivel.goeticlegacy.common.megastructure.field;

/**
 * Torus with fractional revolution: a ring of radius R and tube radius r,
 * truncated to cover only {@code arcLength} radians around the axis.
 *
 * <p>The torus lives in its canonical frame (axis = +Y, center = origin) and each
 * sample is inverse-rotated by the torus's axis-angle rotation. The arc cut is
 * applied as a hard angular gate on the azimuth.
 *
 * <p>Rotations are isometries, so the rotated field keeps the torus SDF's slope.
 *
 * <p><b>Caveat:</b> the gate is <em>hard</em>: when arcLength &lt; 2π,
 * {@link #sample} returns {@code -1} outside the arc.
 */
public final class TorusField implements FieldNode {

    private final double cx, cy, cz;   // center
    private final double ringR;         // R — ring radius
    private final double tubeR;         // r — tube radius
    private final double ax, ay, az;    // unit rotation axis (canonical +Y goes here)
    private final double angle;         // rotation angle (radians)
    private final double arcLength;     // azimuth cut in [0, 2π]

    /**
     * Create a torus.
     *
     * @param cx world center X
     * @param cy world center Y
     * @param cz world center Z
     * @param ringR major radius (center of tube to torus axis)
     * @param tubeR minor radius (tube cross-section)
     * @param ax unit axis of rotation X
     * @param ay unit axis of rotation Y
     * @param az unit axis of rotation Z
     * @param angle rotation angle in radians
     * @param arcLength angular sweep in [0, 2π]
     */
    public TorusField(double cx, double cy, double cz,
                      double ringR, double tubeR,
                      double ax, double ay, double az,
                      double angle, double arcLength) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.ringR = ringR;
        this.tubeR = tubeR;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.angle = angle;
        this.arcLength = arcLength;
    }

    @Override
    public double sample(double x, double y, double z) {
        // Inverse-rotate the world point into the torus's canonical frame.
        double dx = x - cx;
        double dy = y - cy;
        double dz = z - cz;

        // Rotate by -angle using rotation matrix times (dx,dy,dz):
        //   [ t*ax² + c      t*ax*ay - s*az   t*ax*az + s*ay ] [ dx ]
        //   [ t*ax*ay + s*az t*ay² + c       t*ay*az - s*ax ] [ dy ]
        //   [ t*ax*az - s*ay t*ay*az + s*ax   t*az² + c      ] [ dz ]
        // where c = cos(-angle), s = sin(-angle), t = 1 - c.
        double c = Math.cos(-angle);
        double s = Math.sin(-angle);
        double t = 1 - c;
        double qax = ax, qay = ay, qaz = az;

        double rx = (t * qax * qax + c) * dx + (t * qax * qay - s * qaz) * dy + (t * qax * qaz + s * qay) * dz;
        double ry = (t * qax * qay + s * qaz) * dx + (t * qay * qay + c) * dy + (t * qay * qaz - s * qax) * dz;
        double rz = (t * qax * qaz - s * qay) * dx + (t * qay * qaz + s * qax) * dy + (t * qaz * qaz + c) * dz;

        // Torus SDF in the canonical frame (axis along +Y, center at origin).
        // For full torus, q = sqrt(rx²+rz²) - R, dist = r - sqrt(q² + ry²) (positive inside).
        // The angular gate uses the azimuth (angle around Y axis).
        if (arcLength < 2 * Math.PI) {
            // atan2 returns (-π, π]; shifting negatives up gives [0, 2π), so the arc starts at the
            // +X direction and runs toward +Z.
            double azim = Math.atan2(rz, rx);
            if (azim < 0) {
                azim += 2 * Math.PI;
            }
            if (azim >= arcLength) {
                // A constant -1 outside the arc; the result jumps at the cut plane rather than
                // following the true distance.
                return -1.0;
            }
        }

        // Distance from the ring circle in the XZ plane; combined with ry it is the distance to
        // the tube's center line.
        double qx = Math.sqrt(rx * rx + rz * rz) - ringR;
        return tubeR - Math.sqrt(qx * qx + ry * ry);
    }

    @Override
    public double maxGradient() {
        return 1.4;
    }
}
