// Stand-in for net.minecraft.world.level.Explosion (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class Explosion {
    public static class BlockInteraction {
    }
}
