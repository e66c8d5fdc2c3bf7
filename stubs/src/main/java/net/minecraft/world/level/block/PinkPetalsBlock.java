// Stand-in for Minecraft's net.minecraft.world.level.block.PinkPetalsBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class PinkPetalsBlock extends BushBlock {
    public PinkPetalsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
