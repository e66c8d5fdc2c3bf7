// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket (host type; a button of the open menu's screen clicked, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerButtonClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int buttonId;

    public ServerboundContainerButtonClickPacket(int containerId, int buttonId) {
        this.containerId = containerId;
        this.buttonId = buttonId;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getButtonId() {
        return buttonId;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleContainerButtonClick(this);
    }
}
