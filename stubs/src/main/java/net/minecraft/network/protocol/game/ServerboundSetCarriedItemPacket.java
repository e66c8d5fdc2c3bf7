// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket (host type; the player's selected hotbar slot, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleSetCarriedItem(this);
    }
}
