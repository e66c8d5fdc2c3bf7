// Stand-in for net.minecraftforge.network.NetworkDirection (host/library type; only what the mod uses).
package net.minecraftforge.network;

public class NetworkDirection {
}
