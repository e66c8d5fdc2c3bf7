/*
 * Block entity for the void bottle block; it stores no data of its own and only binds itself to
 * the VOID_BOTTLE registered type.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class VoidBottleBlockEntity extends BlockEntity {
    public VoidBottleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VOID_BOTTLE.get(), pos, state);
    }
}
