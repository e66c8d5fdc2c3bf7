/*
 * Writes colored, textured vertices into a BufferBuilder, four at a time, for two shapes: a flat
 * quad around a point, and a chain of quads that narrows along a polyline. Every vertex goes
 * through vertex(), which makes the position camera-relative and clamps alpha. ribbon carries its
 * side vector from point to point through TrailPath.side and returns it so the next call can
 * continue it.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class GlowGeometry {
    /**
     * RGB channels written into every vertex; alpha is passed separately.
     */
    public record Palette(float red, float green, float blue) {
    }

    private GlowGeometry() {
    }

    /**
     * The quad spans radius along right and radius*ratio along up, with texture coordinates 0 and
     * 1 at its corners; for example, radius 0.2 and ratio 0.75 give a 0.4 by 0.3 quad.
     */
    public static void star(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 center, Vec3 right, Vec3 up, double radius, double ratio, Palette color, float alpha) {
        Vec3 r = right.m_82490_(radius);
        Vec3 u = up.m_82490_(radius * ratio);
        vertex(b, view, camera, center.m_82546_(r).m_82546_(u), color, alpha, 0.0F, 0.0F);
        vertex(b, view, camera, center.m_82549_(r).m_82546_(u), color, alpha, 1.0F, 0.0F);
        vertex(b, view, camera, center.m_82549_(r).m_82549_(u), color, alpha, 1.0F, 1.0F);
        vertex(b, view, camera, center.m_82546_(r).m_82549_(u), color, alpha, 0.0F, 1.0F);
    }

    /**
     * Emits a tapering ribbon along the path and returns the normalized side vector at its head.
     */
    public static Vec3 ribbon(BufferBuilder b, Matrix4f view, Vec3 camera, List<Vec3> path, Vec3 look, Vec3 up, Vec3 previous, double width, Palette color, float alpha) {
        // With fewer than two points, or a total length under 1.0E-4, nothing is emitted and the
        // incoming side vector is returned unchanged.
        if (path.size() < 2) return previous;
        double total = 0.0;
        for (int i = 1; i < path.size(); i++) total += path.get(i - 1).m_82554_(path.get(i));
        if (total < 1.0E-4) return previous;
        var offsets = new Vec3[path.size()]; var progress = new float[path.size()];
        double distance = 0.0; Vec3 side = previous;
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) distance += path.get(i - 1).m_82554_(path.get(i));
            // progress falls by arc length from 1 at the first point to 0 at the last.
            progress[i] = (float) (1.0 - distance / total);
            // Neighbour indices are clamped, so the two end points use a one-sided difference.
            Vec3 tangent = path.get(Math.max(0, i - 1)).m_82546_(path.get(Math.min(path.size() - 1, i + 1)));
            side = TrailPath.side(tangent, look, up, side);
            // The half-width factor 0.025 + 0.975*progress^1.6 gives full width at progress 1,
            // 2.5% at 0, and about 0.35 at 0.5.
            offsets[i] = side.m_82490_(width * (0.025 + 0.975 * Math.pow(progress[i], 1.6)));
        }
        for (int i = 1; i < path.size(); i++) {
            // Segment quads use u values 2 and 3 instead of star's 0..1, and v carries progress.
            vertex(b, view, camera, path.get(i - 1).m_82546_(offsets[i - 1]), color, alpha, 2.0F, progress[i - 1]);
            vertex(b, view, camera, path.get(i - 1).m_82549_(offsets[i - 1]), color, alpha, 3.0F, progress[i - 1]);
            vertex(b, view, camera, path.get(i).m_82549_(offsets[i]), color, alpha, 3.0F, progress[i]);
            vertex(b, view, camera, path.get(i).m_82546_(offsets[i]), color, alpha, 2.0F, progress[i]);
        }
        return offsets[0].m_82541_();
    }

    private static void vertex(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 point, Palette color, float alpha, float u, float v) {
        // The position is taken relative to the camera before the float cast.
        Vec3 p = point.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(color.red, color.green, color.blue, Math.max(0.0F, Math.min(1.0F, alpha))).m_7421_(u, v).m_5752_();
    }
}
