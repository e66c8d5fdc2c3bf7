/*
 * A ChorusPlantBlock whose connections and support come from this block, FLOWERS-tagged blocks and
 * ground (Blocks.f_50259_ or the GROUND tag) instead of the superclass rules. m_51710_ builds all
 * six connection properties from the neighbours at once. m_7417_ refreshes only the side that
 * changed and schedules a tick when m_60710_ fails. m_7898_ decides support. Ground counts only on
 * the DOWN side, so ground beside or above the plant never sets a connection.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RuinChorusPlantBlock extends ChorusPlantBlock {
    /**
     * Blocks in this tag support the plant from below alongside Blocks.f_50259_.
     * RuinChorusFlowerBlock accepts them under a flower as well.
     */
    public static final TagKey<Block> GROUND = TagKey.m_203882_(
        Registries.f_256747_,
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "ruin_chorus_ground")
    );

    public static final TagKey<Block> FLOWERS = TagKey.m_203882_(
        Registries.f_256747_,
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "ruin_chorus_flowers")
    );

    public RuinChorusPlantBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50490_));
    }

    private boolean ground(BlockState state) {
        return state.m_60713_(Blocks.f_50259_) || state.m_204336_(GROUND);
    }

    private boolean joins(BlockState state) {
        return state.m_60713_(this) || state.m_204336_(FLOWERS);
    }

    @Override
    public BlockState m_51710_(BlockGetter level, BlockPos pos) {
        BlockState state = m_49966_();
        for (Direction dir: Direction.values()) {
            final BlockState neighbour = level.m_8055_(pos.m_121945_(dir));

            // Example: a FLOWERS block above sets the UP property, while a GROUND block to the
            // north leaves NORTH false because only DOWN checks ground.
            state = state.m_61124_(f_55154_.get(dir),
                joins(neighbour) || dir == Direction.DOWN && ground(neighbour));
        }

        return state;
    }

    @Override
    public BlockState m_7417_(
        BlockState state,
        Direction from,
        BlockState to,
        LevelAccessor level,
        BlockPos position,
        BlockPos position2
    ) {
        if (!state.m_60710_(level, position)) {
            level.m_186460_(position, this, 1);
        }

        return state.m_61124_(f_55154_.get(from),
            joins(to) || from == Direction.DOWN && ground(to));
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos position) {
        final BlockState below = level.m_8055_(position.m_7495_());
        // closedSky is true only when the positions above and below both fail m_60795_. In that
        // case, the first horizontal neighbour that is this block makes the position unsupported
        // at once, even with ground below.
        final boolean closedSky = !level.m_8055_(position.m_7494_()).m_60795_() && !below.m_60795_();

        for (Direction dir: Direction.Plane.HORIZONTAL) {
            final BlockPos relative = position.m_121945_(dir);
            final BlockState neighbour = level.m_8055_(relative);

            if (neighbour.m_60713_(this)) {
                if (closedSky) return false;

                final BlockState neighbourBelow = level.m_8055_(relative.m_7495_());
                // Example: a northern neighbour that is this block, standing on this block or on
                // ground, supports the position even when below is empty, provided closedSky is
                // false.
                if (neighbourBelow.m_60713_(this) || ground(neighbourBelow)) return true;
            }
        }

        // Reached when no horizontal neighbour gave support, so the answer falls back to the block
        // directly below.
        return below.m_60713_(this) || ground(below);
    }
}
