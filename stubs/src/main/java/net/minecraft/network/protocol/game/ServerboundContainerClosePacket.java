// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket (host type; the player closed its menu, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<ServerGamePacketListener> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
