// Stand-in for Minecraft's net.minecraft.world.level.block.TallGrassBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallGrassBlock extends BushBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
