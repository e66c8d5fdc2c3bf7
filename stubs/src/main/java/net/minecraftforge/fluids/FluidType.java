// Stand-in for net.minecraftforge.fluids.FluidType (host/library type; only what the mod uses).
package net.minecraftforge.fluids;

public class FluidType {
    public static class Properties {
    }
}
