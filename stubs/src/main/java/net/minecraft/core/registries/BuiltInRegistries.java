// Stand-in for net.minecraft.core.registries.BuiltInRegistries (host/library type; only what the mod uses).
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
