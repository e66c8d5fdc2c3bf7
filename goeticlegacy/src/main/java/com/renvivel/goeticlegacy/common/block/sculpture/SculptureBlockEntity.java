/*
 * Block entity created by SculptureBlock that widens the render bounds to the sculpture's
 * footprint and model height. On x and z the box runs from pos-2 to pos+3, which covers cell
 * offsets -2 to 2. On y it runs from pos up to pos plus SculptureGeometry.height(kind), or 16 when
 * the state is not a SculptureBlock.
 */
package com.renvivel.goeticlegacy.common.block.sculpture;

import com.renvivel.goeticlegacy.registries.SculptureBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SculptureBlockEntity extends BlockEntity {
    public SculptureBlockEntity(BlockPos position, BlockState state) {
        super(SculptureBlocks.ENTITY.get(), position, state);
    }

    public AABB getRenderBoundingBox() {
        final double height =
            m_58900_().m_60734_() instanceof SculptureBlock block
                ? SculptureGeometry.height(block.kind()) : 16;

        return new AABB(
            f_58858_.m_123341_() - 2,
            f_58858_.m_123342_(),
            f_58858_.m_123343_() - 2,
            f_58858_.m_123341_() + 3,
            f_58858_.m_123342_() + height,
            f_58858_.m_123343_() + 3
        );
    }
}
