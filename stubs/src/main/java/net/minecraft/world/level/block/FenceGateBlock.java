// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    private final WoodType type;

    public FenceGateBlock(BlockBehaviour.Properties properties, WoodType type) {
        super(properties);
        this.type = type;
    }
}
