// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock (host type; what standing in fire does).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Fire: an entity in it is set burning for 8 seconds (unless it is fire-immune) and hurt by in_fire. */
public class FireBlock extends Block {
    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!entity.m_5825_()) {
            entity.m_20254_(8);
        }
        entity.m_6469_(level.m_269111_().inFire(), 1.0F);
    }
}
