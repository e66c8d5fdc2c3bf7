// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLoginPacket (host type; the server's login of a player, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The player's entity id on the server, his game mode and the dimension he is in. */
public record ClientboundLoginPacket(int playerId, GameType gameType, ResourceKey<Level> dimension, DimensionType dimensionType)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
