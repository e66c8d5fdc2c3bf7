// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
