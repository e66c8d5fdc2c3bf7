// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket {
}
