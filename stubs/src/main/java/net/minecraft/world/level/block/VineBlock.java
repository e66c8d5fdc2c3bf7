// Stand-in for Minecraft's net.minecraft.world.level.block.VineBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class VineBlock extends Block {
    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
