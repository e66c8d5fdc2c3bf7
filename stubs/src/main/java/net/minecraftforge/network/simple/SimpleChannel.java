// Stand-in for net.minecraftforge.network.simple.SimpleChannel (host/library type; only what the mod uses).
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
