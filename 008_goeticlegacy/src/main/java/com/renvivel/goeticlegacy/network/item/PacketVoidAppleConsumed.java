/*
 * Carries a player UUID, a dimension id and a per-event receipt UUID to clients and hands the
 * message to a client helper on the main thread. encode writes the three fields in the same order
 * that decode reads them. The constructor arguments in decode are evaluated left to right, which
 * keeps that order.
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

public record PacketVoidAppleConsumed(UUID playerId, ResourceLocation dimension, UUID receiptId) {
    public static void encode(PacketVoidAppleConsumed packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId());
        buffer.m_130085_(packet.dimension());
        buffer.m_130077_(packet.receiptId());
    }

    public static PacketVoidAppleConsumed decode(FriendlyByteBuf buffer) {
        return new PacketVoidAppleConsumed(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.m_130259_()
        );
    }

    public static void handle(PacketVoidAppleConsumed packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-bound packets trigger work, but the packet is marked handled below in every
        // direction. The nested supplier keeps the client helper from running on a non-client
        // dist.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientDistUtil.voidAppleConsumed(packet)
            ));
        }
        context.setPacketHandled(true);
    }
}
