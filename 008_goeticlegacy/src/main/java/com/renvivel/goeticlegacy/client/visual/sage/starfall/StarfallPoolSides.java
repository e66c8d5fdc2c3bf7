/*
 * Derives vertical terrain faces for a 17×17 grid of heights stored in thousandths of a block.
 * build compares every neighbouring pair along x and along z, and edge emits a Side for each
 * collision box face that lies flush with the shared edge, clipped to the pair's height range. A
 * LinkedHashSet removes equal sides but keeps the order they were found in. collision adapts a
 * BlockGetter into the box lookup, returning boxes only for states that pass its test.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Terrain side faces for one local pool heightfield. */
public final class StarfallPoolSides {
    public record Side(boolean xNormal, double plane, double from, double to, double bottom, double top) {
    }

    @FunctionalInterface
    public interface Collision {
        List<AABB> boxes(int x, int y, int z);
    }

    public static List<Side> build(int[] milliFeet, int originX, int originZ, Collision collision) {
        // Any array whose length is not 289 (17×17) yields no sides; samples are read at index
        // z*17+x.
        if (milliFeet.length != 289) return List.of();
        var sides = new LinkedHashSet<Side>();
        for (int z = 0; z < 17; z++) {
            for (int x = 0; x < 17; x++) {
                // The x<16 and z<16 guards stop each comparison at the last row or column of the
                // grid.
                if (x < 16) edge(sides, milliFeet[z * 17 + x], milliFeet[z * 17 + x + 1],
                    originX + x, originZ + z, true, collision);
                if (z < 16) edge(sides, milliFeet[z * 17 + x], milliFeet[(z + 1) * 17 + x],
                    originX + x, originZ + z, false, collision);
            }
        }
        return List.copyOf(sides);
    }

    private static void edge(Set<Side> sides, int a, int b, int x, int z, boolean xNormal,
                             Collision collision) {
        // Integer.MIN_VALUE marks a missing sample. Equal heights need no face, and gaps above
        // 9000 thousandths are skipped; the long cast keeps that subtraction from overflowing.
        if (a == Integer.MIN_VALUE || b == Integer.MIN_VALUE || a == b
                || Math.abs((long) a - b) > 9_000) return;
        // The higher sample is treated as solid. When b is higher, the solid column is the +x or
        // +z neighbour.
        boolean solidA = a > b;
        int solidX = x + (xNormal && !solidA ? 1 : 0);
        int solidZ = z + (!xNormal && !solidA ? 1 : 0);
        double lowest = Math.min(a, b) / 1_000d;
        double highest = Math.max(a, b) / 1_000d;
        // The plane is the boundary between the two cells, pushed .04 toward the lower side. For
        // a=3500 at x=10 and b=1200, the plane is 11.04 and layers y=1..3 are scanned.
        double plane = (xNormal ? x : z) + 1;
        double outward = solidA ? .04 : -.04;
        // Walk every block layer between the two heights and emit a side for each
        // collision box whose face lies flush with the shared edge.
        int first = (int) Math.floor(lowest);
        int last = (int) Math.ceil(highest);
        for (int y = first; y < last; y++) {
            for (var box : collision.boxes(solidX, y, solidZ)) {
                double exposedFace = xNormal
                    ? (solidA ? box.f_82291_ : box.f_82288_)
                    : (solidA ? box.f_82293_ : box.f_82290_);
                // Only the box face touching the shared edge counts: face 1 when the solid cell is
                // on the lower-index side, face 0 otherwise, within 1e-6.
                if (Math.abs(exposedFace - (solidA ? 1 : 0)) > 1.0e-6) continue;
                double from = Math.max(lowest, y + box.f_82289_);
                double to = Math.min(highest, y + box.f_82292_);
                double start = (xNormal ? solidZ : solidX) + (xNormal ? box.f_82290_ : box.f_82288_);
                double end = (xNormal ? solidZ : solidX) + (xNormal ? box.f_82293_ : box.f_82291_);
                // Ranges that clip to nothing are dropped; bottom and top are both raised by .04.
                if (to > from && end > start) {
                    sides.add(new Side(xNormal, plane + outward, start, end,
                        from + 0.04, to + 0.04));
                }
            }
        }
    }

    public static Collision collision(BlockGetter level) {
        return (x, y, z) -> {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            return state.m_60819_().m_76178_()
                ? state.m_60812_(level, pos).m_83299_() : List.of();
        };
    }

    private StarfallPoolSides() {
    }
}
