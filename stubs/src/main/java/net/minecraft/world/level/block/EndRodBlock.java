// Stand-in for Minecraft's net.minecraft.world.level.block.EndRodBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike Minecraft's end rod, which faces the clicked face when placed, this stub defines no
 * placement rule.
 */
public class EndRodBlock extends Block {
    public static final DirectionProperty f_52588_ = BlockStateProperties.f_61372_;

    public EndRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52588_, Direction.UP));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52588_);
    }

    /** Client-side ambient particles; drawing does nothing in the stand-in. */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }
}
