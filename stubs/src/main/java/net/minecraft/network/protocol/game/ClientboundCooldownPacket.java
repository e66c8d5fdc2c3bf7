// Stand-in for net.minecraft.network.protocol.game.ClientboundCooldownPacket (host/library type; an item's cooldown sent to its player's client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.Item;

/** The item's cooldown started for the ticks, or (0 ticks) ended. */
public record ClientboundCooldownPacket(Item item, int duration) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleItemCooldown(this);
    }
}
