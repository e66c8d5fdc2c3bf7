// Stand-in for net.minecraft.world.phys.HitResult (host/library type; only what the mod uses).
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
