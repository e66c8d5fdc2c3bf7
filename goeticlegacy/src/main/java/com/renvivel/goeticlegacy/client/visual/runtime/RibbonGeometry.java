package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/// Builds a short ribbon mesh from sampled slash positions.
///
/// The output uses two vertices per sample. Callers supply at most [#MAX_SAMPLES] samples, and
/// radii, angles and points must be finite; invalid input throws [IllegalArgumentException].
public final class RibbonGeometry {
    /// Maximum number of samples accepted by either builder.
    public static final int MAX_SAMPLES = 33;

    /**
     * Static builders only.
     */
    private RibbonGeometry() {}

    /// Ribbon sample given as an angle around the origin.
    public record Sample(float angleDegrees, float age, float alpha) {}

    /// Ribbon sample given as the blade's root and tip points.
    public record BladeSample(
            net.minecraft.world.phys.Vec3 root,
            net.minecraft.world.phys.Vec3 tip,
            float age,
            float alpha) {}

    /// Position, UV, and color arrays plus triangle indices. Positions are interleaved `x, y, z`
    /// floats, UVs are interleaved `u, v` floats, and colors are interleaved RGBA floats.
    public record Mesh(float[] positions, float[] uv, float[] colors, int[] indices) {
        /// Number of emitted vertices.
        public int vertexCount() { return positions.length / 3; }
        /// Number of emitted triangles.
        public int triangleCount() { return indices.length / 3; }
    }

    /// Builds a flat crescent between the inner and outer radius, one station per sample.
    ///
    /// Requires 2..[#MAX_SAMPLES] samples, finite radii with `0 < inner < outer <= 16`, and finite
    /// sample values. Alpha fades from the first station to zero at the last.
    public static Mesh build(List<Sample> samples, float innerRadius, float outerRadius) {
        // The isFinite checks are needed because NaN fails every comparison above and would
        // otherwise pass them.
        if (samples == null || samples.size() < 2 || samples.size() > MAX_SAMPLES
                || innerRadius <= 0.0F || outerRadius <= innerRadius
                || outerRadius > 16.0F
                || !Float.isFinite(innerRadius) || !Float.isFinite(outerRadius)) {
            throw new IllegalArgumentException("Ribbon requires two samples and positive radii");
        }
        int stations = samples.size();
        // Two vertices per station. For 33 samples this gives 66 vertices, 198 position floats,
        // 132 UV floats and 264 color floats.
        float[] positions = new float[stations * 2 * 3];
        float[] uv = new float[stations * 2 * 2];
        float[] colors = new float[stations * 2 * 4];
        // One quad of two triangles between neighbouring stations, e.g. 32 quads and 192 indices
        // for 33 samples.
        int[] indices = new int[(stations - 1) * 6];
        for (int index = 0; index < stations; index++) {
            Sample sample = samples.get(index);
            if (sample == null || !Float.isFinite(sample.angleDegrees())
                    || !Float.isFinite(sample.age()) || !Float.isFinite(sample.alpha())) {
                throw new IllegalArgumentException("Non-finite ribbon sample");
            }
            double angle = Math.toRadians(sample.angleDegrees());
            // Runs 0 at the first station to 1 at the last; stations is at least 2, so the divisor
            // is never zero.
            float along = (float) index / (stations - 1);
            // One inner and one outer vertex per station; z stays zero.
            for (int side = 0; side < 2; side++) {
                int vertex = index * 2 + side;
                float radius = side == 0 ? innerRadius : outerRadius;
                positions[vertex * 3] = (float) Math.cos(angle) * radius;
                positions[vertex * 3 + 1] = (float) Math.sin(angle) * radius;
                positions[vertex * 3 + 2] = 0.0F;
                uv[vertex * 2] = along;
                // v is 0 on the inner edge and 1 on the outer edge.
                uv[vertex * 2 + 1] = side;
                colors[vertex * 4] = 1.0F;
                colors[vertex * 4 + 1] = 1.0F;
                colors[vertex * 4 + 2] = 1.0F;
                // Sample alpha times the remaining length, clamped to [0, 1]. With three stations
                // at alpha 1 this gives 1, 0.5 and 0.
                colors[vertex * 4 + 3] = Math.max(0F, Math.min(1F, sample.alpha() * (1F - along)));
            }
        }
        int index2 = 0;
        // Vertices base and base+1 are station i (inner, outer), and base+2 and base+3 are station
        // i+1. Both triangles keep the same winding.
        for (int quad = 0; quad < stations - 1; quad++) {
            int base = quad * 2;
            indices[index2++] = base; indices[index2++] = base + 1; indices[index2++] = base + 3;
            indices[index2++] = base; indices[index2++] = base + 3; indices[index2++] = base + 2;
        }
        return new Mesh(positions, uv, colors, indices);
    }

    /**
     * Builds a ribbon whose two edges are the sampled root and tip points. Requires 2..MAX_SAMPLES
     * samples, a finite positive width, and non-null finite points. Alpha and UVs follow the same
     * rules as build.
     */
    public static Mesh buildBlade(List<BladeSample> samples, float width) {
        if (samples == null || samples.size() < 2 || samples.size() > MAX_SAMPLES
                || !Float.isFinite(width) || width <= 0F) {
            throw new IllegalArgumentException("Blade ribbon requires bounded samples");
        }
        int stations = samples.size();
        float[] positions = new float[stations * 2 * 3];
        float[] uv = new float[stations * 2 * 2];
        float[] colors = new float[stations * 2 * 4];
        int[] indices = new int[(stations - 1) * 6];
        for (int index = 0; index < stations; index++) {
            BladeSample sample = samples.get(index);
            if (sample == null || sample.root() == null || sample.tip() == null
                    || !finite(sample.root()) || !finite(sample.tip())
                    || !Float.isFinite(sample.age()) || !Float.isFinite(sample.alpha())) {
                throw new IllegalArgumentException("Invalid blade sample");
            }
            net.minecraft.world.phys.Vec3 direction = sample.tip().m_82546_(sample.root());
            double length = direction.m_82553_();
            // A sample whose `length` is below 1e-5 is rejected as degenerate.
            if (length < 1.0E-5D) throw new IllegalArgumentException("Degenerate blade sample");
            float along = (float) index / (stations - 1);
            net.minecraft.world.phys.Vec3 rootPoint = sample.root();
            net.minecraft.world.phys.Vec3 tipPoint = sample.tip();
            for (int side = 0; side < 2; side++) {
                // Vertex 0 of each station is the root and vertex 1 is the tip, matching v = 0 and
                // v = 1.
                int vertex = index * 2 + side; net.minecraft.world.phys.Vec3 point = side == 0 ? rootPoint : tipPoint;
                // Coordinates narrow from double to float here.
                positions[vertex * 3] = (float) point.f_82479_; positions[vertex * 3 + 1] = (float) point.f_82480_; positions[vertex * 3 + 2] = (float) point.f_82481_;
                uv[vertex * 2] = along; uv[vertex * 2 + 1] = side;
                colors[vertex * 4] = 1F; colors[vertex * 4 + 1] = 1F; colors[vertex * 4 + 2] = 1F;
                colors[vertex * 4 + 3] = Math.max(0F, Math.min(1F, sample.alpha() * (1F - along)));
            }
        }
        int write = 0; for (int quad = 0; quad < stations - 1; quad++) { int base = quad * 2; indices[write++] = base; indices[write++] = base + 1; indices[write++] = base + 3; indices[write++] = base; indices[write++] = base + 3; indices[write++] = base + 2; }
        return new Mesh(positions, uv, colors, indices);
    } private static boolean finite(net.minecraft.world.phys.Vec3 v) { return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_); }
}
