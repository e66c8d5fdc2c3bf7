// Stand-in for net.minecraft.core.Registry (host/library type; only what the mod uses).
package net.minecraft.core;

public class Registry<T> {
}
