package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * A floating terrain plate: an elliptical, noise-edged footprint with a warped FBM plateau
 * and ridged peaks on top, a noise-varied thickness below, and a few ellipsoid roots
 * hanging under the mass.
 */
@Deprecated
public final class TerrainSheetField implements FieldNode {

    private final double cx, cy, cz;
    private final double radius;     // base frame radius
    private final double thickness;  // vertical form extent
    private final double heightAmp;  // terrain variation amplitude
    private final ImprovedNoise noise;

    /**
     * Create a terrain-sheet field node.
     *
     * @param cx center X
     * @param cy center Y (the sheet's mid-line, i.e. where its flat frame sits)
     * @param cz center Z
     * @param radius horizontal extent of the sheet
     * @param thickness vertical extent of the form
     * @param heightAmp terrain relief amplitude (mountain height)
     * @param noise shared noise source for the heightfield
     */
    public TerrainSheetField(double cx, double cy, double cz,
                             double radius, double thickness, double heightAmp, ImprovedNoise noise) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.radius = radius;
        this.thickness = thickness;
        this.heightAmp = heightAmp;
        this.noise = noise;
    }

    @Override
    public double sample(double x, double y, double z) {
        // A single plate, rotated by an angle hashed from its center.
        double splitAngle = hash01(cx * 0.017 + cz * 0.031) * Math.PI * 2.0;
        return plateField(x, y, z, cx, cy, cz, radius, 0.78, splitAngle, 0.0);
    }

    // ── One plate: elliptical footprint + FBM plateau + ridged peaks + roots ──
    private double plateField(double x, double y, double z, double pcx, double pcy, double pcz,
                              double pr, double aspect, double angle, double noiseOffset) {
        double dx0 = x - pcx, dz0 = z - pcz;
        double c = Math.cos(angle), s = Math.sin(angle);
        double px = dx0 * c + dz0 * s;
        double pz = -dx0 * s + dz0 * c;
        // Dividing pz by aspect 0.78 widens the footprint along the rotated Z axis to about 1.28×
        // the X extent.
        double radial = Math.sqrt(px * px + (pz / aspect) * (pz / aspect));

        double coast = pr * (0.76 + 0.20 * fbm(px * 0.006 + noiseOffset, pz * 0.006, 3));
        double footprint = coast - radial;
        // Beyond 18 blocks past the coast, return a fixed -100 and skip all further noise.
        if (footprint < -18.0) return -100.0;

        // ── Domain warp of the plate's local frame, then a low FBM plateau. ──
        double warpAmt = pr * 0.10;
        double wx = px + noise.m_164308_(px * 0.008 + 100 + noiseOffset, 0, pz * 0.008) * warpAmt;
        double wz = pz + noise.m_164308_(px * 0.008, 0, pz * 0.008 + 100 + noiseOffset) * warpAmt;
        double plateau = fbm(wx * 0.0025 + 30.0 + noiseOffset, wz * 0.0025, 3);
        // Ridged peaks, masked to sparse mountain areas.
        double ridge = ridgeNoise(wx * 0.005 + noiseOffset, wz * 0.005, 4, 2.0, 0.5);
        double peakMask = smoothstep(0.18, 0.55, 0.5 + 0.5 * fbm(wx * 0.0017 + 300.0 + noiseOffset, wz * 0.0017, 2));
        double peaks = Math.pow(ridge, 2.2) * peakMask;
        double top = pcy + plateau * heightAmp * 0.13 + peaks * heightAmp * 0.72;

        // Near the edge the surface sinks toward pcy - 0.18 × thickness.
        double edge = smoothstep(-18.0, 10.0, footprint);
        // Blends from the full surface (edge 1) to pcy - 0.18 × thickness (edge 0), so the rim
        // slopes down.
        top = pcy - thickness * 0.18 + (top - pcy + thickness * 0.18) * edge;
        double localThickness = thickness * (0.72 + 0.38 * (0.5 + 0.5 * fbm(wx * 0.003 + 600.0 + noiseOffset, wz * 0.003, 2)));
        // Thickness shrinks to zero toward the coast, then the floor of 2 keeps a thin skin at the
        // edge.
        localThickness *= smoothstep(-4.0, pr * 0.30, footprint);
        localThickness = Math.max(2.0, localThickness);
        double bottom = top - localThickness;
        // Positive only between bottom and top; the nearer face sets the value.
        double platter = Math.min(top - y, y - bottom);

        // ── Downward roots: a few narrow, deep ellipsoids under the mass, merged with max. ──
        for (int i = 0; i < 3; i++) {
            // Root angles, offsets and sizes come only from cx, cz and i, so roots stay fixed per
            // sheet.
            double a0 = hash01(cx * 0.021 + cz * 0.037 + i * 19.7) * Math.PI * 2.0;
            double r0 = pr * (0.10 + 0.20 * hash01(cx * 0.013 - cz * 0.017 + i * 41.3));
            double rcx = pcx + Math.cos(a0) * r0;
            double rcz = pcz + Math.sin(a0) * r0;
            double rEq = pr * (0.075 + 0.045 * hash01(cx * 0.031 + cz * 0.019 + i * 11.1)); // narrow
            double rEy = thickness * (0.85 + 0.75 * hash01(cx * 0.009 - cz * 0.027 + i * 7.9)); // deep
            // Centres each root below the plate so its upper part overlaps the base of the slab.
            double dcy = pcy - thickness * 0.72 - rEy * 0.28;
            double ux = (x - rcx) / rEq, uy = (y - dcy) / rEy, uz = (z - rcz) / rEq;
            // Approximate ellipsoid distance, scaled by its smaller radius.
            double containSDF = Math.min(rEq, rEy)
                    * (1.0 - Math.sqrt(ux * ux + uy * uy + uz * uz));
            // Max is a union, so roots add solid without carving the plate.
            platter = Math.max(platter, containSDF);
        }
        return platter;
    }

    // ── 2D ridged multifractal (3D noise sampled on the y=0 plane) ──
    private double ridgeNoise(double x, double z, int oct, double lacunarity, double gain) {
        double sum = 0.0, norm = 0.0, amp = 2.0, weight = 1.0;
        double frq = 1.0;
        for (int o = 0; o < oct; o++) {
            double n = noise.m_164308_(x * frq + o * 37.7, 0.0, z * frq + o * 53.9);
            // Folding |n| makes sharp crests where the noise crosses zero.
            n = 1.0 - Math.abs(n);  // ridge fold
            n *= n;                 // sharpen
            n *= weight;
            // Each octave's strength is gated by the previous one, so detail gathers on existing
            // ridges.
            weight = Math.min(1.0, Math.max(0.0, n * amp));
            sum += n * (1.0 / frq);
            norm += (1.0 / frq);
            frq *= lacunarity;
            amp *= gain;
        }
        // Normalising by the summed 1/frq weights keeps the result within the range of a single
        // octave.
        return sum / norm;
    }

    // ── 2D FBM (3D noise sampled on the y=0 plane) ──
    private double fbm(double x, double z, int oct) {
        double sum = 0, amp = 0.5, frq = 1, norm = 0;
        for (int o = 0; o < oct; o++) {
            sum += amp * noise.m_164308_(x * frq, 0.0, z * frq);
            norm += amp;
            amp *= 0.5;
            frq *= 2.0;
        }
        // Dividing by the summed amplitudes keeps the FBM in the same range as one noise sample.
        return sum / norm;
    }

    private static double smoothstep(double e0, double e1, double v) {
        double t = (v - e0) / (e1 - e0);
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return t * t * (3 - 2 * t);
    }

    private static double hash01(double v) {
        // Fractional part of a scaled sine: a cheap, deterministic value in [0, 1).
        double s = Math.sin(v * 12.9898) * 43758.5453;
        return s - Math.floor(s);
    }

    @Override
    public double maxGradient() {
        return 4.5;
    }
}
