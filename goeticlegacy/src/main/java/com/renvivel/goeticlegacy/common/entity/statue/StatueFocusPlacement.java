/*
 * Finds a spot where a mob-sized body can stand. It tries the preferred point first, then rings of
 * radius 1 to 4 around the caster, then the caster's own column. ground moves the body to each
 * candidate as it probes, so after a failed search the body is left at the last position it tried.
 * Each probe walks down a column from 3 blocks above the candidate, looking for a collision
 * surface under the exact x/z point. It sets the body just on top of that surface and accepts the
 * spot only if clear approves the body's box.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StatueFocusPlacement {
    private StatueFocusPlacement() {
    }

    public static Optional<Vec3> find(ServerLevel level, Vec3 preferred, Vec3 caster, Mob body) {
        Optional<Vec3> first = ground(level, preferred, body);
        if (first.isPresent()) {
            return first;
        }
        // A ring of radius r has 8r cells, split into four edges of 2r cells each. The walk starts
        // at a random cell so that no side is always tried first.
        for (int radius = 1; radius <= 4; radius++) {
            int perimeter = radius * 8;
            int start = level.f_46441_.m_188503_(perimeter);
            for (int i = 0; i < perimeter; i++) {
                // The modulo wraps the index so each cell is visited once. For example, with
                // radius 1 and step 3, edge = 1 and along = 1, which gives dx = 1 and dz = 0.
                int step = (start + i) % perimeter;
                int edge = step / (radius * 2);
                int along = step % (radius * 2);
                int dx = switch (edge) {
                    case 0 -> -radius + along;
                    case 1 -> radius;
                    case 2 -> radius - along;
                    default -> -radius;
                };
                int dz = switch (edge) {
                    case 0 -> -radius;
                    case 1 -> -radius + along;
                    case 2 -> radius;
                    default -> radius - along;
                };
                Optional<Vec3> result = ground(level, caster.m_82520_(dx, 0.0D, dz), body);
                if (result.isPresent()) {
                    return result;
                }
            }
        }
        return ground(level, caster, body);
    }

    public static Optional<Vec3> ground(
            ServerLevel level, Vec3 candidate, Mob body) {
        // Nulls and non-finite coordinates are rejected before the body is moved.
        if (level == null || candidate == null || body == null
                || !Double.isFinite(candidate.f_82479_)
                || !Double.isFinite(candidate.f_82480_)
                || !Double.isFinite(candidate.f_82481_)) {
            return Optional.empty();
        }
        // The body is moved first so that its box can be checked for being loaded.
        body.m_6034_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_);
        if (!AxisCombatGeometry.loaded(level, body.m_20191_())) {
            return Optional.empty();
        }
        int x = Mth.m_14107_(candidate.f_82479_);
        int z = Mth.m_14107_(candidate.f_82481_);
        double localX = candidate.f_82479_ - x;
        double localZ = candidate.f_82481_ - z;
        // The scan starts 3 blocks above the candidate, capped one below level.m_151558_().
        int top = Math.min(level.m_151558_() - 1,
                Mth.m_14107_(candidate.f_82480_ + 3.0D));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= level.m_141937_(); y--) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_()) {
                continue;
            }
            VoxelShape shape = state.m_60812_(level, pos);
            double surface = -1.0D;
            // surface is the highest top among the collision boxes that contain the local x/z
            // point. It stays -1 when none contain it, such as a shape with no boxes or a part off
            // to one side. For example, a box with top 0.5 puts the body at y + 0.51.
            for (AABB part : shape.m_83299_()) {
                if (localX >= part.f_82288_ && localX <= part.f_82291_
                        && localZ >= part.f_82290_ && localZ <= part.f_82293_) {
                    surface = Math.max(surface, part.f_82292_);
                }
            }
            if (surface < 0.0D) {
                continue;
            }
            // The 0.01 lift keeps the body's box from sitting exactly on the surface.
            body.m_6034_(candidate.f_82479_, y + surface + 0.01D,
                    candidate.f_82481_);
            // Because the scan runs downward, the first clear spot found is the highest standable
            // surface under the cap.
            if (clear(level, body)) {
                return Optional.of(body.m_20182_());
            }
        }
        return Optional.empty();
    }

    /**
     * Requires the body's box to lie within the level's vertical limits and in loaded chunks. It
     * must also pass the world border and the level's two collision checks, and contain no
     * LivingEntity other than body that matches the filter.
     */
    public static boolean clear(ServerLevel level, Mob body) {
        AABB box = body.m_20191_();
        return box.f_82289_ >= level.m_141937_()
                && box.f_82292_ <= level.m_151558_()
                && AxisCombatGeometry.loaded(level, box)
                && level.m_6857_().m_61935_(box)
                && !level.m_46855_(box) && level.m_45756_(body, box)
                && level.m_6443_(LivingEntity.class, box, living -> living != body
                && living.m_6084_() && !living.m_5833_()).isEmpty();
    }
}
