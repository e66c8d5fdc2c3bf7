// Stand-in for net.minecraftforge.registries.RegistryObject (host/library type; only what the mod uses).
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
