// Stand-in for Minecraft's net.minecraft.world.level.block.StemBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends BushBlock {
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
