// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * A half block: placed in the lower half, or the upper one when the player clicks a block's underside or the upper
 * half of its side; a second slab of the same kind placed into it makes it a double slab.
 */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = EnumProperty.m_61587_("type", SlabType.class);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(TYPE, SlabType.BOTTOM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        BlockState there = context.m_43725_().m_8055_(pos);
        if (there.m_60713_(this)) return there.m_61124_(TYPE, SlabType.DOUBLE);
        Direction face = context.m_43719_();
        boolean top = face == Direction.DOWN || face != Direction.UP && context.m_43720_().f_82480_ - pos.m_123342_() > 0.5D;
        return m_49966_().m_61124_(TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    /** A single slab takes a second one of its kind: on its open face (or the matching half of a side) when clicked, else always. */
    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        SlabType type = state.m_61143_(TYPE);
        if (type == SlabType.DOUBLE || !context.m_43722_().m_150930_(m_5456_())) return false;
        if (!context.m_7058_()) return true;
        boolean upper = context.m_43720_().f_82480_ - context.m_8083_().m_123342_() > 0.5D;
        Direction face = context.m_43719_();
        return type == SlabType.BOTTOM
                ? face == Direction.UP || upper && face.m_122434_().m_122479_()
                : face == Direction.DOWN || !upper && face.m_122434_().m_122479_();
    }
}
