// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

public class ClientboundLevelParticlesPacket {
}
