// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandPacket (host type; a command the player sent from the chat, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleChatCommand(this);
    }
}
