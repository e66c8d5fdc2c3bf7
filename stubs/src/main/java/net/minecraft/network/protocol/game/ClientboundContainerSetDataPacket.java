// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket (host type; one data value of a menu, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Unlike Minecraft's class, this stub has no buffer constructor or write method, so the three ints
 * are never encoded.
 */
public class ClientboundContainerSetDataPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int id;
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleContainerSetData(this);
    }
}
