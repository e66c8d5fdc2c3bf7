/*
 * Turns a 17x17 grid of surface heights into deduplicated vertical side faces. build pairs every
 * cell with its +x and +z neighbours and passes each pair to edge, which asks the Collision for
 * every block layer the step spans and keeps only boxes whose face lies on the shared cell
 * boundary.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds vertical side faces along the height steps of a 17x17 grid of heights (in thousandths of a block),
 * clipped to the collision boxes of the blocks on the higher side of each step. Steps of more than nine blocks
 * produce no side.
 */
public final class StarfallPoolSides {
    /**
     * A face on the plane x = plane when xNormal is true, otherwise z = plane, spanning from..to
     * along the other horizontal axis and bottom..top vertically.
     */
    public record Side(boolean xNormal, double plane, double from, double to, double bottom,
            double top) {
    }

    @FunctionalInterface
    public interface Collision {
        List<AABB> boxes(int x, int y, int z);
    }

    public static List<Side> build(int[] heights, int x0, int z0, Collision collision) {
        // Any array other than 17 * 17 = 289 entries yields no sides.
        if (heights.length != 289) {
            return List.of();
        }

        // The set drops repeated sides, since records compare by value, while keeping the order
        // they were found in.
        Set<Side> sides = new LinkedHashSet<>();
        for (int z = 0; z < 17; z++) {
            for (int x = 0; x < 17; x++) {
                if (x < 16) {
                    edge(sides, heights[z * 17 + x],
                            heights[z * 17 + x + 1],
                            x0 + x, z0 + z, true, collision);
                }
                if (z < 16) {
                    edge(sides, heights[z * 17 + x],
                            heights[(z + 1) * 17 + x],
                            x0 + x, z0 + z, false, collision);
                }
            }
        }
        return List.copyOf(sides);
    }

    private static void edge(Set<Side> sides, int a, int b, int x, int z, boolean nx,
            Collision collision) {
        // Integer.MIN_VALUE marks a missing height; the long difference avoids int overflow when
        // testing the 9000 (nine-block) limit.
        if (a == Integer.MIN_VALUE || b == Integer.MIN_VALUE || a == b
                || Math.abs((long) a - b) > 9000L) {
            return;
        }

        boolean higherA = a > b;
        // The higher column is this cell, or the +x or +z neighbour when that one is higher.
        int hx = x + (nx && !higherA ? 1 : 0);
        int hz = z + (!nx && !higherA ? 1 : 0);
        double low = Math.min(a, b) / 1000.0;
        double high = Math.max(a, b) / 1000.0;
        double plane = (nx ? x : z) + 1;
        // Shifts the face 0.04 blocks off the boundary toward the lower cell.
        double offset = higherA ? 0.04 : -0.04;
        int first = (int) Math.floor(low);
        // Example: heights 62250 and 64500 give low 62.25, high 64.5 and block layers 62, 63 and
        // 64.
        int last = (int) Math.ceil(high);

        for (int y = first; y < last; y++) {
            for (AABB box : collision.boxes(hx, y, hz)) {
                double boundary = nx ? (higherA ? box.f_82291_ : box.f_82288_)
                        : (higherA ? box.f_82293_ : box.f_82290_);
                // Only boxes whose face touches the boundary toward the lower cell (local 1 when
                // the higher block is this cell, 0 when it is the neighbour) can form a side.
                if (Math.abs(boundary - (higherA ? 1.0 : 0.0)) > 1.0e-6) {
                    continue;
                }

                // Clamp the box to the height step.
                double bottom = Math.max(low, y + box.f_82289_);
                double top = Math.min(high, y + box.f_82292_);
                double from = (nx ? hz : hx) + (nx ? box.f_82290_ : box.f_82288_);
                double to = (nx ? hz : hx) + (nx ? box.f_82293_ : box.f_82291_);
                if (top <= bottom || to <= from) {
                    continue;
                }

                // Bottom and top are raised by the same 0.04 blocks as the plane shift.
                sides.add(new Side(nx, plane + offset, from, to,
                        bottom + 0.04,
                        top + 0.04));
            }
        }
    }

    public static Collision collision(BlockGetter level) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The returned lambda reuses one mutable position, and its boxes are relative to the block
        // at x, y, z.
        return (x, y, z) -> {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            // Blocks whose state fails this check yield no boxes, as do empty shapes.
            if (!state.m_60819_().m_76178_()) {
                return List.of();
            }
            VoxelShape shape = state.m_60812_(level, pos);
            return shape.m_83281_() ? List.of() : shape.m_83299_();
        };
    }

    private StarfallPoolSides() {
    }
}
