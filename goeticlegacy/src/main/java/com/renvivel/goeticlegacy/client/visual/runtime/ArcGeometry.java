/*
 * Builds a flat ring-sector mesh between two angles after validating its bounds. Each step along
 * the arc places three vertices, inner, middle and outer, and the middle one is raised by
 * thickness. Alpha fades toward both ends of the arc.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

/** Deterministic radial arc mesh. */
public record ArcGeometry(float startAngle, float endAngle, float innerRadius, float outerRadius, float thickness,
                          int segments, float edgeFade, String uvMode) {
    public ArcGeometry {
        for (float n : new float[] { startAngle, endAngle, innerRadius, outerRadius, thickness, edgeFade })
            if (!Float.isFinite(n)) throw new IllegalArgumentException("Arc parameters must be finite");
        // Angles are in degrees, and the span must be positive and at most 360; for example, 0 to
        // 90 passes, but 90 to 90 throws.
        if (Math.abs(startAngle) > 360 || Math.abs(endAngle) > 360 || endAngle <= startAngle || endAngle - startAngle > 360
                || innerRadius <= 0 || outerRadius <= innerRadius || outerRadius > 16 || thickness < 0 || thickness > 4
                || segments < 3 || segments > 128 || edgeFade < 0 || edgeFade > .49F)
            throw new IllegalArgumentException("Arc bounds: angles increasing <=360 degrees, 0<inner<outer<=16, thickness 0..4, segments 3..128, edgeFade 0..0.49");
        if (!"stretch".equals(uvMode) && !"distance".equals(uvMode)) throw new IllegalArgumentException("Arc uvMode must be stretch or distance");
    }
    /**
     * There are three vertices per step and segments+1 steps, with four triangles per segment;
     * segments 3 gives 12 vertices and 12 triangles.
     */
    public int vertexCount() { return (segments + 1) * 3; }
    public int triangleCount() { return segments * 4; }

    public Mesh build() {
        int count = vertexCount(); float[] p = new float[count * 3], n = new float[count * 3], uv = new float[count * 2], c = new float[count * 4]; int[] idx = new int[triangleCount() * 3];
        // The span in radians times the mean radius; 90 degrees with radii 1 and 3 gives about
        // 3.14, which distance mode uses as the U extent.
        float arcLength = (float)Math.toRadians(endAngle - startAngle) * (innerRadius + outerRadius) * .5F;
        for (int i = 0; i <= segments; i++) {
            // With edgeFade .25, u = .125 gives smooth(.5) times 1, so alpha is .5, while vertices
            // in the middle of the arc keep alpha 1.
            float u = (float)i / segments; double a = Math.toRadians(startAngle + (endAngle - startAngle) * u); float fade = edgeFade == 0 ? 1 : smooth(u / edgeFade) * smooth((1 - u) / edgeFade);
            for (int row = 0; row < 3; row++) { int v = i * 3 + row; float rr = innerRadius + (outerRadius - innerRadius) * (row * .5F);
                p[v*3] = (float)Math.cos(a) * rr; p[v*3+1] = (float)Math.sin(a) * rr; p[v*3+2] = row == 1 ? thickness : 0; n[v*3+2] = 1;
                uv[v*2] = u * (uvMode.equals("distance") ? arcLength : 1); uv[v*2+1] = row * .5F; c[v*4]=c[v*4+1]=c[v*4+2]=1; c[v*4+3] = fade; }
        }
        // Vertex a joins a+1 at the same step and a+3 and a+4 at the next step, so each pair of
        // rows forms two triangles.
        int o = 0; for (int i = 0; i < segments; i++) for (int r = 0; r < 2; r++) { int a = i * 3 + r, b = a + 1, c0 = a + 4, d0 = a + 3; for (int t: new int[] { a, b, c0, a, c0, d0 }) idx[o++] = t; }
        return new Mesh(p, n, uv, c, idx);
    }
    /**
     * A clamped smoothstep that maps t in 0..1 to 3t² − 2t³.
     */
    private static float smooth(float t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    public record Mesh(float[] positions, float[] normals, float[] uv, float[] colors, int[] indices) { }
}
