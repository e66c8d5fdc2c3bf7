/*
 * A rod-shaped block, built on EndRodBlock, that carries a NihilRodBlockEntity. It swaps three of
 * its inherited sounds for mod sounds and hands the placer's UUID to the block entity when placed.
 * It also wires that entity's serverTick as its ticker and now and then spawns a mod particle
 * along the rod's axis. The block creates the entity in m_142194_, and the placement callback and
 * the ticker later reach it again through the level or the ticker argument.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;
import com.renvivel.goeticlegacy.registries.ModParticles;
import com.renvivel.goeticlegacy.registries.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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

public final class NihilRodBlock extends EndRodBlock implements EntityBlock {
    /**
     * Built on the first getSoundType call and then reused. Being volatile, a finished instance is
     * seen by every thread. Two threads racing may each build one, and whichever is written last
     * is kept.
     */
    private volatile SoundType voidSoundType;

    public NihilRodBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50489_).m_60953_(state -> 0));
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        SoundType sound = voidSoundType;
        if (sound == null) {
            SoundType endRod = super.getSoundType(state, level, pos, entity);
            // The first, second, fourth and seventh slots keep the inherited values. The third,
            // fifth and sixth slots take the mod's break, place and hit sounds.
            sound = new SoundType(
                    endRod.m_56773_(),
                    endRod.m_56774_(),
                    ModSounds.NIHIL_ROD_BREAK.get(),
                    endRod.m_56776_(),
                    ModSounds.NIHIL_ROD_PLACE.get(),
                    ModSounds.NIHIL_ROD_HIT.get(),
                    endRod.m_56779_());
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
        return new NihilRodBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The owner is set only when level.f_46443_ is false and the block entity at pos really is
        // a NihilRodBlockEntity. A null placer still calls setOwner, with a null owner.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof NihilRodBlockEntity rod) {
            rod.setOwner(placer == null ? null : placer.m_20148_());
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the NIHIL_ROD type and only when level.f_46443_ is false;
        // otherwise the result is null and nothing ticks. The cast depends on that type check.
        return !level.f_46443_ && type == ModBlockEntities.NIHIL_ROD.get()
                ? (blockLevel, blockPos, blockState, blockEntity) -> ((NihilRodBlockEntity) blockEntity).serverTick()
                : null;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Returns early unless m_188503_(4) yields 0, which thins out the particles.
        if (random.m_188503_(4) != 0) {
            return;
        }
        Direction axis = state.m_61143_(f_52588_);
        // The offset along is scaled by each of the direction's three step components, so the
        // spawn point moves from the block centre only along the rod. For components (0, 1, 0) and
        // along 0.3, the point lands 0.3 above the centre.
        double along = random.m_188500_() - 0.5;
        // Each velocity component is the same kind of centred random value times 0.012. With the
        // random value in the same span as along, each component stays within ±0.006.
        level.m_7106_(
                ModParticles.NIHIL_DODGE_SQUARE.get(),
                pos.m_123341_() + 0.5 + axis.m_122429_() * along,
                pos.m_123342_() + 0.5 + axis.m_122430_() * along,
                pos.m_123343_() + 0.5 + axis.m_122431_() * along,
                (random.m_188500_() - 0.5) * 0.012,
                (random.m_188500_() - 0.5) * 0.012,
                (random.m_188500_() - 0.5) * 0.012);
    }
}
