// Stand-in for net.minecraftforge.common.capabilities.ICapabilityProvider (host/library type; only what the mod uses).
package net.minecraftforge.common.capabilities;

public interface ICapabilityProvider {
}
