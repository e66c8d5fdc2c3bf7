/*
 * Maps between a trial's local block offsets and world offsets using the spawner block's MIRRORED
 * and FACING properties, and tests whether points or mob hitboxes lie inside an arena. offset
 * mirrors x and then rotates; local undoes it by projecting onto the rotated unit axes. world, box
 * and both contains methods add the core's position. An arena is either a rotated box or an
 * upright cylinder on the core's column.
 */
package com.renvivel.goeticlegacy.common.trial;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrialSpace {
    private TrialSpace() {}

    /**
     * Mirroring negates local x before the rotation. Any facing other than WEST, NORTH or EAST
     * leaves the offset unrotated. Example: local (2,1,3) facing EAST, unmirrored, gives (3,1,-2).
     */
    public static BlockPos offset(BlockState state, BlockPos local) {
        int x = state.m_61143_(TrialSpawnerBlock.MIRRORED) ? -local.m_123341_() : local.m_123341_();
        int z = local.m_123343_();
        return switch (state.m_61143_(TrialSpawnerBlock.FACING)) {
            case WEST -> new BlockPos(-z, local.m_123342_(), x);
            case NORTH -> new BlockPos(-x, local.m_123342_(), -z);
            case EAST -> new BlockPos(z, local.m_123342_(), -x);
            default -> new BlockPos(x, local.m_123342_(), z);
        };
    }

    /**
     * The mirror-and-rotation is orthogonal, so its inverse is its transpose, taken here as dot
     * products with the mapped unit axes. For EAST, xAxis is (0,0,-1) and zAxis is (1,0,0), so
     * (3,1,-2) maps back to (2,1,3).
     */
    public static BlockPos local(BlockState state, BlockPos worldOffset) {
        BlockPos xAxis = offset(state, new BlockPos(1, 0, 0));
        BlockPos zAxis = offset(state, new BlockPos(0, 0, 1));
        return new BlockPos(
                worldOffset.m_123341_() * xAxis.m_123341_() + worldOffset.m_123343_() * xAxis.m_123343_(),
                worldOffset.m_123342_(),
                worldOffset.m_123341_() * zAxis.m_123341_() + worldOffset.m_123343_() * zAxis.m_123343_()
        );
    }

    public static BlockPos world(TrialSpawnerBlockEntity core, BlockPos local) {
        return core.m_58899_().m_121955_(offset(core.m_58900_(), local));
    }

    /**
     * Rotation can swap which corner is smaller, hence the min and max. The +1 makes the far
     * blocks fully included: corners (0,0,0) and (2,1,2) give a 3×2×3 box.
     */
    public static AABB box(TrialSpawnerBlockEntity core, TrialDefinition.Box box) {
        BlockPos a = world(core, box.min());
        BlockPos b = world(core, box.max());
        return new AABB(
                Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()) + 1,
                Math.max(a.m_123342_(), b.m_123342_()) + 1,
                Math.max(a.m_123343_(), b.m_123343_()) + 1
        );
    }

    /**
     * In a radius arena, y must lie between core y minus heightDown and core y plus heightUp plus
     * 1. Horizontal distance is measured from the core column's centre against radius + 0.5. With
     * radius 4 the limit is 4.5, so offset (3,3) passes: 18 ≤ 20.25.
     */
    public static boolean containsWorld(TrialSpawnerBlockEntity core, TrialDefinition.Arena arena, Vec3 pos) {
        if (!arena.isRadius()) {
            return box(core, arena.bounds()).m_82390_(pos);
        }
        BlockPos center = core.m_58899_();
        if (pos.f_82480_ < center.m_123342_() - arena.heightDown() ||
                pos.f_82480_ > center.m_123342_() + arena.heightUp() + 1.0D) {
            return false;
        }
        double dx = pos.f_82479_ - (center.m_123341_() + 0.5D);
        double dz = pos.f_82481_ - (center.m_123343_() + 0.5D);
        double limit = arena.radius() + 0.5D;
        return dx * dx + dz * dz <= limit * limit;
    }

    // A mob counts as inside only when its whole hitbox fits the arena.
    public static boolean containsWorldBounds(TrialSpawnerBlockEntity core, TrialDefinition.Arena arena,
            AABB mobBounds) {
        if (!arena.isRadius()) {
            AABB zone = box(core, arena.bounds());
            return mobBounds.f_82288_ >= zone.f_82288_ && mobBounds.f_82291_ <= zone.f_82291_
                    && mobBounds.f_82289_ >= zone.f_82289_ && mobBounds.f_82292_ <= zone.f_82292_
                    && mobBounds.f_82290_ >= zone.f_82290_ && mobBounds.f_82293_ <= zone.f_82293_;
        }
        BlockPos center = core.m_58899_();
        if (mobBounds.f_82289_ < center.m_123342_() - arena.heightDown() ||
                mobBounds.f_82292_ > center.m_123342_() + arena.heightUp() + 1.0D) {
            return false;
        }
        double mobCenterX = (mobBounds.f_82288_ + mobBounds.f_82291_) * 0.5D;
        double mobCenterZ = (mobBounds.f_82290_ + mobBounds.f_82293_) * 0.5D;
        double dx = mobCenterX - (center.m_123341_() + 0.5D);
        double dz = mobCenterZ - (center.m_123343_() + 0.5D);
        // The limit shrinks by half the larger of the two extents and never drops below 0.5. With
        // radius 4 and a larger extent of 0.6 the limit is 4.2; with an extent of 10 it clamps to
        // 0.5.
        double mobRadius = Math.max(mobBounds.m_82362_(), mobBounds.m_82385_()) * 0.5D;
        double limit = Math.max(0.5D, arena.radius() + 0.5D - mobRadius);
        return dx * dx + dz * dz <= limit * limit;
    }

    /**
     * Turns a local yaw into a world yaw by making the direction vector (-sin, cos), mapping it
     * through the axis images and converting back with atan2. Yaw 0 facing EAST, unmirrored, gives
     * rotated (1,0), and so -90.
     */
    public static float yaw(BlockState state, float yaw) {
        double radians = Math.toRadians(yaw);
        double x = -Math.sin(radians);
        double z = Math.cos(radians);
        BlockPos xAxis = offset(state, new BlockPos(1, 0, 0));
        BlockPos zAxis = offset(state, new BlockPos(0, 0, 1));
        double rotatedX = x * xAxis.m_123341_() + z * zAxis.m_123341_();
        double rotatedZ = x * xAxis.m_123343_() + z * zAxis.m_123343_();
        return (float) Math.toDegrees(Math.atan2(-rotatedX, rotatedZ));
    }
}
