// Stand-in for net.minecraft.world.entity.EntityType (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder {
    }
}
