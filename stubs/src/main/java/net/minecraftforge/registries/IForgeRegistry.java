// Stand-in for net.minecraftforge.registries.IForgeRegistry (host/library type; only what the mod uses).
package net.minecraftforge.registries;

public class IForgeRegistry<T> {
}
