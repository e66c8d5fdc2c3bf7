// Stand-in for net.minecraft.core.BlockPos (host/library type; only what the mod uses).
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
