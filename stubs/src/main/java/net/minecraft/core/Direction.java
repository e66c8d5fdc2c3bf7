// Stand-in for net.minecraft.core.Direction (host/library type; only what the mod uses).
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
    public static class Plane {
    }
}
