// Stand-in for net.minecraft.network.FriendlyByteBuf (host/library type; only what the mod uses).
package net.minecraft.network;

public class FriendlyByteBuf {
}
