/*
 * Chooses and checks a standing spot for a Sage follower. find asks GroundPortalSummonPlanner for
 * one site near the owner, using safe as its filter. safe places the follower's box at the
 * candidate feet position and rejects it if any of a chain of level checks fails, if another live
 * entity is close by, or if supported refuses a block under it.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Placement and acceptance checks for Sage followers.
 */
public final class SageFollowerPlacement {
    private SageFollowerPlacement() {
    }

    public static Vec3 find(ServerLevel level, SageEntity owner, Entity follower,
                            double radius) {
        final List<Vec3> sites = GroundPortalSummonPlanner.planSites(
            level, owner.m_20182_(), 1, 1, radius, 2.0,
            ground -> safe(level, follower, ground));
        // Returns null when no site passes; otherwise the first site is returned 0.01 higher than
        // the position safe checked.
        return sites.isEmpty() ? null : sites.get(0).m_82520_(0.0D, 0.01D, 0.0D);
    }

    public static boolean safe(ServerLevel level, Entity follower, Vec3 feet) {
        final AABB body = follower.m_20191_()
            .m_82383_(feet.m_82546_(follower.m_20182_()))
            .m_82377_(0.05D, 0.0D, 0.05D);
        if (body.f_82289_ < level.m_141937_()
            || body.f_82292_ >= level.m_151558_()
            || !AxisCombatGeometry.loaded(level, body)
            || !level.m_6857_().m_61935_(body)
            || !level.m_45756_(follower, body)
            || level.m_46855_(body)) {
            return false;
        }
        final var nearby = level.m_45976_(
            LivingEntity.class,
            body.m_82400_(0.3D));
        // The follower itself is skipped, so checking the spot it already occupies does not fail
        // on self-overlap. Another entity blocks the spot only when both conditions in the loop
        // hold.
        for (var living : nearby) {
            if (living != follower && living.m_6084_() && !living.m_5833_()) {
                return false;
            }
        }
        return supported(level, body, feet.f_82480_);
    }

    static boolean supported(ServerLevel level, AABB body, double footPlane) {
        // Feet exactly on a block top, say y 64.0, give floor(63.95) = 63, so the layer directly
        // beneath the feet is tested across every column under the padded box.
        final int y = (int) Math.floor(footPlane - 0.05D);
        for (int x = (int) Math.floor(body.f_82288_);
             x <= (int) Math.floor(body.f_82291_); x++) {
            for (int z = (int) Math.floor(body.f_82290_);
                 z <= (int) Math.floor(body.f_82293_); z++) {
                final BlockPos pos = new BlockPos(x, y, z);
                final BlockState state = level.m_8055_(pos);
                // Each column must pass every test; a single tag match or listed block anywhere
                // under the footprint rejects the whole spot.
                if (!level.m_46805_(pos)
                    || !state.m_60783_(level, pos, Direction.UP)
                    || !state.m_60819_().m_76178_()
                    || state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_50450_)
                    || state.m_60713_(Blocks.f_50128_)
                    || state.m_60713_(Blocks.f_50683_)
                    || state.m_60713_(Blocks.f_50684_)
                    || state.m_60713_(Blocks.f_152499_)
                    || state.m_60713_(Blocks.f_50685_)) {
                    return false;
                }
            }
        }
        return true;
    }
}
