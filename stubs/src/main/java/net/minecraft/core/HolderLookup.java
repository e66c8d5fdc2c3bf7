// Stand-in for net.minecraft.core.HolderLookup (host/library type; only what the mod uses).
package net.minecraft.core;

public class HolderLookup<T> {
    public static class RegistryLookup<T> {
    }
}
