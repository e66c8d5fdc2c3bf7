/*
 * Builds a multi-block sculpture. The anchor block holds the facing and a SculptureBlockEntity,
 * and every other cell from SculptureGeometry.cells(kind, facing) is filled with a
 * SculpturePartBlock state. m_5573_ checks every cell before placement, m_6402_ fills the parts,
 * and m_6810_ removes the parts that still point back at this anchor. m_213897_ breaks the anchor
 * when a loaded part is missing or points elsewhere. The f_121853_ offset is the anchor's own
 * cell, so each loop that places or checks parts skips it.
 */
package com.renvivel.goeticlegacy.common.block.sculpture;

import com.renvivel.goeticlegacy.registries.SculptureBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class SculptureBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Must be one of the kinds SculptureGeometry loads, otherwise cells and height hit a null
     * model and throw.
     */
    private final String kind;
    /**
     * Only stored here and returned by texture().
     */
    private final String texture;

    public SculptureBlock(String kind, String texture) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_).m_60913_(3.5F, 9.0F).m_60955_());
        this.kind = kind;
        this.texture = texture;
        // The default facing is NORTH. m_5573_ replaces it with a facing derived from the
        // placement context.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    public String kind() {
        return kind;
    }

    public String texture() {
        return texture;
    }

    public Map<BlockPos, VoxelShape> cells(BlockState state) {
        return SculptureGeometry.cells(kind, state.m_61143_(f_54117_));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new SculptureBlockEntity(position, state);
    }

    @Override
    public VoxelShape m_5940_(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        CollisionContext context
    ) {
        // Uses the shape stored for the anchor's own offset. SculptureGeometry always puts one
        // there, so this is non-null for any loaded kind.
        return cells(state).get(BlockPos.f_121853_);
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos position) {
        return Shapes.m_83040_();
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring converts the mirror into a rotation of the current facing and reuses m_6843_.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    // Placement needs every cell of the sculpture to be inside the world and replaceable.
    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        final BlockState state = m_49966_()
            .m_61124_(f_54117_, context.m_8125_().m_122424_());
        final Level level = context.m_43725_();
        final BlockPos anchor = context.m_8083_();

        // Example: because cells can reach offsets -2 to 2 sideways, a position next to a blocking
        // block or at the world edge fails if any single cell fails a check. Returning null then
        // cancels the placement.
        return cells(state).keySet().stream()
            .map(anchor::m_121955_)
            .allMatch(pos -> !level.m_151570_(pos)
                && level.m_6857_().m_61937_(pos)
                && level.m_46805_(pos)
                && level.m_8055_(pos).m_247087_())
            ? state
            : null;
    }

    @Override
    public void m_6402_(
        Level level,
        BlockPos anchor,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        // Nothing is placed when f_46443_ is set. Otherwise each non-anchor offset gets
        // SculpturePartBlock.at(offset). anchor() must later recover this anchor from that cell
        // and state, or m_213897_ breaks the sculpture.
        if (level.f_46443_) return;

        cells(state).keySet().stream()
            .filter(offset -> !offset.equals(BlockPos.f_121853_))
            .forEach(offset -> level.m_7731_(
                anchor.m_121955_(offset),
                SculpturePartBlock.at(offset),
                3
            ));
    }

    @Override
    public void m_6810_(
        BlockState state,
        Level level,
        BlockPos anchor,
        BlockState replacement,
        boolean moving
    ) {
        // Runs only when the block becomes a different block and f_46443_ is unset. A change to
        // another state of this same block, such as a new facing, keeps the parts.
        if (!state.m_60713_(replacement.m_60734_()) && !level.f_46443_) {
            cells(state).keySet().stream()
                .filter(offset -> !offset.equals(BlockPos.f_121853_))
                .forEach(offset -> {
                    final BlockPos cell = anchor.m_121955_(offset);
                    final BlockState blockState = level.m_8055_(cell);

                    // Parts whose anchor() resolves to a different anchor are left in place.
                    if (blockState.m_60713_(SculptureBlocks.PART.get())
                        && SculpturePartBlock.anchor(cell, blockState).equals(anchor)) {
                        level.m_7471_(cell, false);
                    }
                });
        }

        // The superclass removal runs after the part cleanup.
        super.m_6810_(state, level, anchor, replacement, moving);
    }

    // Breaks the sculpture when one of its parts is missing; waits while a part is unloaded.
    @Override
    public void m_213897_(
        BlockState state,
        ServerLevel level,
        BlockPos anchor,
        RandomSource random
    ) {
        for (final BlockPos offset: cells(state).keySet()) {
            if (offset.equals(BlockPos.f_121853_)) continue;

            final BlockPos cell = anchor.m_121955_(offset);
            // An unloaded cell cannot be checked, so the tick is rescheduled with a delay of 20
            // instead of breaking the sculpture.
            if (!level.m_46805_(cell)) {
                level.m_186460_(anchor, this, 20);
                return;
            }

            final BlockState blockState = level.m_8055_(cell);
            // Example: a cell now holding another block, or a part whose anchor() resolves
            // elsewhere, makes m_46961_ remove the anchor, and the loop stops at that first
            // failure.
            if (!blockState.m_60713_(SculptureBlocks.PART.get())
                || !SculpturePartBlock.anchor(cell, blockState).equals(anchor)) {
                level.m_46961_(anchor, true);
                return;
            }
        }
    }
}
