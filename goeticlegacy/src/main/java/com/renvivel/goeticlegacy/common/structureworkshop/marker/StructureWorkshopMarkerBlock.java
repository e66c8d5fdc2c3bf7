/*
 * A block that copies properties from a vanilla block and creates a
 * StructureWorkshopMarkerBlockEntity, which holds the marker data.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.marker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureWorkshopMarkerBlock extends BaseEntityBlock {

    public StructureWorkshopMarkerBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50677_).m_60955_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StructureWorkshopMarkerBlockEntity(pos, state);
    }

    /**
     * BaseEntityBlock defaults to an invisible render shape, so MODEL is returned to draw the
     * block's model.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
}
