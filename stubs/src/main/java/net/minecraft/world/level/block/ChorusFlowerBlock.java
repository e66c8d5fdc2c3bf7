// Stand-in for Minecraft's net.minecraft.world.level.block.ChorusFlowerBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's flower, this one never grows; age is only a stored property.
 */
public class ChorusFlowerBlock extends Block {
    public static final IntegerProperty f_51647_ = IntegerProperty.m_61631_("age", 0, 5);
    private final ChorusPlantBlock plant;

    public ChorusFlowerBlock(ChorusPlantBlock plant, BlockBehaviour.Properties properties) {
        super(properties);
        this.plant = plant;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_51647_);
    }
}
