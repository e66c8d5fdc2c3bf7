// Stand-in for net.minecraftforge.network.NetworkHooks (host/library type; only what the mod uses).
package net.minecraftforge.network;

public class NetworkHooks {
}
