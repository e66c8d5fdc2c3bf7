// Stand-in for net.minecraft.network.syncher.EntityDataAccessor (host/library type; only what the mod uses).
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
