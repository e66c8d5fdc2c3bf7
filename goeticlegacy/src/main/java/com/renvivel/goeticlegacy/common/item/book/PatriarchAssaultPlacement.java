/*
 * Searches near the caster for a spot where a summoned mob's bounding box fits and rests on a
 * surface, moving the mob itself to test each candidate. find builds an ordered list of columns
 * and descend walks each column downward through surface heights. clear decides whether the box at
 * a given height is usable, and PatriarchBookAssault also calls it as a last check before
 * spawning.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds a clear, supported spot for a summoned body near the caster. */
final class PatriarchAssaultPlacement {
    private PatriarchAssaultPlacement() {}

    static Optional<Vec3> find(ServerLevel level, Vec3 caster, Vec3 preferred, Mob body) {
        // Column heights start at the surface under the caster, or at the caster's own Y when no
        // surface is found.
        double floor = surfaceBelow(level, caster).orElse(caster.f_82480_);
        List<Vec3> columns = new ArrayList<>();
        columns.add(new Vec3(preferred.f_82479_, floor, preferred.f_82481_));
        // The order is the preferred side point first, then square rings of radius 1 to 4 around
        // the caster (8, 16, 24 and 32 columns), then the caster's own column, 82 columns in all.
        for (int radius = 1; radius <= 4; radius++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == radius)
                        columns.add(new Vec3(caster.f_82479_ + dx, floor, caster.f_82481_ + dz));
        columns.add(new Vec3(caster.f_82479_, floor, caster.f_82481_));

        // The first pass descends at most 3 blocks below the floor, so nearby ground wins. Only if
        // every column fails does the second pass search down to the world's minimum height.
        for (Vec3 column : columns) {
            var result = descend(level, column, body, Mth.m_14107_(floor - 3.0D));
            if (result.isPresent()) return result;
        }
        for (Vec3 column : columns) {
            var result = descend(level, column, body, level.m_141937_());
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    private static Optional<Double> surfaceBelow(ServerLevel level, Vec3 feet) {
        BlockPos.MutableBlockPos pos = BlockPos.m_274446_(feet).m_122032_();
        if (!level.m_46805_(pos)) return Optional.empty();
        for (int y = Math.min(level.m_151558_() - 1, Mth.m_14107_(feet.f_82480_)); y >= level.m_141937_(); y--) {
            pos.m_142448_(y);
            double top = surface(level, pos, feet.f_82479_, feet.f_82481_);
            // The 0.01 tolerance accepts a surface exactly at the feet: a caster standing on a
            // slab at y = 63 with feet at 63.5 gets 63 + 0.5 = 63.5.
            if (top >= 0.0D && y + top <= feet.f_82480_ + 0.01D) return Optional.of(y + top);
        }
        return Optional.empty();
    }

    private static Optional<Vec3> descend(ServerLevel level, Vec3 column, Mob body, int bottom) {
        body.m_6034_(column.f_82479_, column.f_82480_, column.f_82481_);
        if (!AxisCombatGeometry.loaded(level, body.m_20191_())) return Optional.empty();
        BlockPos.MutableBlockPos pos = BlockPos.m_274446_(column).m_122032_();
        // Starts one block above the column height so a raised step is found, and stands the body
        // 0.001 above each surface.
        for (int y = Math.min(level.m_151558_() - 1, Mth.m_14107_(column.f_82480_ + 1.0D));
                y >= Math.max(bottom, level.m_141937_()); y--) {
            pos.m_142448_(y);
            double top = surface(level, pos, column.f_82479_, column.f_82481_);
            if (top < 0.0D) continue;
            body.m_6034_(column.f_82479_, y + top + 0.001D, column.f_82481_);
            if (clear(level, body)) return Optional.of(body.m_20182_());
        }
        return Optional.empty();
    }

    private static double surface(ServerLevel level, BlockPos pos, double x, double z) {
        BlockState state = level.m_8055_(pos);
        // Yields -1 for a block holding any fluid or with no collision part under the point;
        // otherwise it yields the highest top among the parts that contain (x, z) in block-local
        // coordinates.
        if (!state.m_60819_().m_76178_()) return -1.0D;
        double top = -1.0D;
        double localX = x - pos.m_123341_();
        double localZ = z - pos.m_123343_();
        for (AABB part : state.m_60812_(level, pos).m_83299_()) {
            if (localX >= part.f_82288_ && localX <= part.f_82291_
                    && localZ >= part.f_82290_ && localZ <= part.f_82293_)
                top = Math.max(top, part.f_82292_);
        }
        return top;
    }

    static boolean clear(ServerLevel level, Mob body) {
        AABB box = body.m_20191_();
        // The box must lie inside build height, loaded chunks and the world border. It must hold
        // no liquid, collide with nothing, have a block collision within 0.01 below it, and
        // overlap no other living entity that is not a spectator.
        return box.f_82289_ >= level.m_141937_()
                && box.f_82292_ <= level.m_151558_()
                && AxisCombatGeometry.loaded(level, box)
                && level.m_6857_().m_61935_(box)
                && !level.m_46855_(box)
                && level.m_45756_(body, box)
                && level.m_186434_(body, box.m_82386_(0.0D, -0.01D, 0.0D)).iterator().hasNext()
                && level.m_6443_(LivingEntity.class, box, other -> other != body
                        && other.m_6084_() && !other.m_5833_()).isEmpty();
    }
}
