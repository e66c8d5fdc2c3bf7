// Stand-in for net.minecraftforge.event.entity.EntityTeleportEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity;

public class EntityTeleportEvent {
    public static class EnderEntity {
    }
}
