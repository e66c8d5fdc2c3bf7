// Stand-in for net.minecraft.world.level.block.PressurePlateBlock (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class PressurePlateBlock {
    public static class Sensitivity {
    }
}
