package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the Nihil Bottle; it holds no data of its own. */
public final class NihilBottleBlockEntity extends BlockEntity {
    /**
     * The block entity type is read from the registry object, so registration must be complete
     * before any instance of this is created.
     */
    public NihilBottleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NIHIL_BOTTLE.get(), pos, state);
    }
}
