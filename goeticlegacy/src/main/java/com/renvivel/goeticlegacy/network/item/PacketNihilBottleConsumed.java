/*
 * Signals to the client that a Nihil bottle was consumed, carrying the player, the dimension and a
 * receipt id. Encoding and decoding use a fixed three-field order, and handle forwards
 * client-bound packets to ClientDistUtil on the main thread.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client that a Nihil bottle was consumed, carrying the server receipt. */
public record PacketNihilBottleConsumed(UUID playerId, ResourceLocation dimension, UUID receiptId) {
    public static void encode(PacketNihilBottleConsumed packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.receiptId);
    }

    public static PacketNihilBottleConsumed decode(FriendlyByteBuf buffer) {
        // The read order mirrors encode: player id, dimension, receipt id. Swapping the two UUID
        // reads would silently exchange them.
        return new PacketNihilBottleConsumed(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130259_());
    }

    public static void handle(PacketNihilBottleConsumed packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // Runs on the main thread via enqueueWork, and only on the client dist, so the
            // client-side helper is not reached on a server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientDistUtil.nihilBottleConsumed(packet)));
        }
        context.setPacketHandled(true);
    }
}
