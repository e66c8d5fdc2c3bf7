// Stand-in for net.minecraftforge.network.NetworkRegistry (host/library type; only what the mod uses).
package net.minecraftforge.network;

public class NetworkRegistry {
}
