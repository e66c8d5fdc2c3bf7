// Stand-in for net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (host type; an entity's place and facing sent to a client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Where the entity with the id is, which way it faces and whether it stands on the ground. */
public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot, boolean onGround)
        implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(),
                entity.m_146909_(), entity.m_20096_());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleTeleportEntity(this);
    }
}
