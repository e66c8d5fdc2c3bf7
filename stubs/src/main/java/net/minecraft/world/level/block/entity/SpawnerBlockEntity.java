// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity (host type; only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A mob spawner and the kind of entity it spawns; the stand-in host does not run spawners. */
public class SpawnerBlockEntity extends BlockEntity {
    private EntityType<?> entityType;

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void m_252803_(EntityType<?> type, RandomSource random) {
        this.entityType = type;
        m_6596_();
    }

    @Override
    public boolean m_6326_() {
        return true;
    }
}
