// Stand-in for net.minecraftforge.network.NetworkEvent (host/library type; only what the mod uses).
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
