/*
 * Picks random ground sites in a ring around a center for portal spawning. Each try draws an angle
 * and distance, snaps them to a block center, and asks groundNear for a standable surface near the
 * center's height. A site is kept only if the predicate accepts it, it lies within the ring, and
 * it keeps the required separation from sites already chosen. At most 96 tries are made, and the
 * result is all-or-nothing against minimum.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Random ground portal-site planning around a center, with a minimum separation between sites. */
public final class GroundPortalSummonPlanner {
    private GroundPortalSummonPlanner() {}

    public static List<Vec3> planSites(ServerLevel level, Vec3 center, int preferred, int minimum,
            double radius, double separation) {
        // Accepts every site, so only the ring and separation rules apply.
        return planSites(level, center, preferred, minimum, radius, separation, site -> true);
    }

    public static List<Vec3> planSites(ServerLevel level, Vec3 center, int preferred, int minimum,
            double radius, double separation, Predicate<Vec3> siteAllowed) {
        // Any invalid argument gives an empty list instead of an exception; preferred is capped at
        // 8.
        if (level == null || center == null || minimum < 1 || preferred < minimum || preferred > 8
                || !Double.isFinite(radius) || radius < 4.0 || !Double.isFinite(separation)
                || separation < 1.0 || siteAllowed == null || !Double.isFinite(center.f_82479_)
                || !Double.isFinite(center.f_82480_) || !Double.isFinite(center.f_82481_)) return List.of();
        List<Vec3> result = new ArrayList<>(preferred);
        for (int i = 0; i < 96 && result.size() < preferred; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Taking the square root of the uniform draw spreads samples evenly over the ring's
            // area instead of crowding them near the inner 3.5 edge.
            double distance = 3.5 + Math.sqrt(level.f_46441_.m_188500_()) * (radius - 3.5);
            int px = BlockPos.m_274561_(center.f_82479_ + Math.cos(angle) * distance,
                    center.f_82480_, center.f_82481_).m_123341_();
            int pz = BlockPos.m_274561_(center.f_82479_, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * distance).m_123343_();
            // Adding 0.5 centers the sample in its block, and the surface is searched within 3
            // blocks of the center's height.
            Vec3 ground = groundNear(level, px + 0.5, pz + 0.5, center.f_82480_, 3.0);
            if (ground == null) continue;
            if (!siteAllowed.test(ground)) continue;
            // Snapping to a block center can push a sample past either ring edge, so both edges
            // are checked again on the final point.
            if (horizontalDistanceSqr(ground, center) > radius * radius) continue;
            if (horizontalDistanceSqr(ground, center) < 3.5 * 3.5) continue;
            boolean separated = true;
            for (Vec3 previous : result) {
                // Greedy selection: earlier sites win. With separation 6, a candidate 4 blocks
                // from a kept site is dropped even if it would suit a later layout better.
                if (horizontalDistanceSqr(previous, ground) < separation * separation) {
                    separated = false; break;
                }
            }
            if (separated) result.add(ground);
        }
        // Fewer than minimum sites is treated as failure, and the caller gets nothing.
        return result.size() >= minimum ? List.copyOf(result) : List.of();
    }

    private static double horizontalDistanceSqr(Vec3 left, Vec3 right) {
        double dx = left.f_82479_ - right.f_82479_;
        double dz = left.f_82481_ - right.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Scans downward from floor(referenceY + vertical) to one block below floor(referenceY -
     * vertical). For example, reference 64.0 with vertical 3 tries y from 67 down to 60, stopping
     * at the level's m_141937_ bound.
     */
    public static Vec3 groundNear(ServerLevel level, double x, double z, double referenceY,
            double vertical) {
        if (level == null || !Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(referenceY)
                || !Double.isFinite(vertical) || vertical < 0.0 || vertical > 4.0) return null;
        int top = (int) Math.floor(referenceY + vertical);
        int bottom = (int) Math.floor(referenceY - vertical) - 1;
        for (int y = top; y >= bottom && y >= level.m_141937_(); y--) {
            BlockPos support = BlockPos.m_274561_(x, y, z);
            // Failing either check ends the whole search with null instead of trying a lower
            // block.
            if (!level.m_46805_(support) || !level.m_6857_().m_61937_(support)) return null;
            BlockState state = level.m_8055_(support);
            VoxelShape shape = state.m_60812_(level, support);
            if (shape.m_83281_()) continue;
            if (!level.m_6425_(support).m_76178_()) continue;
            double surfaceY = y + shape.m_83297_(Direction.Axis.Y);
            // The lowest scanned row can put a surface outside the allowed band, so the surface
            // height is checked again here.
            if (Math.abs(surfaceY - referenceY) > vertical) continue;
            // Requires a 0.7-wide column, from just above the surface to 1.8 up, with no
            // collisions.
            AABB clearance = new AABB(x - 0.35, surfaceY + 0.01, z - 0.35,
                    x + 0.35, surfaceY + 1.8, z + 0.35);
            if (!AxisCombatGeometry.loaded(level, clearance)
                    || !level.m_45772_(clearance)) continue;
            return new Vec3(x, surfaceY, z);
        }
        return null;
    }
}
