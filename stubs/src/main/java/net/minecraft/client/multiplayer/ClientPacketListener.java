// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
