// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerBlock extends BushBlock {
    public FlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
