// Stand-in for net.minecraftforge.event.TickEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class LevelTickEvent {
    }
    public static class Phase {
    }
    public static class PlayerTickEvent {
    }
    public static class RenderTickEvent {
    }
    public static class ServerTickEvent {
    }
}
