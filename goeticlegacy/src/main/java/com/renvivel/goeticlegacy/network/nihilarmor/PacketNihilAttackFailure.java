/*
 * Sends a failed-attack notice for one entity, identified by dimension, entity id and UUID, to the
 * client. Fields are written and read in a fixed order. handle runs
 * ClientDistUtil.nihilAttackFailure on the main thread for client-bound packets.
 */
package com.renvivel.goeticlegacy.network.nihilarmor;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Client feedback for a failed Nihil attack on an entity. */
public record PacketNihilAttackFailure(ResourceLocation dimension, int entityId, UUID entityUuid) {
    public static void encode(PacketNihilAttackFailure packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
    }

    public static PacketNihilAttackFailure decode(FriendlyByteBuf buffer) {
        // The read order mirrors encode: dimension, entity id, entity UUID.
        return new PacketNihilAttackFailure(buffer.m_130281_(), buffer.m_130242_(),
                buffer.m_130259_());
    }

    public static void handle(PacketNihilAttackFailure packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Packets travelling in any direction other than to the client are dropped here, before
        // being marked handled.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        ctx.enqueueWork(() -> {
            // The dist check keeps the client-only call from running on a dedicated server.
            if (FMLEnvironment.dist.isClient())
                ClientDistUtil.nihilAttackFailure(packet);
        });
        ctx.setPacketHandled(true);
    }
}
