package com.renvivel.goeticlegacy.common.megastructure.field;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;

/**
 * A vertical spire field-node: a round shaft along Y centred on (cx, cy, cz). The seed picks the height,
 * a horizontal bend along the height, the helix pitch, step count and step depth, and whether (and over
 * which height band) the shaft carries helical steps. World pillars and mechanical arrays stay straight,
 * untapered columns with fixed half-heights.
 */
public final class SpireField implements FieldNode {
    private final double cx, cy, cz, radius, pitch, stepDepth, halfHeight, bendX, bendZ, stepBandCenter, stepBandHalf;
    private final int stepsPerTurn;
    private final boolean stepped;
    private final MegastructureField.Variant variant;
    // Layout versions up to this one keep the taller legacy heights for world pillars and mechanical arrays.
    private static final int LEGACY_LAYOUT_VERSION = 31;

    public SpireField(double cx, double cy, double cz, double scale, MegastructureField.Variant variant) {
        // Layout version 32 is above LEGACY_LAYOUT_VERSION, so this uses the newer heights.
        this(cx, cy, cz, scale, variant, 32);
    }

    public SpireField(double cx, double cy, double cz, double scale, MegastructureField.Variant variant,
            int layoutVersion) {
        this.cx = cx; this.cy = cy; this.cz = cz; this.radius = scale; this.variant = variant;
        // One hash feeds every seeded parameter from separate bit fields, so each varies
        // independently. Bits 0-3 set pitch, 4-5 steps, 6-7 depth, 13-20 height, 21-36 bend, 37-44
        // the step roll, 45-52 band centre and 53-58 band width.
        long h = hashOf(cx, cy, cz, scale);
        pitch = 24.0 + (h & 0xF) * 3.0;                                   // helix pitch: 24..69 blocks per turn
        stepsPerTurn = 4 + (int) ((h >> 4) & 3);                           // 4..7 steps per helix turn
        stepDepth = 5.0 + ((h >> 6) & 3) * 1.0;                            // step depth: 5..8 blocks
        boolean world = variant == MegastructureField.Variant.WORLD_PILLARS;
        boolean mechanical = variant == MegastructureField.Variant.MECHANICAL_ARRAY;
        boolean legacy = layoutVersion <= LEGACY_LAYOUT_VERSION;
        // World pillars and mechanical towers use fixed half-heights (taller in legacy layouts);
        // default spires get a seeded half-height of 150..~443.
        halfHeight = world ? (legacy ? 900.0 : 420.0) : (mechanical ? (legacy ? 520.0 : 340.0) : 150.0 + ((h >>> 13) & 0xFF) * 1.15);
        // Bend along the height, up to +-0.7 * radius off-axis; world pillars and mechanical towers stay straight.
        bendX = (world || mechanical) ? 0 : ((((h >>> 21) & 0xFF) / 255.0) - 0.5) * radius * 1.4;
        bendZ = (world || mechanical) ? 0 : ((((h >>> 29) & 0xFF) / 255.0) - 0.5) * radius * 1.4;
        double stepThreshold = world ? 82.0 : 58.0;
        // Default spires are stepped when the roll is below 58 of 256 (about 23%), and world
        // pillars below 82 (about 32%). Mechanical arrays are always stepped.
        stepped = mechanical || (((h >>> 37) & 0xFF) < stepThreshold);
        // The band centre lies within +-0.5 * halfHeight of cy.
        stepBandCenter = ((((h >>> 45) & 0xFF) / 255.0) - 0.5) * halfHeight;
        // The default band half-width is 0.18..0.43 of halfHeight. For world pillars and
        // mechanical arrays it equals halfHeight, but the centre still shifts: a centre at +0.5 *
        // halfHeight leaves the lowest quarter of the shaft unstepped.
        stepBandHalf = (world || mechanical) ? halfHeight : halfHeight * (0.18 + (((h >>> 53) & 0x3F) / 255.0));
    }

    @Override
    public double sample(double x, double y, double z) {
        double localY = y - cy;
        double vertical = halfHeight - Math.abs(localY);
        // Far above or below the caps only the vertical distance is returned, skipping the radial
        // work.
        if (vertical < -radius * 2.0) return vertical;
        // Clamped so bend, taper and bulge keep their cap values beyond the shaft ends.
        double q = Math.max(-1.0, Math.min(1.0, localY / halfHeight));
        // The shaft axis bends along the height toward the seeded lateral offset.
        double curve = q * (1.0 - 0.35 * q * q);
        double dx = x - (cx + bendX * curve), dz = z - (cz + bendZ * curve);
        double radial = Math.sqrt(dx * dx + dz * dz);
        // World pillars and mechanical towers stay plain round columns; default spires taper toward
        // both ends (0.58..1.0 of the base radius).
        boolean straight = (variant == MegastructureField.Variant.WORLD_PILLARS
                || variant == MegastructureField.Variant.MECHANICAL_ARRAY);
        // For example, at q = 0.5 the taper is about 0.96.
        double taper = straight ? 1.0 : 0.58 + 0.42 * Math.sqrt(Math.max(0.0, 1.0 - Math.pow(Math.abs(q), 2.6)));
        // Default spires also get a slight sinusoidal bulge along the height.
        double bulge = straight ? 1.0 : 1.0 + 0.08 * Math.sin(q * Math.PI * 3.0 + (bendX + bendZ));
        double localRadius = radius * taper * bulge;
        double side = localRadius - radial;
        // The minimum intersects the round shaft with the height slab, giving flat caps.
        double surface = Math.min(side, vertical);
        if (surface < -radius * 4.0) return surface;
        if (!stepped || Math.abs(localY - stepBandCenter) > stepBandHalf) return surface;
        // Helical steps: within the step band, raise the surface on each step of the helix by up to
        // stepDepth, fading out away from the shell.
        double theta = Math.atan2(dz, dx);
        // Subtracting the height term turns the step pattern once every pitch blocks, which makes
        // the steps helical.
        double phase = theta - localY * (2.0 * Math.PI / pitch);
        double stepAngle = 2.0 * Math.PI / stepsPerTurn;
        double idx = Math.round(phase / stepAngle);
        double off = (phase - idx * stepAngle) / stepAngle;   // -0.5..0.5 within one step
        double profile = 1.0 - Math.abs(off) * 2.0;  // 1 at step center, 0 at trough center
        // Steps are fully raised for |off| <= 0.15 and absent for |off| >= 0.35, so 30% of each
        // step arc is flat top.
        double onStep = smoothstep(0.3, 0.7, profile);
        // Only points within stepDepth of the surface are raised.
        double prox = 1.0 - smoothstep(0.0, stepDepth, Math.abs(surface));
        // Because |surface| is used, points up to stepDepth on either side of the shell are
        // raised.
        return surface + stepDepth * onStep * prox;
    }

    @Override
    public double maxGradient() { return 2.0; }

    /**
     * Requires e0 != e1. All callers pass fixed distinct edges, or 0 and a stepDepth of at least
     * 5.
     */
    private static double smoothstep(double e0, double e1, double v) {
        double t = (v - e0) / (e1 - e0);
        t = t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
        return t * t * (3.0 - 2.0 * t);
    }

    private static long hashOf(double x, double y, double z, double scale) {
        long h = Double.doubleToLongBits(x * 1.7 + y * 3.1 + z * 5.3 + scale * 7.7);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }

    /** The tallest half-height any {@link SpireField} can reach for the given {@code variant}. */
    public static double maxHalfHeight(MegastructureField.Variant variant) {
        return maxHalfHeight(variant, 32);
    }

    /**
     * Must match the half-heights chosen in the constructor, since callers use it as an upper
     * bound.
     */
    public static double maxHalfHeight(MegastructureField.Variant variant, int layoutVersion) {
        boolean legacy = layoutVersion <= LEGACY_LAYOUT_VERSION;
        if (variant == MegastructureField.Variant.WORLD_PILLARS) return legacy ? 900.0 : 420.0;
        if (variant == MegastructureField.Variant.MECHANICAL_ARRAY) return legacy ? 520.0 : 340.0;
        return 450.0;           // upper bound of the default 150..~443 range
    }
}
