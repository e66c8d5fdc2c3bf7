/*
 * A VineBlock with the properties of Blocks.f_50191_ whose m_6724_ override returns false for
 * every state, replacing the answer the vine superclass would give.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RuinAttachedVineBlock extends VineBlock {
    public RuinAttachedVineBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50191_));
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }
}
