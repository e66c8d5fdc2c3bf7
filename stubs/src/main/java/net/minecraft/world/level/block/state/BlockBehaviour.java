// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
