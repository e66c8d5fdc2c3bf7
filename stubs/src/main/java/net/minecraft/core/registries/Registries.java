// Stand-in for net.minecraft.core.registries.Registries (host/library type; only what the mod uses).
package net.minecraft.core.registries;

public class Registries {
}
