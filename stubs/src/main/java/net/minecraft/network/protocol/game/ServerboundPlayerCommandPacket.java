// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket (host type; a change of the player's state, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final Action action;

    /** The command for the player (the server applies it to the connection's own player). */
    public ServerboundPlayerCommandPacket(Entity player, Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handlePlayerCommand(this);
    }

    /** The sneak key pressed or let go (the commands the stand-in's client sends). */
    public enum Action {
        PRESS_SHIFT_KEY,
        RELEASE_SHIFT_KEY
    }
}
