// Stand-in for net.minecraft.network.Connection (host/library type; only what the mod uses).
package net.minecraft.network;

public class Connection {
}
