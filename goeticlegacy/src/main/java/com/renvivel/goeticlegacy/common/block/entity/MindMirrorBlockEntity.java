/*
 * Minimal block entity: each instance is bound to the MIND_MIRROR type from ModBlockEntities and
 * adds no fields or behaviour.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MindMirrorBlockEntity extends BlockEntity {
    public MindMirrorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MIND_MIRROR.get(), pos, state);
    }
}
