// Stand-in for net.minecraft.network.protocol.game.ClientboundEntityEventPacket (host type; an entity's event sent to a client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The event (a byte the entity's handleEntityEvent knows) of the entity with the id. */
public record ClientboundEntityEventPacket(int entityId, byte eventId) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleEntityEvent(this);
    }
}
