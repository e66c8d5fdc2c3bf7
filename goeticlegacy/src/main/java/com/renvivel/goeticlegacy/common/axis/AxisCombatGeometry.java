/*
 * Static spatial helpers that work on a server level. They test whether every chunk under a box
 * passes the level's chunk check, scan down for standable ground, test line of sight, filter
 * hostile targets, and keep a volume clear of living bodies. They also flatten or turn direction
 * vectors and test an x/z polygon with a height band against a box. ground and visible run loaded
 * before touching the world, and intersects relies on separated for its separating-axis checks.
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AxisCombatGeometry {
    private AxisCombatGeometry() {}

    /**
     * The box's x and z bounds become chunk coordinates through floor and then >> 4, which divides
     * by 16 rounding toward negative infinity. For example, minX -1.5 gives chunk -1 and maxX 17
     * gives chunk 1. Y is ignored, and the first failing chunk returns false.
     */
    public static boolean loaded(ServerLevel level, AABB box) {
        for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_) >> 4; ++x) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_) >> 4; ++z) {
                if (!level.m_7232_(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * Scans one block column from one block above the point down to the level's minimum Y. It
     * returns null as soon as a scanned position fails either of the two position checks, or when
     * the scan runs out.
     */
    public static Vec3 ground(ServerLevel level, Vec3 point) {
        BlockPos column = BlockPos.m_274446_(point);
        int minY = level.m_141937_();
        for (int dy = 1; column.m_123342_() + dy >= minY; --dy) {
            BlockPos floor = column.m_7918_(0, dy, 0);
            if (!level.m_46805_(floor) || !level.m_6857_().m_61937_(floor)) return null;
            BlockState state = level.m_8055_(floor);
            VoxelShape shape = state.m_60812_(level, floor);
            // Blocks with an empty collision shape, or that fail the second test on the position,
            // are passed over, and the scan keeps going down instead of stopping.
            if (shape.m_83281_() || !level.m_6425_(floor).m_76178_()) continue;
            // The candidate surface is the block's y plus the shape's value on the Y axis, so
            // partial blocks yield a non-integer height.
            double y = floor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // A 0.4-wide, 1.79-tall column starting 0.01 above the surface must lie in passing
            // chunks and pass m_45772_. Only y is replaced in the result; x and z stay exactly as
            // given.
            AABB clear = new AABB(point.f_82479_ - 0.2, y + 0.01,
                    point.f_82481_ - 0.2, point.f_82479_ + 0.2, y + 1.8,
                    point.f_82481_ + 0.2);
            if (loaded(level, clear) && level.m_45772_(clear)) {
                return new Vec3(point.f_82479_, y, point.f_82481_);
            }
        }
        return null;
    }

    /**
     * && short-circuits, so the block clip runs only when every chunk in the from-to box passes.
     * Collider shapes stop the ray, fluids are ignored, and only a MISS counts as visible.
     */
    public static boolean visible(ServerLevel level, Entity context,
                                   Vec3 from, Vec3 to) {
        return loaded(level, new AABB(from, to)) && level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                context)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The owner is never its own enemy. The target must also pass m_6084_ and the EntitySelector
     * predicate, and it must not be an ally according to MobUtil.areAllies.
     */
    public static boolean enemy(LivingEntity owner, LivingEntity target) {
        return target != owner && target.m_6084_()
                && EntitySelector.f_20406_.test(target)
                && !MobUtil.areAllies(owner, target);
    }

    /**
     * Walks every entity in the level and rejects the volume if any living, m_6084_, non-m_5833_
     * body overlaps it on x and z with 0.75 of padding. Y is ignored, so a body at 12.5..13.1 in x
     * already blocks a volume spanning x 10..12.
     */
    public static boolean livingFootprintClear(ServerLevel level, AABB volume) {
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity living)
                    || !living.m_6084_() || living.m_5833_()) continue;
            AABB body = living.m_20191_();
            if (body.f_82291_ > volume.f_82288_ - 0.75
                    && body.f_82288_ < volume.f_82291_ + 0.75
                    && body.f_82293_ > volume.f_82290_ - 0.75
                    && body.f_82290_ < volume.f_82293_ + 0.75) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the vertical part and normalizes. A near-zero horizontal length, such as a straight-up
     * delta, returns the +Z unit vector instead of dividing by zero.
     */
    public static Vec3 horizontal(Vec3 delta) {
        Vec3 v = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        return v.m_82556_() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : v.m_82541_();
    }

    /**
     * Turns current toward desired by at most maxRadians while keeping current's length. For
     * example, current (2,0,0) toward (0,0,1) with a π/4 limit gives about (1.414,0,1.414). A
     * near-zero input returns current unchanged.
     */
    public static Vec3 rotateTowards(Vec3 current, Vec3 desired, double maxRadians) {
        double speed = current.m_82553_();
        if (speed < 1.0e-8 || desired.m_82556_() < 1.0e-8) return current;
        Vec3 from = current.m_82490_(1.0 / speed);
        Vec3 to = desired.m_82541_();
        // Rounding can push the dot product slightly past ±1, where acos returns NaN, so it is
        // clamped first.
        double dot = Math.max(-1.0, Math.min(1.0, from.m_82526_(to)));
        double angle = Math.acos(dot);
        if (angle <= maxRadians) return to.m_82490_(speed);
        Vec3 tangent = to.m_82546_(from.m_82490_(dot));
        // When desired points exactly opposite, the tangent collapses to zero. In that case a
        // perpendicular is built from world up, or from +X when from is nearly vertical, by
        // removing its component along from.
        if (tangent.m_82556_() < 1.0e-8) {
            Vec3 basis = Math.abs(from.f_82480_) < .9
                    ? new Vec3(0, 1, 0)
                    : new Vec3(1, 0, 0);
            tangent = basis.m_82546_(from.m_82490_(from.m_82526_(basis)));
        }
        tangent = tangent.m_82541_();
        return from.m_82490_(Math.cos(maxRadians))
                .m_82549_(tangent.m_82490_(Math.sin(maxRadians))).m_82490_(speed);
    }

    /**
     * A box outside the Y band, or a polygon with fewer than 3 vertices, is rejected. Otherwise
     * the x/z overlap uses separating axes: the box's two axes and each edge normal (-dz, dx),
     * with the last vertex wrapping to the first.
     */
    public static boolean intersects(List<Vec3> polygon, double minY,
                                     double maxY, AABB box) {
        if (box.f_82292_ < minY || box.f_82289_ > maxY || polygon.size() < 3) return false;
        if (separated(polygon, box, 1, 0) || separated(polygon, box, 0, 1)) return false;
        for (int i = 0; i < polygon.size(); ++i) {
            Vec3 a = polygon.get(i);
            Vec3 b = polygon.get((i + 1) % polygon.size());
            if (separated(polygon, box, -(b.f_82481_ - a.f_82481_),
                    b.f_82479_ - a.f_82479_)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Projects both shapes onto the axis: the polygon as a min..max range, the box as center ±
     * half-extent. The axis needs no normalizing because both sides scale alike. For example, axis
     * (1,0) with box x 0..2 and polygon x 3..5 is separated since 3 > 2. Touching does not count
     * as separated.
     */
    private static boolean separated(List<Vec3> polygon, AABB box,
                                     double ax, double az) {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (Vec3 p : polygon) {
            double d = p.f_82479_ * ax + p.f_82481_ * az;
            low = Math.min(low, d);
            high = Math.max(high, d);
        }
        double center = (box.f_82288_ + box.f_82291_) * .5 * ax
                + (box.f_82290_ + box.f_82293_) * .5 * az;
        double extent = (box.f_82291_ - box.f_82288_) * .5 * Math.abs(ax)
                + (box.f_82293_ - box.f_82290_) * .5 * Math.abs(az);
        return high < center - extent || low > center + extent;
    }
}
