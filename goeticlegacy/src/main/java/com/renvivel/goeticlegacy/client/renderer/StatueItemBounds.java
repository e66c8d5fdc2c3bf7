/*
 * Collects the bounding box of a model's visible surface by implementing VertexConsumer and
 * receiving the model's vertices. Positions and UVs are buffered per vertex into a four-vertex
 * quad. On each fourth vertex end, the quad's texel range is scanned in the texture, and the
 * corners of every texel with alpha of at least 26 are mapped back onto the quad's plane to grow
 * min and max. scale() and center() read the result afterwards.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

final class StatueItemBounds implements VertexConsumer {
    private final NativeImage texture;
    /**
     * Each row holds x, y, z, u and v of one vertex; index names the row the next calls write, and
     * it wraps after four vertices.
     */
    private final float[][] quad = new float[4][5];
    /**
     * Starting at +infinity and -infinity lets the first mapped point set both corners.
     */
    private final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
    private final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
    private int index;

    StatueItemBounds(NativeImage texture) { this.texture = texture; }

    /**
     * Fits the larger of the x and y extents into 0.9 units, ignoring z; an x span of 1.2 and a y
     * span of 1.8 give 0.9 / 1.8 = 0.5. With no points the span is -infinity and the result is
     * -0.0.
     */
    float scale() { return 0.9F / Math.max(max.x - min.x, max.y - min.y); }

    Vector3f center() { return new Vector3f(min).add(max).mul(0.5F); }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        quad[index][0] = (float) x;
        quad[index][1] = (float) y;
        quad[index][2] = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        quad[index][3] = u;
        quad[index][4] = v;
        return this;
    }

    /**
     * Color, overlay, light and normal data do not affect the bounds and are discarded.
     */
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_7404_(int r, int g, int b, int a) {}

    @Override public void m_141991_() {}

    @Override
    public void m_5752_() {
        // Acts only once four vertices have ended; a partial quad waits for more.
        if (++index != 4) return;
        index = 0;
        // Map every visible texel of the finished quad back onto the quad's plane to grow the bounds.
        float[] o = quad[0], du = null, dv = null;
        float u0 = 1, v0 = 1, u1 = 0, v1 = 0;
        for (var q : quad) {
            u0 = Math.min(u0, q[3]); u1 = Math.max(u1, q[3]);
            v0 = Math.min(v0, q[4]); v1 = Math.max(v1, q[4]);
            // du is a vertex that differs from o in u only, and dv one that differs in v only;
            // together they give the quad's u and v edges from o.
            if (q[3] != o[3] && q[4] == o[4]) du = q;
            if (q[4] != o[4] && q[3] == o[3]) dv = q;
        }
        // Quads without both edges, such as ones whose u or v never varies, are skipped.
        if (du == null || dv == null) return;
        int width = texture.m_84982_(), height = texture.m_85084_();
        for (int y = Math.max(0, (int) Math.floor(v0 * height));
             y < Math.min(height, (int) Math.ceil(v1 * height)); y++) {
            for (int x = Math.max(0, (int) Math.floor(u0 * width));
                 x < Math.min(width, (int) Math.ceil(u1 * width)); x++) {
                // Texels with alpha under 26 count as transparent and add nothing.
                if ((texture.m_84985_(x, y) >>> 24) < 26) continue;
                for (int offset = 0; offset < 4; offset++) {
                    // offset 0 to 3 picks the texel's four corners (0,0), (1,0), (0,1) and (1,1)
                    // via offset & 1 and offset >> 1, clamped to the quad's UV range.
                    float u = Math.max(u0, Math.min(u1, (x + (offset & 1)) / (float) width));
                    float v = Math.max(v0, Math.min(v1, (y + (offset >> 1)) / (float) height));
                    // a and b are the fractions along the u and v edges: a is 0 at o's u and 1 at
                    // du's u, so the point is o plus those fractions of each edge.
                    float a = (u - o[3]) / (du[3] - o[3]);
                    float b = (v - o[4]) / (dv[4] - o[4]);
                    float ox = o[0] + a * (du[0] - o[0]) + b * (dv[0] - o[0]);
                    float oy = o[1] + a * (du[1] - o[1]) + b * (dv[1] - o[1]);
                    float oz = o[2] + a * (du[2] - o[2]) + b * (dv[2] - o[2]);
                    min.min(new Vector3f(ox, oy, oz));
                    max.max(new Vector3f(ox, oy, oz));
                }
            }
        }
    }

}
