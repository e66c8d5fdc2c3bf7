// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundGameEventPacket (host type; a game event, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A game event of the player's, with its number (CHANGE_GAME_MODE: the new game mode's). */
public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type CHANGE_GAME_MODE = new Type(3);

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleGameEvent(this);
    }

    public record Type(int id) {
    }
}
