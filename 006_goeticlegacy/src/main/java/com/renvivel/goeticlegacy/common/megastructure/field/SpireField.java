package com.renvivel.goeticlegacy.common.megastructure.field;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;

/**
 * A tall spire: a vertical axis with a circular horizontal cross-section that narrows
 * toward the tip and base. Each piece has its own lean, twist and step rhythm, hashed
 * from its position and scale.
 *
 * <p>The spire is bounded along Y; the lean, bulge and spiral steps distort the field,
 * which is reported through {@link #maxGradient()}.
 */
public final class SpireField implements FieldNode {

    private final double cx, cy, cz;
    private final double radius;
    private final double pitch;          // Y blocks per full turn of the spiral
    private final int stepsPerTurn;      // spiral "steps" wrapped around the whole spire
    private final double stepDepth;      // how far the tread protrudes
    private final double halfHeight;     // vertical half-extent
    private final double bendX, bendZ;   // additive lean in blocks (scaled by the curve)
    private final boolean stepped;       // whether THIS spire carries spiral ridges
    private final double stepBandCenter;  // level of the step band…
    private final double stepBandHalf;     // …and its half-thickness
    private final MegastructureField.Variant variant;

    /**
     * Create a spire with all shape parameters derived from its position/scale hash.
     *
     * @param cx center X
     * @param cy center Y
     * @param cz center Z
     * @param scale reference radius; drives the spire half-width
     * @param variant palette family, used to bias the lean / step character
     */
    public SpireField(double cx, double cy, double cz, double scale, MegastructureField.Variant variant) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.radius = scale;
        this.variant = variant;

        // Same position and scale always give the same hash, so a spire's shape is repeatable
        // across runs.
        long h = hashOf(cx, cy, cz, scale);
        // Per-spire personality from the hash: a spiral pitch, 4..7 steps per turn and a
        // step depth.
        this.pitch = 24.0 + (h & 0xF) * 3.0;         // 24..69 blocks per turn
        // Two bits give 0..3, so 4..7 steps per turn.
        this.stepsPerTurn = 4 + (int) ((h >> 4) & 0x3);
        // Two bits give 0..3, so depth is 5..8 blocks.
        this.stepDepth = 5.0 + ((h >> 6) & 0x3) * 1.0; // depth 5..8

        double t = variant == MegastructureField.Variant.WORLD_PILLARS ? 1.0 : 0.0;
        boolean isMechanical = variant == MegastructureField.Variant.MECHANICAL_ARRAY;

        // Height: WORLD_PILLARS 900, MECHANICAL_ARRAY 520, others vary over ~150-443.
        this.halfHeight = t > 0 ? 900.0
                : (isMechanical ? 520.0 : (150.0 + ((h >>> 13) & 255) * 1.15));

        // Other spires lean by up to ±0.7 × radius; WORLD_PILLARS and MECHANICAL_ARRAY stay on axis.
        if (t > 0 || isMechanical) {
            this.bendX = 0;
            this.bendZ = 0;
        } else {
            // Eight hash bits map to [-0.5, 0.5], times 1.4 × radius, so the lean is up to ±0.7 ×
            // radius; e.g. radius 40 leans at most 28 blocks.
            this.bendX = (((h >>> 21) & 255) / 255.0 - 0.5) * radius * 1.4;
            this.bendZ = (((h >>> 29) & 255) / 255.0 - 0.5) * radius * 1.4;
        }

        // Steps are not universal. MECHANICAL_ARRAY always has them; WORLD_PILLARS and the
        // others get them by hash roll.
        long stepRoll = (h >>> 37) & 255;
        // The thresholds are out of 256: WORLD_PILLARS are stepped about 32% of the time, other
        // variants about 23%.
        this.stepped = isMechanical || (t > 0 ? stepRoll < 82 : stepRoll < 58);

        // One band of step levels per spire, centred within ±half of halfHeight around cy.
        this.stepBandCenter = (((h >>> 45) & 255) / 255.0 - 0.5) * halfHeight;
        // Straight variants use the full height so their band covers the spire; others get about
        // 0.18 to 0.43 of halfHeight, since the 6-bit value is divided by 255, not 63.
        this.stepBandHalf = t > 0 || isMechanical ? halfHeight : halfHeight * (0.18 + (((h >>> 53) & 63) / 255.0));
    }

    @Override
    public double sample(double x, double y, double z) {
        double lyRaw = y - cy;

        // Cheap height bound first.
        double capH = halfHeight - Math.abs(lyRaw);
        // Far above or below the caps, return the cap distance alone and skip the radial and step
        // work.
        if (capH < -radius * 2.0) return capH;

        // Fraction along the spire axis, clamped — the lean and width both vary with it.
        double u = Math.max(-1, Math.min(1, lyRaw / halfHeight));
        // Lean curve along the axis.
        double lean = u * (1.0 - 0.35 * u * u);

        // Translate into the leaning axis's frame: the spire's centreline is bent sideways.
        double dx = x - (cx + bendX * lean);
        double dz = z - (cz + bendZ * lean);
        double r = Math.sqrt(dx * dx + dz * dz);

        // Taper toward the ends, never above 1. WORLD_PILLARS and MECHANICAL_ARRAY are
        // straight and untapered.
        boolean straightPillar = variant == MegastructureField.Variant.WORLD_PILLARS
                || variant == MegastructureField.Variant.MECHANICAL_ARRAY;
        // At u = 0 the taper is 1; at the tips (|u| = 1) it drops to 0.58, so ends are 58% of the
        // radius.
        double taper = straightPillar ? 1.0 : 0.58 + 0.42 * Math.sqrt(Math.max(0, 1.0 - Math.pow(Math.abs(u), 2.6)));
        // Organic spires swell and narrow slightly along their length; straight pillars stay even.
        double bulge = straightPillar ? 1.0 : 1.0 + 0.08 * Math.sin(u * Math.PI * 3.0 + (bendX + bendZ));
        // The bulge adds at most ±8%, so R stays between about 0.53 and 1.08 × radius.
        double R = radius * taper * bulge;

        // Signed distance to the circular wall, positive inside.
        double wallDist = R - r;
        double horiz = Math.min(wallDist, capH);
        // Points far outside the wall skip the step pass, which can add at most stepDepth.
        if (horiz < -radius * 4.0) return horiz;

        // ── Spiral-step distortion: treads wound around the spire within the step band. ──
        if (!stepped || Math.abs(lyRaw - stepBandCenter) > stepBandHalf) return horiz;
        double angle = Math.atan2(dz, dx);
        // Subtracting a height-proportional angle winds the treads once around every pitch blocks
        // of climb.
        double phase = angle - lyRaw * (2 * Math.PI / pitch);     // treads spiral as they climb
        double slot = 2 * Math.PI / stepsPerTurn;
        // Rounding to the nearest slot keeps frac within [-0.5, 0.5], so band runs from 0 at slot
        // edges to 1 at slot centers.
        double idx = Math.round(phase / slot);
        double dist = phase - idx * slot;
        double frac = dist / slot;                                  // [-0.5, 0.5]
        double band = (1.0 - Math.abs(frac) * 2.0);                 // tread face on mid frac
        double treadFace = smoothstep(0.30, 0.70, band);            // wide flat tread + shallow risers
        // Treads protrude only near the wall.
        double wallness = 1.0 - smoothstep(0.0, stepDepth, Math.abs(horiz));
        // Adding at most stepDepth, and only within stepDepth of the surface, is what maxGradient
        // 2.0 has to cover.
        horiz += stepDepth * treadFace * wallness;

        return horiz;
    }

    @Override
    public double maxGradient() { return 2.0; }

    /**
     * Hermite ease from 0 to 1 between e0 and e1; requires e0 != e1.
     */
    private static double smoothstep(double e0, double e1, double v) {
        double t = (v - e0) / (e1 - e0);
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return t * t * (3 - 2 * t);
    }

    private static long hashOf(double x, double y, double z, double s) {
        // Mixes the coordinates into one double and runs a 64-bit finalizer over its bits so
        // nearby positions give unrelated hashes.
        long h = Double.doubleToLongBits(x * 1.7 + y * 3.1 + z * 5.3 + s * 7.7);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }
}
