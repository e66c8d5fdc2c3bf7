package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

// Pure geometry for the axis Burrowing modes: the advance axis is the dominant
// look component, the tunnel is centered on the hit block, and each layer is
// SECTION_SIZE blocks.
public final class AxisBurrowingGeometry {
    /**
     * Side length of the cross-section is 3, so a full face is 3x3 = 9 blocks.
     */
    public static final int SECTION_SIZE = 9;

    private AxisBurrowingGeometry() {
    }

    // Dominant look component: the axis the ray advances down. Ties favour X,
    // then Y, over Z.
    public static Direction.Axis advanceAxis(Vec3 look) {
        double ax = Math.abs(look.f_82479_);
        double ay = Math.abs(look.f_82480_);
        double az = Math.abs(look.f_82481_);
        // Example: look (0.6, 0.6, 0.5) ties X and Y and yields X, while (0, 0.7, 0.7) yields Y.
        if (ay > ax && ay >= az) {
            return Direction.Axis.Y;
        }
        if (az > ax && az > ay) {
            return Direction.Axis.Z;
        }
        return Direction.Axis.X;
    }

    public static int advanceSign(Vec3 look, Direction.Axis axis) {
        double component = switch (axis) {
            case X -> look.f_82479_;
            case Y -> look.f_82480_;
            case Z -> look.f_82481_;
        };
        // A zero component counts as positive, so a look lying along another axis still gets sign
        // 1.
        return component >= 0 ? 1 : -1;
    }

    // One-block step along `axis` in the advance direction.
    public static BlockPos step(Direction.Axis axis, int sign) {
        return switch (axis) {
            case X -> new BlockPos(sign, 0, 0);
            case Y -> new BlockPos(0, sign, 0);
            case Z -> new BlockPos(0, 0, sign);
        };
    }

    // Offset of section index 0..8 in the 3x3 plane perpendicular to `axis`,
    // centered on the origin.
    public static BlockPos sectionOffset(Direction.Axis axis, int index) {
        if (index < 0 || index >= SECTION_SIZE) {
            throw new IllegalArgumentException("section index out of range: " + index);
        }
        // The plane is filled row by row: index 0 is (-1,-1), index 4 is the center (0,0), and
        // index 8 is (1,1).
        int u = index / 3 - 1;
        int v = index % 3 - 1;
        return switch (axis) {
            case X -> new BlockPos(0, u, v);
            case Y -> new BlockPos(u, 0, v);
            case Z -> new BlockPos(u, v, 0);
        };
    }

    public static int along(Direction.Axis axis, BlockPos pos) {
        return switch (axis) {
            case X -> pos.m_123341_();
            case Y -> pos.m_123342_();
            case Z -> pos.m_123343_();
        };
    }

    // Whether the looked-at block still lies in the tunnel plane: on the `axis`
    // line at or ahead of the layer center, and within the 3x3 cross-section.
    public static boolean onTunnel(Direction.Axis axis, int sign, BlockPos layerCenter, BlockPos hit) {
        if (axis == null || layerCenter == null || hit == null) {
            return false;
        }
        // The hit must be in the current layer or exactly one block ahead of it. A block behind,
        // or two ahead, fails.
        int toward = along(axis, hit) - along(axis, layerCenter);
        if (toward != 0 && toward != sign) {
            return false;
        }
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other == axis) {
                continue;
            }
            // Each perpendicular offset must be within one block, which keeps the hit inside the
            // 3x3 face.
            int off = along(other, hit) - along(other, layerCenter);
            if (Math.abs(off) > 1) {
                return false;
            }
        }
        return true;
    }

    // Next layer center one block ahead: one `axis` step from the current
    // center, then snapped to the hit block's perpendicular coordinates so the
    // tunnel follows the looked-at face.
    public static BlockPos nextLayerCenter(Direction.Axis axis, int sign, BlockPos layerCenter, BlockPos hit) {
        BlockPos ahead = layerCenter.m_121955_(step(axis, sign));
        if (hit == null) {
            return ahead;
        }
        // Example: axis X, sign 1, center (10,64,5) and hit (10,65,6) give (11,65,6). Because
        // onTunnel allows a one-block offset, the tunnel can drift sideways by one block per
        // layer.
        return switch (axis) {
            case X -> new BlockPos(ahead.m_123341_(), hit.m_123342_(), hit.m_123343_());
            case Y -> new BlockPos(hit.m_123341_(), ahead.m_123342_(), hit.m_123343_());
            case Z -> new BlockPos(hit.m_123341_(), hit.m_123342_(), ahead.m_123343_());
        };
    }

    // Tunnel depth scaled by extra range (range above the spell default);
    // potency does not affect depth.
    public static int effectiveDepth(int base, int max, int range, int defaultRange) {
        // Range below the default gives no penalty. Example: base 4, max 16, range 20 and default
        // 16 give 8. The result is at least 1 even when max is below 1.
        int bonus = Math.max(0, range - defaultRange);
        return Math.max(1, Math.min(base + bonus, max));
    }
}
