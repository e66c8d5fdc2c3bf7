/*
 * Syncs a Nihil domain's state for one entity to the client: its age, a stopped flag and the
 * domain's duration, radius and half height. The explicit canonical constructor validates shape
 * parameters through NihilDomainRules and bounds age by duration. A shorter constructor fills in
 * default dimensions. Decoding reuses that constructor, so received values are checked the same
 * way before handle passes them to ClientDistUtil.
 */
package com.renvivel.goeticlegacy.network.nihilarmor;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainRules;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketNihilDomain(ResourceLocation dimension, int entityId, UUID entityUuid, int age,
        boolean stopped, int duration, double radius, double halfHeight) {
    /**
     * Because decode calls this constructor, a packet with invalid shape values or age fails while
     * being decoded.
     */
    public PacketNihilDomain(ResourceLocation dimension, int entityId, UUID entityUuid, int age,
            boolean stopped, int duration, double radius, double halfHeight) {
        // Constructing the parameters validates duration, radius and half height
        new NihilDomainRules.Parameters(duration, radius, halfHeight, 1.0);
        // Age must lie in 0..duration. Example: with the default duration of 80, age 80 passes and
        // age 90 throws.
        if (age < 0 || age > duration) throw new IllegalArgumentException("Invalid domain age");
        this.dimension = dimension;
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.age = age;
        this.stopped = stopped;
        this.duration = duration;
        this.radius = radius;
        this.halfHeight = halfHeight;
    }

    /**
     * Defaults to duration 80, radius 10.0 and half height 3.0, then validates them through the
     * full constructor.
     */
    public PacketNihilDomain(ResourceLocation dimension, int entityId, UUID entityUuid, int age, boolean stopped) {
        this(dimension, entityId, entityUuid, age, stopped,
                80, 10.0,
                3.0);
    }

    public static void encode(PacketNihilDomain packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.m_130130_(packet.age);
        buffer.writeBoolean(packet.stopped);
        // Duration is written after the stopped flag, and decode reads the fields in this exact
        // order.
        buffer.m_130130_(packet.duration);
        buffer.writeDouble(packet.radius);
        buffer.writeDouble(packet.halfHeight);
    }

    public static PacketNihilDomain decode(FriendlyByteBuf buffer) {
        return new PacketNihilDomain(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(),
                buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_(), buffer.readDouble(),
                buffer.readDouble());
    }

    public static void handle(PacketNihilDomain packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Only client-bound packets are queued. Others return before being marked handled.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        ctx.enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient())
                ClientDistUtil.nihilDomain(packet);
        });
        ctx.setPacketHandled(true);
    }
}
