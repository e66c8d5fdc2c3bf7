// Stand-in for net.minecraft.core.HolderGetter (host/library type; only what the mod uses).
package net.minecraft.core;

public class HolderGetter<T> {
}
