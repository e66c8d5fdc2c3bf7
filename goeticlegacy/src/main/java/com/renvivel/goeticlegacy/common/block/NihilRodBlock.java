/*
 * An end-rod-shaped block built from copied vanilla properties, with its light level forced to 0.
 * It swaps in Nihil break, place and hit sounds. Placement stores the placer's UUID as owner in a
 * NihilRodBlockEntity. On the server, ticks go to that entity and neighbour changes go to
 * NihilRodFields. On the client, it only emits ambient particles.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodFields;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;
import com.renvivel.goeticlegacy.registries.ModParticles;
import com.renvivel.goeticlegacy.registries.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/// End Rod with Nihil's sounds, particles, placement-owner capture, and no light.
public final class NihilRodBlock extends EndRodBlock implements EntityBlock {
    /**
     * Lazily built once and then reused for every state and position. Volatile makes the write
     * visible across threads. Two concurrent first calls may each build one, and the last write
     * wins.
     */
    private volatile SoundType voidSoundType;

    public NihilRodBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50489_)
                .m_60953_(state -> 0));
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        SoundType cached = voidSoundType;
        if (cached == null) {
            SoundType base = super.getSoundType(state, level, pos, entity);
            // Keeps the base volume, pitch, step and fall sounds, in constructor order, and
            // replaces only the break, place and hit sounds.
            cached = new SoundType(
                    base.m_56773_(),
                    base.m_56774_(),
                    ModSounds.NIHIL_ROD_BREAK.get(),
                    base.m_56776_(),
                    ModSounds.NIHIL_ROD_PLACE.get(),
                    ModSounds.NIHIL_ROD_HIT.get(),
                    base.m_56779_()
            );
            voidSoundType = cached;
        }
        return cached;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // This render shape keeps the block out of the baked chunk model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NihilRodBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the server records the owner. A null placer clears it. setOwner itself handles
        // client sync and NihilRodFields notification.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof NihilRodBlockEntity rod) {
            rod.setOwner(placer == null ? null : placer.m_20148_());
        }
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.m_6861_(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Whether a rod is active depends on the block behind it, so server-side neighbour changes
        // must refresh the field state.
        if (level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof NihilRodBlockEntity rod) {
            NihilRodFields.onRodStateChanged(serverLevel, rod);
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Client levels and other block entity types get no ticker. Because the type matches, the
        // cast to NihilRodBlockEntity holds.
        return !level.f_46443_ && type == ModBlockEntities.NIHIL_ROD.get()
                ? (worldLevel, pos, blockState, rod) -> ((NihilRodBlockEntity) rod).serverTick()
                : null;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only about one call in four spawns a particle.
        if (random.m_188503_(4) != 0) {
            return;
        }
        Direction direction = state.m_61143_(f_52588_);
        // The offset lies in [-0.5, 0.5) and is applied only along the facing axis. For a rod
        // facing up, an offset of 0.3 places the particle at the block's x/z centre and y + 0.8.
        // Each velocity component stays within ±0.006.
        double offset = random.m_188500_() - 0.5;
        level.m_7106_(ModParticles.NIHIL_DODGE_SQUARE.get(),
                pos.m_123341_() + 0.5 + direction.m_122429_() * offset,
                pos.m_123342_() + 0.5 + direction.m_122430_() * offset,
                pos.m_123343_() + 0.5 + direction.m_122431_() * offset,
                (random.m_188500_() - 0.5) * 0.012,
                (random.m_188500_() - 0.5) * 0.012,
                (random.m_188500_() - 0.5) * 0.012);
    }
}
