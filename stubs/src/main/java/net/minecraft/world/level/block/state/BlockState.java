// Stand-in for net.minecraft.world.level.block.state.BlockState (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state;

public class BlockState {
}
