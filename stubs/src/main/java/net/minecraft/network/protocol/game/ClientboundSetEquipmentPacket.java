// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket (host type; an entity's held items and armour sent to a client).
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** The stacks now in the given slots of the entity with the id (copies, as the client decodes them). */
public record ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots)
        implements Packet<ClientGamePacketListener> {
    public ClientboundSetEquipmentPacket {
        slots = slots.stream().map(slot -> Pair.of(slot.getFirst(), slot.getSecond().m_41777_())).toList();
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetEquipment(this);
    }
}
