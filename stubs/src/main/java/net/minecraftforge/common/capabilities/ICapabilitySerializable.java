// Stand-in for net.minecraftforge.common.capabilities.ICapabilitySerializable (host/library type; only what the mod uses).
package net.minecraftforge.common.capabilities;

public interface ICapabilitySerializable<T> {
}
