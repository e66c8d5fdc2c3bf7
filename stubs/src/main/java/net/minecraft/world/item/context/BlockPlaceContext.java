// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (host/library type; only what the mod uses).
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
