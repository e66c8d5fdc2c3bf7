// Stand-in for net.minecraft.core.RegistryAccess (host/library type; only what the mod uses).
package net.minecraft.core;

public class RegistryAccess {
}
