// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket (host type; the server closed the player's menu, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
