// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket (host type; entities a client is to drop).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;

/** The ids of the entities a client no longer sees. */
public record ClientboundRemoveEntitiesPacket(List<Integer> entityIds) implements Packet<ClientGamePacketListener> {
    public ClientboundRemoveEntitiesPacket(int... ids) {
        this(java.util.Arrays.stream(ids).boxed().toList());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleRemoveEntities(this);
    }
}
