/*
 * Finds the block top face beneath an entity's bounding box, for presentation only. sample returns
 * empty unless the arguments and entity pass a set of state checks. It then casts short vertical
 * rays at five footprint points, the centre first and then the four corners. The first ray that
 * strikes the upward face of a block whose state passes a final check is returned, together with
 * its hit position, block position and state.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Presentation-only support-surface sampling.
 */
public final class SageContactSurface {
    private SageContactSurface() {
    }

    public record Surface(Vec3 position, BlockPos block, BlockState state) {
    }

    public static Optional<Surface> sample(LivingEntity entity, Level level) {
        // Any null argument, an entity that belongs to another level, or any failed flag yields
        // empty before any ray is cast.
        if (entity == null || level == null || !level.f_46443_ || entity.m_9236_() != level
                || !entity.m_6084_() || entity.m_213877_() || !entity.m_20096_() || entity.m_20072_()
                || entity.m_20077_()) {
            return Optional.empty();
        }

        AABB bounds = entity.m_20191_();
        // Corners are pulled 0.001 inward so corner rays run just inside the box's footprint
        // rather than on its boundary.
        double epsilon = 0.001;
        double centreX = (bounds.f_82288_ + bounds.f_82291_) * 0.5;
        double centreZ = (bounds.f_82290_ + bounds.f_82293_) * 0.5;
        double[][] footprint = {
                {centreX, centreZ},
                {bounds.f_82288_ + epsilon, bounds.f_82290_ + epsilon},
                {bounds.f_82288_ + epsilon, bounds.f_82293_ - epsilon},
                {bounds.f_82291_ - epsilon, bounds.f_82290_ + epsilon},
                {bounds.f_82291_ - epsilon, bounds.f_82293_ - epsilon}
        };
        for (double[] point : footprint) {
            // Each ray spans from 0.05 above to 0.05 below the box bottom, so only a surface
            // within that band is found, and a box higher above the ground gets empty.
            Vec3 start = new Vec3(point[0], bounds.f_82289_ + 0.05, point[1]);
            Vec3 end = new Vec3(point[0], bounds.f_82289_ - 0.05, point[1]);
            BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // Misses and hits on side or bottom faces are skipped, so a wall beside a corner point
            // is not taken as the surface.
            if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
                continue;
            }
            BlockPos block = hit.m_82425_();
            BlockState state = level.m_8055_(block);
            if (!state.m_60795_()) {
                // The ray's hit location is returned rather than the block centre, so the position
                // lies exactly on the top face.
                return Optional.of(new Surface(hit.m_82450_(), block.m_7949_(), state));
            }
        }
        return Optional.empty();
    }
}
