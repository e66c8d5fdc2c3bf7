/*
 * Records the vertices a renderer sends it into a flat float array so the geometry can be replayed
 * later. Setter calls fill one staging vertex, and each end-of-vertex call copies it into a
 * four-vertex quad buffer. A finished quad is appended to data only if every float in it is finite
 * and the budget supplier agrees for each of its vertices. size, freeze and truncate read and
 * rewind the stored geometry, always in whole quads.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GalesSpearEchoVertices implements VertexConsumer {

    /**
     * Per-vertex layout: 0 to 2 transformed position, 3 to 6 color as 0..1 floats, 7 and 8 texture
     * coordinates, 9 to 11 unit normal.
     */
    static final int STRIDE = 12;

    private final int limit;
    private final Matrix4f position;
    private final Matrix3f normal;
    private final BooleanSupplier budget;
    /**
     * Starts with room for 64 vertices and doubles on demand, never growing past limit vertices.
     */
    private float[] data = new float[64 * STRIDE];
    private final float[] vertex = new float[STRIDE];
    private int size;
    /**
     * Staging area for the quad being built; pending counts how many of its four vertices are
     * filled.
     */
    private final float[] quad = new float[(STRIDE * 4)];
    private int pending;
    /**
     * Cleared when any vertex of the current quad holds NaN or infinity, and reset at each quad
     * boundary so one bad quad doesn't drop the next one.
     */
    private boolean valid = true;
    private boolean defaultColor;

    GalesSpearEchoVertices(int limit, Matrix4f position) {
        this(limit, position, () -> true);
    }

    GalesSpearEchoVertices(int limit, Matrix4f position, BooleanSupplier budget) {
        // Rounded down to whole quads, so 10 becomes 8 and the cap check never splits a quad.
        this.limit = limit / 4 * 4;
        // Copied so that later changes to the caller's matrix don't move geometry that is already
        // captured.
        this.position = new Matrix4f(position);
        this.normal = position.normal(new Matrix3f());
        this.budget = budget;
        // Defaults for vertices that never set them: opaque white, and an upward normal 0,1,0
        // through index 10.
        vertex[3] = vertex[4] = vertex[5] = vertex[6] = 1.0F;
        vertex[10] = 1.0F;
    }

    int size() {
        return size / 4 * 4;
    }

    float[] freeze() {
        return Arrays.copyOf(data, size() * STRIDE);
    }

    void truncate(int count) {
        // The pending quad and the invalid flag are dropped too, so writing resumes at a clean
        // quad boundary.
        size = count / 4 * 4;
        pending = 0;
        valid = true;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        Vector3f vertexPos = position.transformPosition(new Vector3f((float) x, (float) y, (float) z));
        vertex[0] = vertexPos.x;
        vertex[1] = vertexPos.y;
        vertex[2] = vertexPos.z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        if (!defaultColor) {
            vertex[3] = r / 255.0F;
            vertex[4] = g / 255.0F;
            vertex[5] = b / 255.0F;
            vertex[6] = a / 255.0F;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        vertex[7] = u;
        vertex[8] = v;
        return this;
    }

    /**
     * Overlay and light values are not recorded; replay supplies its own.
     */
    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        Vector3f n = normal.transform(new Vector3f(x, y, z));
        // Near-zero normals are left as they are rather than divided by an almost-zero length.
        if (n.lengthSquared() > 1.0E-12F) {
            n.normalize();
        }
        vertex[9] = n.x;
        vertex[10] = n.y;
        vertex[11] = n.z;
        return this;
    }

    @Override
    public void m_5752_() {
        // Once the cap is reached, further vertices are ignored completely, and pending doesn't
        // advance.
        if (size >= limit) {
            return;
        }
        for (float v : vertex) {
            if (!Float.isFinite(v)) {
                valid = false;
            }
        }
        System.arraycopy(vertex, 0, quad, pending * STRIDE, STRIDE);
        pending++;
        if (pending < 4) {
            return;
        }
        pending = 0;
        boolean keep = valid;
        valid = true;
        if (!keep) {
            return;
        }
        // The budget is asked once per vertex of the quad, and the first refusal drops the whole
        // quad.
        for (int i = 0; i < 4; i++) {
            if (!budget.getAsBoolean()) {
                return;
            }
        }
        // The earlier size >= limit check means that capping the new length at limit vertices
        // still leaves room for these four.
        if ((size + 4) * STRIDE > data.length) {
            data = Arrays.copyOf(data, Math.min(limit * STRIDE, data.length * 2));
        }
        System.arraycopy(quad, 0, data, size * STRIDE, quad.length);
        size += 4;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        defaultColor = false;
        m_6122_(r, g, b, a);
        defaultColor = true;
    }

    @Override
    public void m_141991_() {
        defaultColor = false;
    }
}
