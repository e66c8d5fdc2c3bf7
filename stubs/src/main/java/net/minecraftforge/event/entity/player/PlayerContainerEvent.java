// Stand-in for net.minecraftforge.event.entity.player.PlayerContainerEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
    public static class Close {
    }
    public static class Open {
    }
}
