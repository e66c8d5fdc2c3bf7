// Stand-in for net.minecraftforge.event.level.PistonEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.level;

public class PistonEvent {
    public static class Pre {
    }
}
