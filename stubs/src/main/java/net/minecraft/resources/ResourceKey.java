// Stand-in for net.minecraft.resources.ResourceKey (host/library type; only what the mod uses).
package net.minecraft.resources;

public class ResourceKey<T> {
}
