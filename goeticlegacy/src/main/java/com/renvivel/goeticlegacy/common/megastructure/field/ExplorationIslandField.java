/*
 * Builds the density of a floating island as the maximum of a heightfield-bounded body and the
 * monuments of one variant. The rotation angle, aspect and variant are hashed from cx and cz
 * alone. Each body column's density is its distance to the nearer of its top and bottom faces. The
 * seven-argument constructor precomputes monument bases and an 18x18 block of integer columns;
 * otherwise those values are computed on demand by the same methods, so sample returns the same
 * result either way.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Floating-island geometry: a bounded heightfield with a smooth rim,
 * plus a variant-dependent set of monuments placed on its surface.
 */
public final class ExplorationIslandField implements FieldNode {

    private final double cx;
    private final double cy;
    private final double cz;
    private final double radius;
    private final ImprovedNoise noise;
    private final double angle;
    private final double aspect;
    private final Variant variant;
    /**
     * Is null unless precomputed, and is indexed by monument number.
     */
    private final double[] monumentBases;
    private final int monumentCount;
    private final int columnMinX;
    private final int columnMinZ;
    /**
     * Stored with x offset major: the index is dx * 18 + dz.
     */
    private final Column[] columns;

    public enum Variant {
        OBELISK_SANCTUM,
        LEANING_TOWERS,
        CROSS_SANCTUARY,
        CROSS_ARRAY
    }

    private record Local(double x, double z, double radius) {}

    /**
     * A non-NaN outside marks a column beyond the outline and is returned for every y. NaN means
     * the column is inside.
     */
    private record Column(double top, double bottom, double outside) {
        double sample(double y) {
            if (!Double.isNaN(outside)) return outside;
            // The value is positive between the faces. For example, top 100, bottom 80 and y = 95
            // give min(5, 15) = 5.
            return Math.min(top - y, y - bottom);
        }
    }

    public ExplorationIslandField(double cx, double cy, double cz, double radius, ImprovedNoise noise) {
        this(cx, cy, cz, radius, noise, 0, 0, false);
    }

    /**
     * Precomputes the monument bases and an 18x18 grid of terrain columns
     * starting at the given minimum X and Z.
     */
    public ExplorationIslandField(double cx, double cy, double cz, double radius, ImprovedNoise noise,
                                  int minX, int minZ) {
        this(cx, cy, cz, radius, noise, minX, minZ, true);
    }

    private ExplorationIslandField(double cx, double cy, double cz, double radius, ImprovedNoise noise,
                                   int minX, int minZ, boolean precomputeColumns) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.radius = radius;
        this.noise = noise;
        // hash01 lies in [0, 1), so the angle lies in [0, 2π) and the aspect in [0.72, 0.88).
        this.angle = hash01(cx * 0.017 + cz * 0.031) * Math.PI * 2.0;
        this.aspect = 0.72 + hash01(cx * 0.043 - cz * 0.029) * 0.16;
        Variant[] variants = Variant.values();
        // floor of [0, 1) times 4 picks index 0 to 3.
        this.variant = variants[(int) Math.floor(hash01(cx * 0.071 + cz * 0.053) * variants.length)];
        int resolvedMonumentCount = switch (variant) {
            case OBELISK_SANCTUM -> 3;
            case LEANING_TOWERS -> 2;
            case CROSS_SANCTUARY -> 1;
            // Nineteen crosses fill rows of five; the fourth row holds only indexes 15 to 18.
            case CROSS_ARRAY -> 19;
        };
        this.monumentCount = resolvedMonumentCount;
        // monumentBase reads variant, angle, aspect and radius, so these fields must be assigned
        // before this loop runs.
        this.monumentBases = precomputeColumns ? new double[resolvedMonumentCount] : null;
        if (monumentBases != null) {
            for (int i = 0; i < resolvedMonumentCount; i++) {
                monumentBases[i] = monumentBase(i);
            }
        }
        this.columnMinX = minX;
        this.columnMinZ = minZ;
        this.columns = precomputeColumns ? new Column[18 * 18] : null;
        if (columns != null) {
            for (int dx = 0; dx < 18; dx++) {
                for (int dz = 0; dz < 18; dz++) {
                    columns[dx * 18 + dz] = column(minX + dx, minZ + dz);
                }
            }
        }
    }

    private double monumentBase(int idx) {
        double wx;
        double wz;
        if (variant == Variant.OBELISK_SANCTUM) {
            // This placement is repeated in obelisk(), and the cross-array placement is repeated
            // in cross(). Editing one copy without the other puts a monument off its base.
            double a = angle + 0.35 + idx * 2.05;
            double ring = idx == 0 ? 0.0 : radius * 0.20;
            wx = cx + Math.cos(a) * ring;
            wz = cz + Math.sin(a) * ring * aspect;
        } else if (variant == Variant.LEANING_TOWERS) {
            double side = idx == 0 ? -0.16 : 0.18;
            wx = cx + Math.cos(angle + Math.PI / 2.0) * radius * side;
            wz = cz + Math.sin(angle + Math.PI / 2.0) * radius * side;
        } else if (variant == Variant.CROSS_ARRAY) {
            // Rows of five, with alternate rows offset sideways.
            int row = idx / 5;
            int col = idx % 5;
            double lx = (col - 2.0) * radius * 0.145 + ((row & 1) * radius * 0.035);
            double lz = (row - 1.5) * radius * 0.160;
            wx = cx + lx * Math.cos(angle) - lz * Math.sin(angle);
            wz = cz + lx * Math.sin(angle) + lz * Math.cos(angle);
        } else {
            wx = cx;
            wz = cz;
        }
        // Each base is sunk one block below the terrain, or two for towers, so the monument embeds
        // in the ground.
        return terrainTop(wx, wz) - (variant == Variant.LEANING_TOWERS ? 2.0 : 1.0);
    }

    @Override
    public double sample(double x, double y, double z) {
        double d = islandBody(x, y, z);
        for (int i = 0; i < monumentCount; i++) {
            d = Math.max(d, monument(i, x, y, z));
        }
        return d;
    }

    public Variant variant() {
        return variant;
    }

    /** The exposed heightfield top, or negative infinity outside the outline. */
    public double terrainTop(double x, double z) {
        Local p = local(x, z);
        double outline = outline(p.x, p.z);
        // nr is 1 on the noisy outline. Dividing by at least 1 keeps a tiny outline from producing
        // a huge ratio.
        double nr = p.radius / Math.max(1.0, outline);
        if (nr > 1.05) return Double.NEGATIVE_INFINITY;

        // The edges are reversed, so plateau is 1 for nr ≤ 0.72 and 0 at nr ≥ 1, scaling the
        // relief between 35% and 100%. At nr = 0.91, rimDrop is 8 blocks.
        double plateau = smoothstep(1.0, 0.72, nr);
        double broad = fbm(p.x * 0.0022 + 31.0, p.z * 0.0022, 3) * 6.0;
        double detail = fbm(p.x * 0.010 + 113.0, p.z * 0.010, 2) * 2.2;
        double rimDrop = smoothstep(0.82, 1.0, nr) * 16.0;
        return cy + (broad + detail) * (0.35 + 0.65 * plateau) - rimDrop;
    }

    public boolean isTerrainSurface(double x, double y, double z) {
        double top = terrainTop(x, z);
        // A point counts as surface within 1.6 blocks of the top, inside the outline only.
        return top != Double.NEGATIVE_INFINITY && Math.abs(top - y) <= 1.6;
    }

    private double islandBody(double x, double y, double z) {
        // The cache is used only for whole-number x and z inside the 18x18 window; every other
        // point recomputes its column.
        if (columns != null
                && x >= columnMinX && x < columnMinX + 18.0
                && z >= columnMinZ && z < columnMinZ + 18.0
                && x == Math.floor(x) && z == Math.floor(z)) {
            return columns[((int) x - columnMinX) * 18 + ((int) z - columnMinZ)].sample(y);
        }
        return column(x, z).sample(y);
    }

    private Column column(double x, double z) {
        Local p = local(x, z);
        double outline = outline(p.x, p.z);
        double nr = p.radius / Math.max(1.0, outline);
        // Outside the outline the density is -max(1, (nr - 1.05) * radius), which grows more
        // negative with distance.
        if (nr > 1.05) return new Column(0.0, 0.0, -Math.max(1.0, (nr - 1.05) * radius));

        double top = terrainTop(x, z);
        double interior = Math.max(0.0, 1.0 - nr);
        // Depth is 5 at the rim and 5 + 0.4 * radius at the centre. With radius 100 and interior
        // 0.5, 0.5^0.62 ≈ 0.65, giving about 31.
        double base = 5.0 + radius * 0.40 * Math.pow(interior, 0.62);
        // The plug noise fades to zero toward the rim and reaches full strength once interior is
        // at least 0.55.
        double plugNoise = fbm(p.x * 0.004 + 701.0, p.z * 0.004, 2) * 8.0
                * smoothstep(0.0, 0.55, interior);
        double bottom = top - base + plugNoise;
        return new Column(top, bottom, Double.NaN);
    }

    private double monument(int idx, double x, double y, double z) {
        return switch (variant) {
            case OBELISK_SANCTUM -> obelisk(idx, x, y, z);
            case LEANING_TOWERS -> leaningTower(idx, x, y, z);
            case CROSS_SANCTUARY, CROSS_ARRAY -> cross(idx, x, y, z);
        };
    }

    // A central obelisk with smaller ones on a ring around it.
    private double obelisk(int idx, double x, double y, double z) {
        double a = angle + 0.35 + idx * 2.05;
        double ring = idx == 0 ? 0.0 : radius * 0.20;
        double wx = cx + Math.cos(a) * ring;
        double wz = cz + Math.sin(a) * ring * aspect;
        double base = monumentBases == null ? monumentBase(idx) : monumentBases[idx];
        double height = radius * (idx == 0 ? 0.43 : 0.27);
        double span = radius * (idx == 0 ? 0.055 : 0.038);
        double dy = y - base;
        // Points more than two blocks below the base or above the top return -10 without any
        // distance work.
        if (dy < -2.0 || dy > height + 2.0) return -10.0;
        double taper = 1.0 - 0.58 * clamp(dy / height, 0.0, 1.0);
        // Chebyshev distance gives a square cross-section. The taper narrows the half-width to 42%
        // at the top.
        double axisDistance = Math.max(Math.abs(x - wx), Math.abs(z - wz));
        return Math.min(span * taper - axisDistance, Math.min(dy + 2.0, height - dy));
    }

    // Two offset, rotated prisms that lean further with height.
    private double leaningTower(int idx, double x, double y, double z) {
        double side = idx == 0 ? -0.16 : 0.18;
        double ox = cx + Math.cos(angle + Math.PI / 2.0) * radius * side;
        double oz = cz + Math.sin(angle + Math.PI / 2.0) * radius * side;
        double base = monumentBases == null ? monumentBase(idx) : monumentBases[idx];
        double height = radius * (idx == 0 ? 0.62 : 0.45);
        // t is clamped, so the lean stops growing below the base and above the top.
        double t = clamp((y - base) / height, 0.0, 1.0);
        double lean = radius * (idx == 0 ? 0.19 : 0.13) * t;
        double cxr = ox + Math.cos(angle) * lean;
        double czr = oz + Math.sin(angle) * lean;
        // The footprint rectangle is turned 0.22 radians from the lean direction, around the
        // leaned centre.
        Local q = rotatedAround(x, z, cxr, czr, angle + 0.22);
        double sx = radius * (idx == 0 ? 0.060 : 0.045);
        double sz = radius * (idx == 0 ? 0.038 : 0.032);
        double planar = Math.min(sx - Math.abs(q.x), sz - Math.abs(q.z));
        return Math.min(planar, Math.min(y - base, base + height - y));
    }

    // A cross as the union of a vertical stem box and a horizontal arm box.
    private double cross(int idx, double x, double y, double z) {
        boolean inhabited = variant == Variant.CROSS_ARRAY;
        double wx;
        double wz;
        double height;
        if (inhabited) {
            int row = idx / 5;
            int col = idx % 5;
            double lx = (col - 2.0) * radius * 0.145 + ((row & 1) * radius * 0.035);
            double lz = (row - 1.5) * radius * 0.160;
            wx = cx + lx * Math.cos(angle) - lz * Math.sin(angle);
            wz = cz + lx * Math.sin(angle) + lz * Math.cos(angle);
            // Each cross's height varies between 0.160 and 0.185 of the radius, hashed from its
            // index and cx.
            height = radius * (0.160 + 0.025 * hash01(idx * 7.31 + cx));
        } else {
            wx = cx;
            wz = cz;
            height = radius * 0.540;
        }
        double base = monumentBases == null ? monumentBase(idx) : monumentBases[idx];
        double stem = height * (inhabited ? 0.095 : 0.075);
        double armCentre = base + height * 0.670;
        double armHalf = height * (inhabited ? 0.240 : 0.310);

        Local q = rotatedAround(x, z, wx, wz, angle);
        // The stem box is stem wide in q.x and 0.62 × stem deep in q.z, and runs from base to base
        // + height. The arm box is wider in q.x and 2 × stem thick, centred at 0.67 of the height.
        double vertical = Math.min(stem - Math.abs(q.x), stem * 0.62 - Math.abs(q.z));
        vertical = Math.min(vertical, Math.min(y - base, base + height - y));
        double horizontal = Math.min(armHalf - Math.abs(q.x), stem * 0.62 - Math.abs(q.z));
        horizontal = Math.min(horizontal, stem - Math.abs(y - armCentre));
        return Math.max(vertical, horizontal);
    }

    private static Local rotatedAround(double x, double z, double ox, double oz, double a) {
        double dx = x - ox;
        double dz = z - oz;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // Rotates by -a into the frame, without scaling.
        double lx = dx * cos + dz * sin;
        double lz = -dx * sin + dz * cos;
        return new Local(lx, lz, Math.sqrt(lx * lx + lz * lz));
    }

    private Local local(double x, double z) {
        double dx = x - cx;
        double dz = z - cz;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double lx = dx * cos + dz * sin;
        // Dividing by aspect, which is below 1, inflates lz, so the island is shorter along its
        // local z axis.
        double lz = (-dx * sin + dz * cos) / aspect;
        return new Local(lx, lz, Math.sqrt(lx * lx + lz * lz));
    }

    private double outline(double x, double z) {
        double n = fbm(x * 0.0042 + 401.0, z * 0.0042, 3);
        // The outline radius is 0.86 of the radius, shifted by up to 0.1 × radius times the
        // normalised noise.
        return radius * (0.86 + n * 0.10);
    }

    /**
     * Each octave halves the amplitude and doubles the frequency. Dividing by the summed weights
     * (0.875 for three octaves) makes the result a weighted average of the samples.
     */
    private double fbm(double x, double z, int octaves) {
        double total = 0.0;
        double amplitude = 0.5;
        double frequency = 1.0;
        double weight = 0.0;
        for (int i = 0; i < octaves; i++) {
            total += noise.m_164308_(x * frequency, 0.0, z * frequency) * amplitude;
            weight += amplitude;
            amplitude *= 0.5;
            frequency *= 2.0;
        }
        return total / weight;
    }

    private static double hash01(double value) {
        // Returns the fractional part of a scaled sine, which lies in [0, 1).
        double s = Math.sin(value * 12.9898) * 43758.5453;
        return s - Math.floor(s);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public double maxGradient() {
        return 3.5;
    }
}
