// Stand-in for net.minecraftforge.network.PacketDistributor (host/library type; only what the mod uses).
package net.minecraftforge.network;

public class PacketDistributor {
    public static class PacketTarget {
    }
    public static class TargetPoint {
    }
}
