/*
 * Carries a player UUID, a dimension id and a receipt UUID to clients, where a client helper
 * receives it on the main thread. The two receipt-style UUIDs share one read call, so decode
 * relies on Java's left-to-right argument evaluation to keep playerId first and receiptId last.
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

public record PacketVoidBottleConsumed(UUID playerId, ResourceLocation dimension, UUID receiptId) {
    public static void encode(PacketVoidBottleConsumed packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.receiptId);
    }

    public static PacketVoidBottleConsumed decode(FriendlyByteBuf buffer) {
        return new PacketVoidBottleConsumed(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.m_130259_()
        );
    }

    public static void handle(PacketVoidBottleConsumed packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets arriving in any other direction are consumed without action. The double supplier
        // defers touching the client helper until the dist is confirmed as client.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientDistUtil.voidBottleConsumed(packet)
            ));
        }
        context.setPacketHandled(true);
    }
}
