// Stand-in for net.minecraft.core.HolderSet (host/library type; only what the mod uses).
package net.minecraft.core;

public class HolderSet<T> {
}
