// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket (host type; a menu the server opened for the player, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * Unlike Minecraft's class, this stub has no buffer constructor or write method, so the id, type
 * and title are never encoded.
 */
public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }

    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
