// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket (host type; an entity's synced attributes sent to a client).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Each attribute's base value and modifiers, of the entity with the id. */
public record ClientboundUpdateAttributesPacket(int entity, List<AttributeSnapshot> values)
        implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAttributesPacket(int entity, Collection<AttributeInstance> instances) {
        this(entity, instances.stream()
                .map(instance -> new AttributeSnapshot(instance.m_22099_(), instance.m_22115_(), instance.m_22122_())).toList());
    }

    public record AttributeSnapshot(Attribute attribute, double base, Collection<AttributeModifier> modifiers) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateAttributes(this);
    }
}
