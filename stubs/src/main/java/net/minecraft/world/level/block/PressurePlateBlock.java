// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * Stores both fields without reading them; Minecraft's plate uses them to detect entities.
 */
public class PressurePlateBlock extends Block {
    private final Sensitivity sensitivity;
    private final BlockSetType type;

    public PressurePlateBlock(Sensitivity sensitivity, BlockBehaviour.Properties properties, BlockSetType type) {
        super(properties);
        this.sensitivity = sensitivity;
        this.type = type;
    }

    public enum Sensitivity {
        EVERYTHING,
        MOBS
    }
}
