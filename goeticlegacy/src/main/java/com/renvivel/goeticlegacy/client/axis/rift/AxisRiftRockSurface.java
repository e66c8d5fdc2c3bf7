/*
 * Draws a quad as textured triangles split along an integer grid, so the sprite repeats once per
 * grid cell. draw loads the corners into a reusable Workspace, which projects them onto the axis
 * plane the face most nearly faces. For each cell in the bounding range it clips the polygon to
 * that cell and emits a fan whose UVs are local to the cell. The Workspace holds mutable buffers,
 * so one instance must not serve two draws at once.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

final class AxisRiftRockSurface {
    private AxisRiftRockSurface() {}

    static void draw(Workspace workspace, BufferBuilder buffer, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                     TextureAtlasSprite sprite, float r, float g, float b) {
        workspace.load(v0, v1, v2, v3);
        for (int u = workspace.minU; u <= workspace.maxU; u++) {
            for (int v = workspace.minV; v <= workspace.maxV; v++) {
                int count = workspace.clipTile(u, v);
                // A fan from vertex 0 gives count - 2 triangles, so a cell clipped to fewer than
                // three vertices emits nothing.
                for (int i = 1; i + 1 < count; i++) {
                    // each fan triangle is emitted as a quad with a repeated last vertex
                    emit(buffer, workspace.clipped, 0, sprite, u, v, r, g, b);
                    emit(buffer, workspace.clipped, i * 5, sprite, u, v, r, g, b);
                    emit(buffer, workspace.clipped, (i + 1) * 5, sprite, u, v, r, g, b);
                    emit(buffer, workspace.clipped, (i + 1) * 5, sprite, u, v, r, g, b);
                }
            }
        }
    }

    static final class Workspace {
        /**
         * Each vertex takes five doubles: x, y, z, then projected u and v. source holds the four
         * corners, and scratch and clipped hold 64 vertices each.
         */
        private final double[] source = new double[20];
        private final double[] scratch = new double[320];
        final double[] clipped = new double[320];
        int minU, maxU, minV, maxV;

        void load(Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3) {
            double ax = v1.f_82479_ - v0.f_82479_, ay = v1.f_82480_ - v0.f_82480_, az = v1.f_82481_ - v0.f_82481_;
            double bx = v3.f_82479_ - v0.f_82479_, by = v3.f_82480_ - v0.f_82480_, bz = v3.f_82481_ - v0.f_82481_;
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            // The normal is the cross product of edges v0→v1 and v0→v3. Axis 0 (y largest, ties
            // included) uses (x, z), axis 1 (x larger than z) uses (z, -y), and axis 2 uses (x,
            // -y).
            int axis = Math.abs(ny) >= Math.max(Math.abs(nx), Math.abs(nz)) ? 0 : Math.abs(nx) > Math.abs(nz) ? 1 : 2;
            project(v0, 0, axis);
            project(v1, 5, axis);
            project(v2, 10, axis);
            project(v3, 15, axis);
            double minU = source[3], maxU = minU, minV = source[4], maxV = minV;
            for (int i = 5; i < source.length; i += 5) {
                minU = Math.min(minU, source[i + 3]);
                maxU = Math.max(maxU, source[i + 3]);
                minV = Math.min(minV, source[i + 4]);
                maxV = Math.max(maxV, source[i + 4]);
            }
            // Flooring gives inclusive cell ranges, so u from 2.3 to 4.7 visits cells 2, 3 and 4.
            this.minU = (int) Math.floor(minU); this.maxU = (int) Math.floor(maxU);
            this.minV = (int) Math.floor(minV); this.maxV = (int) Math.floor(maxV);
        }

        private void project(Vec3 v, int offset, int axis) {
            source[offset] = v.f_82479_; source[offset + 1] = v.f_82480_; source[offset + 2] = v.f_82481_;
            source[offset + 3] = axis == 1 ? v.f_82481_ : v.f_82479_;
            source[offset + 4] = axis == 0 ? v.f_82481_ : -v.f_82480_;
        }

        int clipTile(int u, int v) {
            // The four clips alternate between scratch and clipped so that the final output lands
            // in clipped, where draw reads it. Each clip must read the output of the one before
            // it.
            int count = clip(source, 4, scratch, 3, u, true);
            count = clip(scratch, count, clipped, 3, u + 1.0, false);
            count = clip(clipped, count, scratch, 4, v, true);
            return clip(scratch, count, clipped, 4, v + 1.0, false);
        }

        private static int clip(double[] input, int count, double[] output, int axis, double value, boolean keepGreater) {
            if (count == 0) return 0;
            int out = 0;
            int previous = (count - 1) * 5;
            for (int current = 0; current < count * 5; current += 5) {
                double pd = input[previous + axis] - value, cd = input[current + axis] - value;
                boolean pi = keepGreater ? pd >= 0 : pd <= 0, ci = keepGreater ? cd >= 0 : cd <= 0;
                if (pi != ci) {
                    // All five components are interpolated with the same t, which keeps the
                    // position and the grid coordinates of the inserted point consistent.
                    double t = pd / (pd - cd);
                    for (int i = 0; i < 5; i++) output[out + i] = input[previous + i] + (input[current + i] - input[previous + i]) * t;
                    out += 5;
                }
                if (ci) { System.arraycopy(input, current, output, out, 5); out += 5; }
                previous = current;
            }
            return out / 5;
        }
    }

    private static void emit(BufferBuilder b, double[] v, int offset, TextureAtlasSprite s,
                             int tileU, int tileV, float r, float g, float blue) {
        b.m_5483_(v[offset], v[offset + 1], v[offset + 2])
         .m_7421_(s.m_118367_(Math.max(0, Math.min(16, (v[offset + 3] - tileU) * 16.0))),
                 s.m_118393_(Math.max(0, Math.min(16, (v[offset + 4] - tileV) * 16.0))))
         .m_85950_(r, g, blue, 1.0F).m_5752_();
    }
}
