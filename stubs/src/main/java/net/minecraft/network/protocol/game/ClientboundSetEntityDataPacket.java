// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket (host type; synced entity values sent to a client).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/** The synced values of the entity with the id. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetEntityData(this);
    }
}
