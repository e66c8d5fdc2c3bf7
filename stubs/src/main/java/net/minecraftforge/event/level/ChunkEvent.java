// Stand-in for net.minecraftforge.event.level.ChunkEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
