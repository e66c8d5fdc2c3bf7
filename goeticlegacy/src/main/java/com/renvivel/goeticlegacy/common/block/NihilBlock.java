/*
 * A block backed by a NihilBlockEntity and drawn as an animated entity model. Its sound set is the
 * inherited one with the break, place and hit sounds replaced by mod sounds, built on first
 * request and cached in a volatile field.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.NihilBlockEntity;
import com.renvivel.goeticlegacy.registries.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class NihilBlock extends BaseEntityBlock {
    /**
     * Filled on the first getSoundType call. Two threads racing may each build one, and either
     * result is kept.
     */
    private volatile SoundType voidSoundType;

    public NihilBlock() {
        // SoundType.f_56742_, set here, supplies the inherited values that getSoundType keeps in
        // its mixed set.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(3.0F, 1200.0F)
                .m_60918_(SoundType.f_56742_)
                .m_60955_());
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        SoundType sound = voidSoundType;
        if (sound == null) {
            SoundType stone = super.getSoundType(state, level, pos, entity);
            // Slots three, five and six take the mod's break, place and hit sounds, and the other
            // four keep the inherited values.
            sound = new SoundType(
                    stone.m_56773_(),
                    stone.m_56774_(),
                    ModSounds.NIHIL_BLOCK_BREAK.get(),
                    stone.m_56776_(),
                    ModSounds.NIHIL_BLOCK_PLACE.get(),
                    ModSounds.NIHIL_BLOCK_HIT.get(),
                    stone.m_56779_());
            voidSoundType = sound;
        }
        return sound;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NihilBlockEntity(pos, state);
    }
}
