// Stand-in for net.minecraft.core.NonNullList (host/library type; only what the mod uses).
package net.minecraft.core;

public class NonNullList<T> {
}
