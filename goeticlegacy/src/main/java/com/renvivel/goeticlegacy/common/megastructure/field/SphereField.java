package com.renvivel.goeticlegacy.common.megastructure.field;

/**
 * A signed distance field representing a sphere.
 */
@Deprecated
public final class SphereField implements FieldNode {

    private final double cx, cy, cz, scale;

    /**
     * Create a sphere field from its center and radius.
     *
     * @param cx center X
     * @param cy center Y
     * @param cz center Z
     * @param scale radius
     */
    public SphereField(double cx, double cy, double cz, double scale) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.scale = scale;
    }

    @Override
    public double sample(double x, double y, double z) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        // Positive inside, zero on the surface, negative outside; at the center the value equals
        // the radius, e.g. scale 10 gives 10 there and 0 at distance 10.
        return scale - Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public double maxGradient() { return 1.1; }
}
