// Stand-in for net.minecraft.world.level.ClipContext (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
