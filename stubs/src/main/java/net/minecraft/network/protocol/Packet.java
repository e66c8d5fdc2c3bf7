// Stand-in for net.minecraft.network.protocol.Packet (host/library type; only what the mod uses).
package net.minecraft.network.protocol;

public class Packet<T> {
}
