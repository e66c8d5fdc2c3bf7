// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** A client is to make its copy of an entity: its type, id, UUID, place, facing, motion and one int of extra data. */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z, float yRot,
                                         float xRot, float yHeadRot, Vec3 motion, int data)
        implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity, 0);
    }

    public ClientboundAddEntityPacket(Entity entity, int data) {
        this(entity.m_19879_(), entity.m_20148_(), entity.m_6095_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_146908_(), entity.m_146909_(), entity.m_6080_(), entity.m_20184_(), data);
    }

    public int m_131509_() {
        return data;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
