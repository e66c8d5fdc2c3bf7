// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class LeftClickBlock {
    }
    public static class LeftClickEmpty {
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
