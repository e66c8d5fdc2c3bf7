// Stand-in for net.minecraft.network.protocol.game.ClientboundRotateHeadPacket (host type; an entity's head turn sent to a client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** The head yaw of the entity with the id. */
public record ClientboundRotateHeadPacket(int id, float yHeadRot) implements Packet<ClientGamePacketListener> {
    public ClientboundRotateHeadPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_6080_());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleRotateMob(this);
    }
}
