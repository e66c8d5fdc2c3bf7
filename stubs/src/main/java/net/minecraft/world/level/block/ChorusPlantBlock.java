// Stand-in for Minecraft's net.minecraft.world.level.block.ChorusPlantBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ChorusPlantBlock extends Block {
    public static final Map<Direction, BooleanProperty> f_55154_ = byDirection();

    public ChorusPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = f_49792_.m_61090_();
        for (BooleanProperty property : f_55154_.values()) state = state.m_61124_(property, false);
        m_49959_(state);
    }

    private static Map<Direction, BooleanProperty> byDirection() {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values())
            map.put(direction, BooleanProperty.m_61465_(direction.name().toLowerCase(java.util.Locale.ROOT)));
        return Collections.unmodifiableMap(map);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55154_.values().toArray(new BooleanProperty[0]));
    }

    public BlockState m_51710_(BlockGetter level, BlockPos pos) {
        BlockState state = m_49966_();
        for (Direction direction : Direction.values()) {
            BlockState neighbour = level.m_8055_(pos.m_121945_(direction));
            // Only another block of this kind connects here; the game's plant also links to chorus
            // flowers, and downward to end stone.
            state = state.m_61124_(f_55154_.get(direction), neighbour.m_60713_(this));
        }
        return state;
    }
}
