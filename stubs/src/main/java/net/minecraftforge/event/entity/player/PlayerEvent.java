// Stand-in for net.minecraftforge.event.entity.player.PlayerEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
    public static class BreakSpeed {
    }
    public static class Clone {
    }
    public static class ItemCraftedEvent {
    }
    public static class ItemPickupEvent {
    }
    public static class PlayerChangeGameModeEvent {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class StartTracking {
    }
    public static class StopTracking {
    }
}
