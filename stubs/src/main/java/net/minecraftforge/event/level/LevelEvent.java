// Stand-in for net.minecraftforge.event.level.LevelEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
