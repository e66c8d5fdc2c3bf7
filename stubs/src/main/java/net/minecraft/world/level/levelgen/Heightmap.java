// Stand-in for net.minecraft.world.level.levelgen.Heightmap (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
