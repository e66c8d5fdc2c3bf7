/*
 * Draws one textured quad so that its texture repeats once per block unit instead of stretching
 * across it. The quad's corners are projected onto the axis plane most facing its normal, which
 * gives them grid coordinates. The quad is then cut into unit grid cells by four successive
 * half-plane clips, so each piece keeps its 3D point together with matching grid coordinates. Each
 * piece is emitted as a triangle fan, with sprite UVs measured from the cell's own corner.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

/** UV-correct clipping for split quads. */
final class AxisRiftRockSurface {
    private AxisRiftRockSurface() {}

    /**
     * Clipping every cell of the covering integer range against the quad leaves cells the quad
     * misses empty. The inner fan loop then emits nothing for them.
     */
    static void draw(final BufferBuilder buffer, final Vec3 first, final Vec3 second,
            final Vec3 third, final Vec3 fourth, final TextureAtlasSprite sprite, final float red,
            final float green, final float blue) {
        // The cross product of the two edges leaving the first corner gives the facing direction.
        // Only the relative sizes of its components are used, so its length does not matter.
        final Vec3 normal = second.m_82546_(first).m_82537_(fourth.m_82546_(first));
        // Selects 0 when Y dominates, with ties going to Y, then 1 when X beats Z, else 2. For
        // example, a normal of (0, 1, 0) selects 0, so the projection reads X and Z.
        final int projection = Math.abs(normal.f_82480_) >= Math.max(Math.abs(normal.f_82479_),
                Math.abs(normal.f_82481_)) ? 0 : Math.abs(normal.f_82479_) > Math.abs(normal.f_82481_) ? 1 : 2;
        final List<Vertex> polygon = List.of(project(first, projection),
                project(second, projection), project(third, projection),
                project(fourth, projection));
        // Floored bounds give the range of cells to visit. For example, u spanning 2.3 to 4.0
        // visits cells 2, 3 and 4, and cell 4 clips down to at most a zero-width sliver.
        final int minU = (int) Math.floor(polygon.stream().mapToDouble(Vertex::u).min().orElse(0.0));
        final int maxU = (int) Math.floor(polygon.stream().mapToDouble(Vertex::u).max().orElse(0.0));
        final int minV = (int) Math.floor(polygon.stream().mapToDouble(Vertex::v).min().orElse(0.0));
        final int maxV = (int) Math.floor(polygon.stream().mapToDouble(Vertex::v).max().orElse(0.0));
        for (int u = minU; u <= maxU; u++) {
            for (int v = minV; v <= maxV; v++) {
                // Four clips keep u in [u, u+1] and v in [v, v+1]; their order does not change the
                // resulting region.
                List<Vertex> tile = clip(polygon, true, u, true);
                tile = clip(tile, true, u + 1, false);
                tile = clip(tile, false, v, true);
                tile = clip(tile, false, v + 1, false);
                // Fans from vertex 0, so a clipped piece with fewer than three vertices draws
                // nothing.
                for (int i = 1; i + 1 < tile.size(); i++) {
                    emit(buffer, tile.get(0), sprite, u, v, red, green, blue);
                    emit(buffer, tile.get(i), sprite, u, v, red, green, blue);
                    emit(buffer, tile.get(i + 1), sprite, u, v, red, green, blue);
                    // The third vertex is written twice, so each triangle reaches the buffer as
                    // four vertices.
                    emit(buffer, tile.get(i + 1), sprite, u, v, red, green, blue);
                }
            }
        }
    }

    /**
     * Projection 0 maps to (x, z), projection 1 to (z, -y) and projection 2 to (x, -y). The
     * original point is kept so that clipped vertices can be interpolated in 3D.
     */
    private static Vertex project(final Vec3 point, final int projection) {
        return new Vertex(point, projection == 1 ? point.f_82481_ : point.f_82479_,
                projection == 0 ? point.f_82481_ : -point.f_82480_);
    }

    /**
     * Performs one Sutherland–Hodgman pass against a single grid line; keepAbove retains
     * coordinates at or above the boundary. Vertices lying exactly on the line survive both the
     * lower and the upper clip.
     */
    private static List<Vertex> clip(final List<Vertex> input, final boolean uAxis,
            final double boundary, final boolean keepAbove) {
        final List<Vertex> output = new ArrayList<>();
        if (input.isEmpty()) return output;
        Vertex previous = input.get(input.size() - 1);
        for (final Vertex current : input) {
            final double previousValue =
                    (uAxis ? previous.u : previous.v) - boundary;
            final double currentValue = (uAxis ? current.u : current.v) - boundary;
            final boolean previousKeep = keepAbove ? previousValue >= 0.0 : previousValue <= 0.0;
            final boolean currentKeep = keepAbove ? currentValue >= 0.0 : currentValue <= 0.0;
            // This branch runs only when the two endpoints fall on opposite sides, so the divisor
            // below is never zero.
            if (previousKeep != currentKeep) {
                // The same t interpolates both the 3D point and its grid coordinates, which keeps
                // the texture aligned across the cut.
                final double t = previousValue / (previousValue - currentValue);
                output.add(new Vertex(previous.point.m_165921_(current.point, t),
                        previous.u + (current.u - previous.u) * t,
                        previous.v + (current.v - previous.v) * t));
            }
            if (currentKeep) output.add(current);
            previous = current;
        }
        return output;
    }

    /**
     * Converts the cell-local coordinate to sprite pixels in 0–16. For example, u = 3.25 in cell 3
     * gives pixel 4.0. The clamp absorbs rounding just past a cell edge. The colour is written
     * fully opaque.
     */
    private static void emit(final BufferBuilder buffer, final Vertex vertex,
            final TextureAtlasSprite sprite, final int originU, final int originV,
            final float red, final float green, final float blue) {
        buffer.m_5483_(vertex.point.f_82479_, vertex.point.f_82480_, vertex.point.f_82481_).m_7421_(
                sprite.m_118367_(Math.max(0.0, Math.min(16.0, (vertex.u - originU) * 16.0))),
                sprite.m_118393_(Math.max(0.0, Math.min(16.0, (vertex.v - originV) * 16.0)))
        ).m_85950_(red, green, blue, 1.0f).m_5752_();
    }

    private record Vertex(Vec3 point, double u, double v) {}
}
