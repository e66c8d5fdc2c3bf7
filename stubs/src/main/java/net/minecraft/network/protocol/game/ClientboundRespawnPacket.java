// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRespawnPacket (host type; a respawned player, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The dimension the player's new server player is in, and his game mode. */
public record ClientboundRespawnPacket(ResourceKey<Level> dimension, DimensionType dimensionType, GameType playerGameType)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
