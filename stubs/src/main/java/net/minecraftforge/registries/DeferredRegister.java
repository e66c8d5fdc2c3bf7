// Stand-in for net.minecraftforge.registries.DeferredRegister (host/library type; only what the mod uses).
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
