// Stand-in for net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket (host type; a player's own place sent to its client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Where the server puts the client's own player and which way it faces (a teleport, or a join). */
public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
