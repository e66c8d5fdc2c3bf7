/*
 * Describes a floating island as a signed field, positive inside, with monuments standing on it.
 * The constructor hashes the centre's x and z into a heading, a squash factor between 0.72 and
 * 0.88, and one of four layouts. sample merges the island body with 1, 2, 3 or 19 monuments by
 * taking the maximum. terrainTop drives both the island's upper surface and the base height of
 * every monument. All shape noise goes through fbm on the single supplied noise instance.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Floating island with a set of monuments on top; the monument layout is picked
 * per island from its position.
 */
public final class ExplorationIslandField implements FieldNode {
    public enum Variant { OBELISK_SANCTUM, LEANING_TOWERS, CROSS_SANCTUARY, CROSS_ARRAY }

    private final double cx, cy, cz, radius, angle, aspect;
    private final ImprovedNoise noise;
    private final Variant variant;

    public ExplorationIslandField(double cx, double cy, double cz, double radius, ImprovedNoise noise) {
        this.cx = cx; this.cy = cy; this.cz = cz; this.radius = radius; this.noise = noise;
        angle = hash01(cx * .017 + cz * .031) * Math.PI * 2;
        aspect = .72 + hash01(cx * .043 - cz * .029) * .16;
        // hash01 lies in [0,1), so the index runs from 0 to 3; it depends only on cx and cz.
        variant = Variant.values()[(int)Math.floor(hash01(cx * .071 + cz * .053) * Variant.values().length)];
    }

    @Override public double sample(double x, double y, double z) {
        double field = islandBody(x, y, z);
        int count = switch (variant) {
            case OBELISK_SANCTUM -> 3;
            case LEANING_TOWERS -> 2;
            case CROSS_SANCTUARY -> 1;
            case CROSS_ARRAY -> 19;
        };
        for (int i = 0; i < count; i++) field = Math.max(field, monument(i, x, y, z));
        return field;
    }

    public Variant variant() { return variant; }
    public double terrainTop(double x, double z) {
        // t is the distance in the squashed local frame divided by the wavy outline radius, with
        // the radius floored at 1: t < 1 is inside the outline, and at t ≥ 1.04 there is no
        // terrain.
        Local p = local(x, z); double edge = outline(p.x, p.z), t = p.radius / Math.max(1, edge);
        if (t >= 1.04) return Double.NEGATIVE_INFINITY;
        // plateau is 1 up to t = 0.72 and 0 at the outline, so the bumps keep full height in the
        // middle and 35% at the edge; rim lowers the surface by up to 16 from t = 0.82 outward.
        double plateau = smoothstep(1.0, .72, t);
        double broad = fbm(p.x * .0022 + 31, p.z * .0022, 3) * 6.0;
        double torrent = fbm(p.x * .01 + 113, p.z * .01, 2) * 2.2;
        double rim = smoothstep(.82, 1.0, t) * 16.0;
        return cy + (broad + torrent) * (.35 + .65 * plateau) - rim;
    }
    public boolean isTerrainSurface(double x, double y, double z) {
        // Counts as surface when y is within 1.6 blocks of the top, either above or below it.
        double top = terrainTop(x, z); return top != Double.NEGATIVE_INFINITY && Math.abs(top - y) <= 1.6;
    }
    @Override public double maxGradient() { return 3.5; }

    private double islandBody(double x, double y, double z) {
        Local p = local(x, z); double edge = outline(p.x, p.z), t = p.radius / Math.max(1, edge);
        // Past t = 1.05 the result is negative and grows with distance beyond the edge, never less
        // than 1 in size; for example, radius 100 and t = 1.25 give -20.
        if (t > 1.05) return -Math.max(1, (t - 1.05) * radius);
        double top = terrainTop(x, z), p0 = Math.max(0, 1 - t);
        // The body is 5 thick at the rim and 5 + 0.4·radius at the centre, so radius 100 gives 45;
        // the 0.62 power keeps it thick well away from the centre.
        double depth = 5 + radius * .4 * Math.pow(p0, .62);
        double under = fbm(p.x * .004 + 701, p.z * .004, 2) * 8.0 * smoothstep(0, .55, p0);
        double floor = top - depth + under;
        // Positive only between floor and top, where the value is the distance to the nearer of
        // the two surfaces.
        return Math.min(top - y, y - floor);
    }
    private double monument(int index, double x, double y, double z) {
        return switch (variant) {
            case OBELISK_SANCTUM -> obelisk(index, x, y, z);
            case LEANING_TOWERS -> leaningTower(index, x, y, z);
            case CROSS_SANCTUARY, CROSS_ARRAY -> cross(index, x, y, z);
        };
    }
    private double obelisk(int i, double x, double y, double z) {
        // Obelisk 0 stands at the centre; the others stand 0.2·radius out, 2.05 radians apart,
        // with z squashed by aspect like the island itself.
        double a = angle + .35 + i * 2.05, d = i == 0 ? 0 : radius * .2;
        double ox = cx + Math.cos(a) * d, oz = cz + Math.sin(a) * d * aspect;
        double base = terrainTop(ox, oz) - 1, height = radius * (i == 0 ? .43 : .27), width = radius * (i == 0 ? .055 : .038);
        double ly = y - base;
        // Outside a band from 2 below base to 2 above the top, returns -10 and skips the shape.
        if (ly < -2 || ly > height + 2) return -10;
        double mass = 1 - .58 * clamp(ly / height, 0, 1);
        // The square cross-section, measured as the Chebyshev distance from the axis, narrows to
        // 42% of its width at the top.
        double footprint = width * mass - Math.max(Math.abs(x - ox), Math.abs(z - oz));
        return Math.min(footprint, Math.min(ly + 2, height - ly));
    }
    private double leaningTower(int i, double x, double y, double z) {
        // Tower 0 sits 0.16·radius to one side of the heading's perpendicular, and tower 1 sits
        // 0.18·radius to the other side.
        double side = i == 0 ? -.16 : .18, ox = cx + Math.cos(angle + Math.PI / 2) * radius * side, oz = cz + Math.sin(angle + Math.PI / 2) * radius * side;
        double base = terrainTop(ox, oz) - 2, height = radius * (i == 0 ? .62 : .45), t = clamp((y - base) / height, 0, 1);
        // The tower centre drifts along the heading in step with clamped height, by up to
        // 0.19·radius for tower 0 at its top.
        double lean = radius * (i == 0 ? .19 : .13) * t, wx = ox + Math.cos(angle) * lean, wz = oz + Math.sin(angle) * lean;
        Local p = rotatedAround(x, z, wx, wz, angle + .22); double halfX = radius * (i == 0 ? .06 : .045), halfZ = radius * (i == 0 ? .038 : .032);
        double wall = Math.min(halfX - Math.abs(p.x), halfZ - Math.abs(p.z));
        return Math.min(wall, Math.min(y - base, base + height - y));
    }
    private double cross(int i, double x, double y, double z) {
        boolean array = variant == Variant.CROSS_ARRAY; double ox, oz, height;
        if (array) {
            // Slots form 4 rows by 5 columns centred on the island, with odd rows shifted by
            // 0.035·radius; with 19 monuments, slot column 4 of row 3 stays empty.
            int row = i / 5, col = i % 5; double lx = (col - 2.0) * radius * .145 + (row & 1) * radius * .035, lz = (row - 1.5) * radius * .16;
            ox = cx + lx * Math.cos(angle) - lz * Math.sin(angle); oz = cz + lx * Math.sin(angle) + lz * Math.cos(angle);
            // Each cross gets a height between 0.16 and 0.185 of the radius, varied by its index.
            height = radius * (.16 + .025 * hash01(i * 7.31 + cx));
        } else { ox = cx; oz = cz; height = radius * .54; }
        // The arm crosses the stem at two thirds of the height; array crosses are thicker and have
        // shorter arms than the single cross.
        double base = terrainTop(ox, oz) - 1, thickness = height * (array ? .095 : .075), armY = base + height * .67, arm = height * (array ? .24 : .31);
        Local p = rotatedAround(x, z, ox, oz, angle);
        // The stem is a box of half-widths thickness by 0.62·thickness in the rotated frame,
        // clipped to base..base+height; the branch keeps the thin depth, spans ±arm along local x
        // and spans ±thickness around armY.
        double stem = Math.min(thickness - Math.abs(p.x), thickness * .62 - Math.abs(p.z));
        stem = Math.min(stem, Math.min(y - base, base + height - y));
        double branch = Math.min(arm - Math.abs(p.x), thickness * .62 - Math.abs(p.z));
        branch = Math.min(branch, thickness - Math.abs(y - armY));
        return Math.max(stem, branch);
    }
    private record Local(double x, double z, double radius) {}
    private static Local rotatedAround(double x, double z, double ox, double oz, double rot) {
        double dx = x - ox, dz = z - oz, c = Math.cos(rot), s = Math.sin(rot), lx = dx*c + dz*s, lz = -dx*s + dz*c;
        return new Local(lx, lz, Math.sqrt(lx*lx + lz*lz));
    }
    private Local local(double x, double z) {
        // Rotates into the island's heading frame and divides z by aspect, which is below 1, so
        // the island is narrower across its heading than along it.
        double dx = x - cx, dz = z - cz, c = Math.cos(angle), s = Math.sin(angle), lx = dx*c + dz*s, lz = (-dx*s + dz*c) / aspect;
        return new Local(lx, lz, Math.sqrt(lx*lx + lz*lz));
    }
    private double outline(double lx, double lz) {
        double wave = fbm(lx * .0042 + 401, lz * .0042, 3);
        // The outline radius is 0.86·radius, shifted by 0.10·radius times the fbm wave.
        return radius * (.86 + wave * .10);
    }
    private double fbm(double x, double z, int octaves) {
        double sum = 0, amp = .5, freq = 1, norm = 0;
        // Each octave halves the amplitude and doubles the frequency; dividing by the summed
        // amplitudes (0.875 for 3 octaves) keeps the result on the scale of a single noise call.
        for (int i = 0; i < octaves; i++) { sum += noise.m_164308_(x*freq, 0, z*freq) * amp; norm += amp; amp *= .5; freq *= 2; }
        return sum / norm;
    }
    /**
     * Returns the fractional part of a scaled sine, always in [0,1).
     */
    private static double hash01(double value) { double s = Math.sin(value * 12.9898) * 43758.5453; return s - Math.floor(s); }
    private static double smoothstep(double a, double b, double v) { double t = clamp((v-a)/(b-a), 0, 1); return t*t*(3-2*t); }
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
