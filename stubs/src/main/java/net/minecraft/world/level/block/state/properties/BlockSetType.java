// Stand-in for net.minecraft.world.level.block.state.properties.BlockSetType (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
}
