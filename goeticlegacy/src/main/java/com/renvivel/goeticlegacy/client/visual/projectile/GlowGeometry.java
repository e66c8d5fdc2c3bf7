/*
 * Builds quads into a BufferBuilder: star emits one quad, ribbon and solidRibbon emit a strip
 * along a point list, and solidTube and beamTube emit rings of quads around a path. Every vertex
 * goes through one of three private writers, which combine the position with camera via m_82546_,
 * pass it in with the view matrix and clamp alpha to 0..1. The path methods share a pattern. They
 * sum m_82554_ over consecutive points and return early for fewer than two points or a total under
 * 1.0E-4. They then give each point a value falling from 1 at the first point to 0 at the last,
 * written as the second texture coordinate. Star quads use coordinates 0 to 1, while ribbons and
 * tubes use a first coordinate between 2 and 3.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Geometry emission shared by the spell-effect renderers. */
public final class GlowGeometry {
    /**
     * RGB written unchanged into every vertex of a star, ribbon or solid tube; beamTube takes no
     * palette.
     */
    public record Palette(float red, float green, float blue) {
    }

    private GlowGeometry() {
    }

    /**
     * Writes four vertices in texture-corner order (0,0), (1,0), (1,1), (0,1), so each call is one
     * quad; right is given radius and up radius * verticalScale, so the two extents differ
     * whenever verticalScale is not 1.
     */
    public static void star(BufferBuilder buffer, Matrix4f view, Vec3 camera,
                            Vec3 center, Vec3 right, Vec3 up, double radius,
                            double verticalScale, Palette palette, float alpha) {
        Vec3 horizontal = right.m_82490_(radius);
        Vec3 vertical = up.m_82490_(radius * verticalScale);
        vertex(buffer, view, camera, center.m_82546_(horizontal)
                .m_82546_(vertical), palette, alpha, 0f, 0f);
        vertex(buffer, view, camera, center.m_82549_(horizontal)
                .m_82546_(vertical), palette, alpha, 1f, 0f);
        vertex(buffer, view, camera, center.m_82549_(horizontal)
                .m_82549_(vertical), palette, alpha, 1f, 1f);
        vertex(buffer, view, camera, center.m_82546_(horizontal)
                .m_82549_(vertical), palette, alpha, 0f, 1f);
    }

    /**
     * Tapered strip (see ribbonInternal); returns the side vector to pass as previousSide on a
     * following call.
     */
    public static Vec3 ribbon(BufferBuilder buffer, Matrix4f view, Vec3 camera,
                              List<Vec3> points, Vec3 towardRenderCamera,
                              Vec3 normal, Vec3 previousSide, double width,
                              Palette palette, float alpha) {
        return ribbonInternal(buffer, view, camera, points, towardRenderCamera,
                normal, previousSide, width, palette, alpha, true);
    }

    /**
     * Same strip as ribbon, but with constant width along its length.
     */
    public static Vec3 solidRibbon(BufferBuilder buffer, Matrix4f view,
                                   Vec3 camera, List<Vec3> points,
                                   Vec3 towardRenderCamera, Vec3 normal,
                                   Vec3 previousSide, double width,
                                   Palette palette, float alpha) {
        return ribbonInternal(buffer, view, camera, points, towardRenderCamera,
                normal, previousSide, width, palette, alpha, false);
    }

    public static void solidTube(BufferBuilder buffer, Matrix4f view,
                                 Vec3 camera, List<Vec3> points, double radius,
                                 Palette palette, float alpha, int ringSides) {
        // Fewer than two points leave no segment; ringSides below 4 draws nothing, while 4 and 5
        // are raised to 6 below.
        if (points.size() < 2 || ringSides < 4) return;

        double span = 0;
        for (int point = 1; point < points.size(); point++) {
            span += points.get(point - 1).m_82554_(points.get(point));
        }
        // A near-zero span would make the profile division blow up, so such paths draw nothing.
        if (span < 1.0E-4) return;

        // sides is at least 6 here: ringSides 4 gives a six-sided ring.
        int sides = Math.max(6, ringSides);
        float[] profile = new float[points.size()];
        double traveled = 0;
        for (int point = 0; point < points.size(); point++) {
            if (point > 0) {
                traveled += points.get(point - 1).m_82554_(points.get(point));
            }
            // Worked: with m_82554_ giving 1 and 3 for the two segments of three points, span is 4
            // and profile is 1, 0.75, 0.
            profile[point] = (float) (1.0 - traveled / span);
        }

        // Each segment emits sides quads, going from angle to next angle at the start ring and
        // back at the end ring; three points and six sides give 48 vertices.
        for (int segment = 1; segment < points.size(); segment++) {
            Vec3 from = points.get(segment - 1);
            Vec3 to = points.get(segment);
            for (int side = 0; side < sides; side++) {
                double angle = side * Math.PI * 2.0 / sides;
                double nextAngle = (side + 1) * Math.PI * 2.0 / sides;
                // The first two vertices use the start point's profile and the last two the end
                // point's, so neighbouring segments agree on the value at their shared point.
                vertexTube(buffer, view, camera, from, radius, angle, palette,
                        alpha, profile[segment - 1]);
                vertexTube(buffer, view, camera, from, radius, nextAngle,
                        palette, alpha, profile[segment - 1]);
                vertexTube(buffer, view, camera, to, radius, nextAngle,
                        palette, alpha, profile[segment]);
                vertexTube(buffer, view, camera, to, radius, angle, palette,
                        alpha, profile[segment]);
            }
        }
    }

    /**
     * Like solidTube, but vertex colour depends on angle rather than a palette and each ring is
     * oriented from the segment and the camera; sides 4 and 5 are used as given.
     */
    public static void beamTube(BufferBuilder tubes, Matrix4f view,
                                Vec3 camera, List<Vec3> path, double radius,
                                float alpha, int sides) {
        if (path.size() < 2 || sides < 4) return;
        int n = path.size();
        double length = 0;
        for (int i = 1; i < n; i++) {
            length += path.get(i - 1).m_82554_(path.get(i));
        }
        if (length < 1.0E-4) return;
        double[] progress = new double[n];
        double traveled = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) traveled += path.get(i - 1).m_82554_(path.get(i));
            // progress runs from 1.0 at the first point to 0.0 at the last.
            progress[i] = 1.0 - traveled / length;
        }
        for (int i = 1; i < n; i++) {
            Vec3 a = path.get(i - 1);
            Vec3 b = path.get(i);
            Vec3 axis = b.m_82546_(a).m_82541_();

            // The frame at a is built from the segment axis and camera combined with a; when the
            // result's m_82556_ is below 1.0E-6, (1, 0, 0) is used instead so up0 is still
            // defined.
            Vec3 view0 = camera.m_82546_(a);
            Vec3 right0 = axis.m_82537_(view0);
            right0 = right0.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0)
                    : right0.m_82541_();
            Vec3 up0 = axis.m_82537_(right0).m_82541_();

            // The frame at b is computed separately from camera and b, so the two rings of one
            // segment need not share an orientation.
            Vec3 view1 = camera.m_82546_(b);
            Vec3 right1 = axis.m_82537_(view1);
            right1 = right1.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0)
                    : right1.m_82541_();
            Vec3 up1 = axis.m_82537_(right1).m_82541_();

            for (int side = 0; side < sides; side++) {
                double angle = side * Math.PI * 2.0 / sides;
                double next = (side + 1) * Math.PI * 2.0 / sides;
                tubeVertex(tubes, view, camera, a, right0, up0, radius, angle,
                        alpha, (float) progress[i - 1]);
                tubeVertex(tubes, view, camera, a, right0, up0, radius, next,
                        alpha, (float) progress[i - 1]);
                tubeVertex(tubes, view, camera, b, right1, up1, radius, next,
                        alpha, (float) progress[i]);
                tubeVertex(tubes, view, camera, b, right1, up1, radius, angle,
                        alpha, (float) progress[i]);
            }
        }
    }

    private static void tubeVertex(BufferBuilder buffer, Matrix4f view,
                                   Vec3 camera, Vec3 center, Vec3 right,
                                   Vec3 up, double radius, double angle,
                                   float alpha, float alongBeam) {
        Vec3 world = center
                .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                .m_82549_(up.m_82490_(Math.sin(angle) * radius));
        Vec3 relative = world.m_82546_(camera);
        // Colour is |cos angle| in all three channels: 1 at angles 0 and π, 0 at π/2 and 3π/2.
        float facing = (float) Math.abs(Math.cos(angle));
        // u runs from 2 at angle 0 to 3 at a full turn; with 8 sides, side 1 starts at 2.125.
        float acrossBeam = (float) (2.0 + angle / (Math.PI * 2.0));
        buffer.m_252986_(view, (float) relative.f_82479_,
                        (float) relative.f_82480_, (float) relative.f_82481_)
                .m_85950_(facing, facing, facing,
                        Math.max(0f, Math.min(1f, alpha)))
                .m_7421_(acrossBeam, alongBeam).m_5752_();
    }

    private static void vertexTube(BufferBuilder buffer, Matrix4f view,
                                   Vec3 camera, Vec3 center, double radius,
                                   double angle, Palette palette, float alpha,
                                   float alongTube) {
        Vec3 relative = center.m_82520_(Math.cos(angle) * radius, 0,
                Math.sin(angle) * radius).m_82546_(camera);
        // radial maps cos angle from -1..1 onto 0..1, so u is 3 at angle 0 and at a full turn and
        // 2 at π, mirrored across the ring rather than wrapping.
        float radial = (float) ((Math.cos(angle) + 1.0) * 0.5);
        buffer.m_252986_(view, (float) relative.f_82479_,
                        (float) relative.f_82480_, (float) relative.f_82481_)
                .m_85950_(palette.red, palette.green, palette.blue,
                        Math.max(0f, Math.min(1f, alpha)))
                .m_7421_(2.0f + radial, alongTube).m_5752_();
    }

    private static Vec3 ribbonInternal(BufferBuilder buffer, Matrix4f view,
                                       Vec3 camera, List<Vec3> points,
                                       Vec3 towardRenderCamera, Vec3 normal,
                                       Vec3 previousSide, double width,
                                       Palette palette, float alpha,
                                       boolean taper) {
        // Both early returns hand back previousSide unchanged, so a caller chaining calls keeps
        // its last side.
        if (points.size() < 2) return previousSide;
        double totalLength = 0;
        for (int point = 1; point < points.size(); point++) {
            totalLength += points.get(point - 1).m_82554_(points.get(point));
        }
        if (totalLength < 1.0E-4) return previousSide;

        Vec3[] offsets = new Vec3[points.size()];
        float[] progress = new float[points.size()];
        double traveled = 0;
        Vec3 side = previousSide;
        for (int point = 0; point < points.size(); point++) {
            if (point > 0) {
                traveled += points.get(point - 1).m_82554_(points.get(point));
            }
            progress[point] = (float) (1.0 - traveled / totalLength);
            // End points stand in as their own neighbour: the first point pairs itself with point
            // 1, and the last pairs the point before it with itself.
            Vec3 previous = points.get(Math.max(0, point - 1));
            Vec3 next = points.get(Math.min(points.size() - 1, point + 1));
            // Each point's side comes from TrailPath.side, given the neighbour difference,
            // towardRenderCamera, normal and the side found for the point before (previousSide for
            // the first).
            side = TrailPath.side(previous.m_82546_(next), towardRenderCamera,
                    normal, side);
            // With taper, scale is 1.0 at the head (progress 1) and 0.025 at the tail; at progress
            // 0.5 it is 0.025 + 0.975 * 0.3299 ≈ 0.347.
            double scale = taper ? 0.025 + 0.975 * Math.pow(progress[point],
                    1.6) : 1.0;
            offsets[point] = side.m_82490_(width * scale);
        }
        // Edges carry u 2 and 3 and v the point's progress; each segment is one quad of four
        // vertices.
        for (int point = 1; point < points.size(); point++) {
            vertex(buffer, view, camera, points.get(point - 1)
                            .m_82546_(offsets[point - 1]), palette, alpha,
                    2f, progress[point - 1]);
            vertex(buffer, view, camera, points.get(point - 1)
                            .m_82549_(offsets[point - 1]), palette, alpha,
                    3f, progress[point - 1]);
            vertex(buffer, view, camera,
                    points.get(point).m_82549_(offsets[point]), palette, alpha,
                    3f, progress[point]);
            vertex(buffer, view, camera,
                    points.get(point).m_82546_(offsets[point]), palette, alpha,
                    2f, progress[point]);
        }
        // The first point's offset passed through m_82541_ is returned, which ribbon and
        // solidRibbon pass on to their callers.
        return offsets[0].m_82541_();
    }

    /**
     * Shared writer for star and ribbons; alpha is clamped, so 1.5 writes 1 and -0.2 writes 0.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f view,
                               Vec3 camera, Vec3 position, Palette palette,
                               float alpha, float uv0, float uv1) {
        Vec3 relative = position.m_82546_(camera);
        buffer.m_252986_(view, (float) relative.f_82479_,
                        (float) relative.f_82480_, (float) relative.f_82481_)
                .m_85950_(palette.red, palette.green, palette.blue,
                        Math.max(0f, Math.min(1f, alpha))).m_7421_(uv0, uv1)
                .m_5752_();
    }
}
