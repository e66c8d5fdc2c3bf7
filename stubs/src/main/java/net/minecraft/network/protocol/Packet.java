// Stand-in for net.minecraft.network.protocol.Packet (host/library type; only what the mod uses).
// A message for a listener of type T; the stand-in packets only carry their values.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
