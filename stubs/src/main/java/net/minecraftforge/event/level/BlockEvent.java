// Stand-in for net.minecraftforge.event.level.BlockEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityPlaceEvent {
    }
}
