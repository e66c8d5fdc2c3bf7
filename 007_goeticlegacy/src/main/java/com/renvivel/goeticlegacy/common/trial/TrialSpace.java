/*
 * Maps between a trial's local block coordinates and world coordinates using the spawner's FACING
 * and MIRRORED state. offset rotates a local offset and local inverts it; world and box anchor the
 * results at the core, and yaw turns a local facing angle into a world one. SOUTH with no
 * mirroring is the identity.
 */
package com.renvivel.goeticlegacy.common.trial;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TrialSpace { private TrialSpace() {}
    public static BlockPos offset(BlockState state, BlockPos local) { int x = state.m_61143_(TrialSpawnerBlock.MIRRORED) ? -local.m_123341_() : local.m_123341_(), z = local.m_123343_();
        // Mirroring negates x before the rotation. For example, EAST maps local (1,0,2) to
        // (2,0,-1).
        return switch (state.m_61143_(TrialSpawnerBlock.FACING)) { case NORTH -> new BlockPos(-x, local.m_123342_(), -z); case EAST -> new BlockPos(z, local.m_123342_(), -x); case WEST -> new BlockPos(-z, local.m_123342_(), x); default -> new BlockPos(x, local.m_123342_(), z); }; }
    public static BlockPos local(BlockState state, BlockPos worldOffset) { var xAxis = offset(state, new BlockPos(1, 0, 0)); var zAxis = offset(state, new BlockPos(0, 0, 1));
        // Projects the offset onto the world images of the local axes. The mapping is a rotation
        // or a reflection, so its transpose is its inverse and local(state, offset(state, p))
        // gives back p.
        return new BlockPos(worldOffset.m_123341_() * xAxis.m_123341_() + worldOffset.m_123343_() * xAxis.m_123343_(), worldOffset.m_123342_(), worldOffset.m_123341_() * zAxis.m_123341_() + worldOffset.m_123343_() * zAxis.m_123343_()); }
    public static BlockPos world(TrialSpawnerBlockEntity core, BlockPos local) { return core.m_58899_().m_121955_(offset(core.m_58900_(), local)); }
    public static AABB box(TrialSpawnerBlockEntity core, TrialDefinition.Box box) { var a = world(core, box.min()); var b = world(core, box.max());
        // Adding 1 to each maximum makes both corner blocks inclusive, so equal corners give a
        // 1×1×1 box.
        return new AABB(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()) + 1, Math.max(a.m_123342_(), b.m_123342_()) + 1, Math.max(a.m_123343_(), b.m_123343_()) + 1); }
    public static float yaw(BlockState state, float yaw) { double rad = Math.toRadians(yaw); double x = -Math.sin(rad), z = Math.cos(rad); var xAxis = offset(state, new BlockPos(1, 0, 0)); var zAxis = offset(state, new BlockPos(0, 0, 1));
        // Turns yaw into a direction vector, maps it through the axes and converts it back. For
        // EAST, yaw 0 becomes -90.
        return (float) Math.toDegrees(Math.atan2(-(x * xAxis.m_123341_() + z * zAxis.m_123341_()), x * xAxis.m_123343_() + z * zAxis.m_123343_())); }
}
