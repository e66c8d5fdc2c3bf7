// Stand-in for Minecraft's net.minecraft.world.level.BlockCollisions (host type; only what the mod uses).
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Walks the blocks around a box and yields, for each block whose collision shape (placed at its
 * position) touches the box, what the result function makes of position and shape.
 */
public class BlockCollisions<T> implements Iterator<T> {
    private final BlockGetter level;
    private final AABB box;
    private final boolean onlySuffocatingBlocks;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> resultProvider;
    private final CollisionContext context;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int x, y, z;
    private T next;

    public BlockCollisions(BlockGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
            BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> resultProvider) {
        this.level = level;
        this.box = box;
        this.onlySuffocatingBlocks = onlySuffocatingBlocks;
        this.resultProvider = resultProvider;
        // A null entity leaves the context null here; Minecraft uses the empty collision context.
        this.context = entity == null ? null : CollisionContext.m_82750_(entity);
        this.minX = Mth.m_14107_(box.f_82288_ - 1.0E-7) - 1;
        this.minY = Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1;
        this.minZ = Mth.m_14107_(box.f_82290_ - 1.0E-7) - 1;
        this.maxX = Mth.m_14107_(box.f_82291_ + 1.0E-7) + 1;
        this.maxY = Mth.m_14107_(box.f_82292_ + 1.0E-7) + 1;
        this.maxZ = Mth.m_14107_(box.f_82293_ + 1.0E-7) + 1;
        this.x = minX;
        this.y = minY;
        this.z = minZ;
    }

    private T computeNext() {
        while (x <= maxX) {
            int cx = x, cy = y, cz = z;
            if (++z > maxZ) {
                z = minZ;
                if (++y > maxY) {
                    y = minY;
                    x++;
                }
            }
            cursor.m_122178_(cx, cy, cz);
            // Every block in the range is read; Minecraft skips unloaded chunks and some edge and
            // corner blocks.
            BlockState state = level.m_8055_(cursor);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60742_(level, cursor, context);
            if (shape.m_83281_()) continue;
            // Here a block counts as suffocating when its collision shape is a full cube;
            // Minecraft asks the block state whether it suffocates.
            if (onlySuffocatingBlocks && !Block.m_49916_(shape)) continue;
            VoxelShape placed = shape.m_83216_(cx, cy, cz);
            for (AABB part : placed.m_83299_()) {
                if (part.m_82381_(box)) return resultProvider.apply(cursor, placed);
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next == null) next = computeNext();
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T result = next;
        next = null;
        return result;
    }
}
