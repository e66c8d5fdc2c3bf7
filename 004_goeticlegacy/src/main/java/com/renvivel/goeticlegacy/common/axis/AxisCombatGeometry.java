/*
 * Static spatial helpers for axis combat: a chunk-range check, a search for a standable point
 * below a location, a line-of-sight test, an enemy filter, direction math for turning velocities,
 * and a prism-versus-box overlap test. None of them keep state. ground and visible both call
 * loaded before touching blocks or casting a ray. intersects delegates each candidate axis to the
 * private separated helper.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.utils.MobUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AxisCombatGeometry {
    private AxisCombatGeometry() {}

    /**
     * Converts the box's X and Z bounds to chunk coordinates by flooring and shifting right by 4,
     * then requires m_7232_ to pass for every chunk in that rectangle. For example, X from -0.5 to
     * 17.2 floors to -1 and 17, giving chunks -1 through 1. Y is ignored.
     */
    public static boolean loaded(final ServerLevel level, final AABB box) {
        final int minChunkX = (int) Math.floor(box.f_82288_) >> 4;
        final int maxChunkX = (int) Math.floor(box.f_82291_) >> 4;
        final int minChunkZ = (int) Math.floor(box.f_82290_) >> 4;
        final int maxChunkZ = (int) Math.floor(box.f_82293_) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                if (!level.m_7232_(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null when no surface qualifies down to the level's minimum Y. It also returns null
     * as soon as a scanned position fails either of the two checks at the top of the loop, so one
     * failing position ends the whole search rather than being skipped.
     */
    public static Vec3 ground(final ServerLevel level, final Vec3 location) {
        final BlockPos below = BlockPos.m_274446_(location);
        final int minimumY = level.m_141937_();
        // Scan downward from one block above the point for a solid, dry surface with head room
        for (int dy = 1; below.m_123342_() + dy >= minimumY; --dy) {
            final BlockPos surface = below.m_7918_(0, dy, 0);
            if (!level.m_46805_(surface) || !level.m_6857_().m_61937_(surface)) {
                return null;
            }

            final BlockState state = level.m_8055_(surface);
            final VoxelShape shape = state.m_60812_(level, surface);
            if (shape.m_83281_() || !level.m_6425_(surface).m_76178_()) {
                continue;
            }

            // The height comes from the collision shape along the Y axis rather than the block's
            // full cube. For example, a block at Y 63 whose shape reaches 0.5 gives 63.5.
            final double surfaceY = surface.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // The clearance box is 0.4 wide in X and Z around the original point and spans from
            // 0.01 to 1.8 above the surface. The 0.01 lift keeps it off the surface block itself.
            final AABB clearance = new AABB(
                location.f_82479_ - 0.2D, surfaceY + 0.01D, location.f_82481_ - 0.2D,
                location.f_82479_ + 0.2D, surfaceY + 1.8D, location.f_82481_ + 0.2D
            );
            if (!loaded(level, clearance) || !level.m_45772_(clearance)) {
                continue;
            }
            // The original X and Z are kept; only Y is replaced by the surface height.
            return new Vec3(location.f_82479_, surfaceY, location.f_82481_);
        }
        return null;
    }

    /**
     * Returns false before casting any ray if the segment's bounding box reaches a chunk that
     * fails loaded. The clip uses collider shapes and ignores fluids, and only a MISS counts as
     * visible, so any block hit between start and end breaks sight.
     */
    public static boolean visible(final ServerLevel level, final Entity owner, final Vec3 start, final Vec3 end) {
        if (!loaded(level, new AABB(start, end))) {
            return false;
        }
        final BlockHitResult hit = level.m_45547_(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            owner
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * All four conditions must hold: the candidate is not the owner itself, it passes m_6084_, it
     * passes the EntitySelector f_20406_ predicate, and MobUtil.areAllies reports no alliance.
     */
    public static boolean enemy(final LivingEntity owner, final LivingEntity candidate) {
        return candidate != owner
            && candidate.m_6084_()
            && EntitySelector.f_20406_.test(candidate)
            && !MobUtil.areAllies(owner, candidate);
    }

    /**
     * A vector with almost no horizontal part, such as (0, 5, 0), returns the unit +Z vector
     * instead of normalizing a near-zero length.
     */
    public static Vec3 horizontal(final Vec3 vector) {
        final Vec3 horizontal = new Vec3(vector.f_82479_, 0.0D, vector.f_82481_);
        if (horizontal.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontal.m_82541_();
    }

    /**
     * Turns current toward target by at most maximumAngle radians while keeping current's length;
     * target supplies only a direction. A near-zero current or target returns current unchanged.
     */
    public static Vec3 rotateTowards(final Vec3 current, final Vec3 target, final double maximumAngle) {
        final double speed = current.m_82553_();
        if (speed < 1.0E-8D || target.m_82556_() < 1.0E-8D) {
            return current;
        }

        final Vec3 currentDirection = current.m_82490_(1.0D / speed);
        final Vec3 targetDirection = target.m_82541_();
        // Clamping to [-1, 1] stops rounding error from pushing the dot product outside acos's
        // domain, which would give NaN.
        final double dot = Math.max(-1.0D, Math.min(1.0D, currentDirection.m_82526_(targetDirection)));
        final double angle = Math.acos(dot);
        // When the whole remaining angle fits within one step, the result snaps onto the target
        // direction at the original speed.
        if (angle <= maximumAngle) {
            return targetDirection.m_82490_(speed);
        }

        // Subtracting current's share of target leaves the part of target perpendicular to
        // current, which is the direction to rotate toward within the plane of the two vectors.
        Vec3 orthogonal = targetDirection.m_82546_(currentDirection.m_82490_(dot));
        if (orthogonal.m_82556_() < 1.0E-8D) {
            // Opposite directions: pick any axis not parallel to the current direction
            final Vec3 axis = Math.abs(currentDirection.f_82480_) < 0.9D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
            orthogonal = axis.m_82546_(currentDirection.m_82490_(currentDirection.m_82526_(axis)));
        }
        orthogonal = orthogonal.m_82541_();

        // This rotates by exactly maximumAngle within that plane: cos times the current direction
        // plus sin times the unit perpendicular, scaled back to speed. For example, a 90 degree
        // gap with a 30 degree limit yields a vector 30 degrees off current.
        return currentDirection.m_82490_(Math.cos(maximumAngle))
            .m_82549_(orthogonal.m_82490_(Math.sin(maximumAngle)))
            .m_82490_(speed);
    }

    /**
     * Treats footprint as a vertical prism from minimumY to maximumY. The Y ranges are compared
     * first, and a footprint with fewer than three points never intersects. The separating-axis
     * test is exact for a convex footprint in either winding order, since only each edge's line
     * direction matters.
     */
    public static boolean intersects(final List<Vec3> footprint, final double minimumY, final double maximumY, final AABB box) {
        if (box.f_82292_ < minimumY || box.f_82289_ > maximumY || footprint.size() < 3) {
            return false;
        }
        // Separating axis test on the XZ plane: box axes, then each polygon edge normal
        if (separated(footprint, box, 1.0D, 0.0D) || separated(footprint, box, 0.0D, 1.0D)) {
            return false;
        }

        for (int index = 0; index < footprint.size(); ++index) {
            final Vec3 start = footprint.get(index);
            final Vec3 end = footprint.get((index + 1) % footprint.size());
            // The axis (-dz, dx) is perpendicular to the edge. It is left unnormalized because
            // separated scales both projections by the same factor.
            final double axisX = -(end.f_82481_ - start.f_82481_);
            final double axisZ = end.f_82479_ - start.f_82479_;
            if (separated(footprint, box, axisX, axisZ)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Projects every footprint point, and the box, onto the axis and reports whether the two
     * intervals have a gap. The box's interval is its center projection plus or minus its
     * half-widths weighted by the absolute axis components. For example, axis (1, 0) and a box
     * from X 2 to 4 give 3 ± 1, so a footprint spanning X 5 to 7 is separated because 5 > 4.
     * Intervals that only touch count as overlapping.
     */
    private static boolean separated(final List<Vec3> footprint, final AABB box, final double axisX, final double axisZ) {
        double polygonMin = Double.POSITIVE_INFINITY;
        double polygonMax = Double.NEGATIVE_INFINITY;
        for (final Vec3 corner : footprint) {
            final double projection = corner.f_82479_ * axisX + corner.f_82481_ * axisZ;
            polygonMin = Math.min(polygonMin, projection);
            polygonMax = Math.max(polygonMax, projection);
        }

        final double centerX = (box.f_82288_ + box.f_82291_) * 0.5D;
        final double centerZ = (box.f_82290_ + box.f_82293_) * 0.5D;
        final double center = centerX * axisX + centerZ * axisZ;
        final double radius = (box.f_82291_ - box.f_82288_) * 0.5D * Math.abs(axisX)
            + (box.f_82293_ - box.f_82290_) * 0.5D * Math.abs(axisZ);
        return polygonMax < center - radius || polygonMin > center + radius;
    }
}
