// Stand-in for net.minecraft.world.entity.Entity (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class Entity {
    public static class RemovalReason {
    }
}
