// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket (host type; all of a menu's slots and the carried stack, server to client).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's class, this stub has no buffer constructor or write method, so the items and
 * carried stack are never encoded.
 */
public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = items.stream().map(ItemStack::m_41777_).toList();
        this.carriedItem = carried.m_41777_();
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleContainerContent(this);
    }
}
