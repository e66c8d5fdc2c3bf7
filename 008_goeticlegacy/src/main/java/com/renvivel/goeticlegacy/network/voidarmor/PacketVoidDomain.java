/*
 * Server-to-client sync of one entity's domain state: dimension, id and UUID name the entity,
 * followed by age and the stopped flag. handle rejects other directions and passes the record to
 * ClientDistUtil.voidDomain on a client.
 */
package com.renvivel.goeticlegacy.network.voidarmor;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** 領域同步，age 只接受 0 到 80。 */
public record PacketVoidDomain(ResourceLocation dimension, int entityId, UUID entityUuid, int age, boolean stopped) {
    /**
     * The compact constructor also runs inside decode, so an out-of-range age read from the wire
     * throws while decoding: 80 passes, 81 or -1 is rejected.
     */
    public PacketVoidDomain {
        if (age < 0 || age > 80) {
            throw new IllegalArgumentException("Invalid domain age");
        }
    }

    public static void encode(PacketVoidDomain packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        // age sits right after the UUID and is read back with the same reader as entityId; encode
        // and decode must keep this order.
        buffer.m_130130_(packet.age);
        buffer.writeBoolean(packet.stopped);
    }

    public static PacketVoidDomain decode(FriendlyByteBuf buffer) {
        return new PacketVoidDomain(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(),
            buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(PacketVoidDomain packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Packets travelling to the server stop here without being marked handled.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) ClientDistUtil.voidDomain(packet);
        });
        context.setPacketHandled(true);
    }
}
