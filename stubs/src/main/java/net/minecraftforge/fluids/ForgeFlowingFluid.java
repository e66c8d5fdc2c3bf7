// Stand-in for net.minecraftforge.fluids.ForgeFlowingFluid (host/library type; only what the mod uses).
package net.minecraftforge.fluids;

public class ForgeFlowingFluid {
    public static class Flowing {
    }
    public static class Properties {
    }
    public static class Source {
    }
}
