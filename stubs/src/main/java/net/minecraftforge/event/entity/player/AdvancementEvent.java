// Stand-in for net.minecraftforge.event.entity.player.AdvancementEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.player;

public class AdvancementEvent {
    public static class AdvancementEarnEvent {
    }
}
