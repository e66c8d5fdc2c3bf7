// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSystemChatPacket (host type; a system message to the player, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSystemChat(this);
    }
}
