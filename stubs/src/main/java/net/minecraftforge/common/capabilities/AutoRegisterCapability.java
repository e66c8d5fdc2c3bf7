// Stand-in for net.minecraftforge.common.capabilities.AutoRegisterCapability (host/library type; only what the mod uses).
package net.minecraftforge.common.capabilities;

public @interface AutoRegisterCapability {
}
