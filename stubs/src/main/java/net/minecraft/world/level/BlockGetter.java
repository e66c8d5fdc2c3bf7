// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter (host type; only what the mod uses).
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    default BlockEntity getBlockEntity(BlockPos pos) {
        return m_7702_(pos);
    }

    default BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    default FluidState getFluidState(BlockPos pos) {
        return m_6425_(pos);
    }

    /** Casts the context's ray through the blocks and returns the first block or fluid face it meets. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        return m_151361_(from, to, context, (ctx, pos) -> {
            BlockState state = m_8055_(pos);
            FluidState fluid = m_6425_(pos);
            VoxelShape blockShape = ctx.m_45694_(state, this, pos);
            BlockHitResult blockHit = blockShape.m_83281_() ? null : blockShape.m_83220_(from, to, pos);
            // A matched fluid is clipped here as a full cube; Minecraft clips against the fluid's
            // own shape, which follows its height.
            BlockHitResult fluidHit = ctx.m_45698_(fluid) ? Shapes.m_83144_().m_83220_(from, to, pos) : null;
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return from.m_82557_(blockHit.m_82450_()) <= from.m_82557_(fluidHit.m_82450_()) ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 delta = from.m_82546_(to);
            return BlockHitResult.m_82426_(to, nearest(delta), BlockPos.m_274446_(to));
        });
    }

    private static Direction nearest(Vec3 delta) {
        Direction best = Direction.NORTH;
        // Starting from negative infinity, a zero delta gives DOWN, the first direction;
        // Minecraft's nearest-direction lookup gives NORTH then.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            double dot = delta.f_82479_ * direction.m_122429_() + delta.f_82480_ * direction.m_122430_()
                    + delta.f_82481_ * direction.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    /**
     * Visits the block cells on the segment from..to in order; the first non-null answer of the
     * tester is returned, else onFail's.
     */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        // Minecraft first stretches the segment by 1.0E-7 of its length at each end; this stub
        // walks the exact segment.
        double x0 = from.f_82479_, y0 = from.f_82480_, z0 = from.f_82481_;
        double dx = to.f_82479_ - x0, dy = to.f_82480_ - y0, dz = to.f_82481_ - z0;
        int x = Mth.m_14107_(x0), y = Mth.m_14107_(y0), z = Mth.m_14107_(z0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        T first = tester.apply(context, cursor);
        if (first != null) return first;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1 - (x0 - Math.floor(x0)) : x0 - Math.floor(x0));
        double tY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1 - (y0 - Math.floor(y0)) : y0 - Math.floor(y0));
        double tZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1 - (z0 - Math.floor(z0)) : z0 - Math.floor(z0));
        while (tX <= 1.0 || tY <= 1.0 || tZ <= 1.0) {
            if (tX < tY && tX < tZ) {
                x += stepX;
                tX += deltaX;
            } else if (tY < tZ) {
                y += stepY;
                tY += deltaY;
            } else {
                z += stepZ;
                tZ += deltaZ;
            }
            T result = tester.apply(context, cursor.m_122178_(x, y, z));
            if (result != null) return result;
        }
        return onFail.apply(context);
    }
}
