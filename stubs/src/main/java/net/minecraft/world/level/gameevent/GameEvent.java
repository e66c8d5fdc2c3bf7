// Stand-in for net.minecraft.world.level.gameevent.GameEvent (host/library type; only what the mod uses).
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static class Context {
    }
}
