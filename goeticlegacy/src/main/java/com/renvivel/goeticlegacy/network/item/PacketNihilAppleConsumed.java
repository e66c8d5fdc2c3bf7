/*
 * Signals to the client that a Nihil Apple was consumed, carrying the player, the dimension and a
 * receipt id. encode writes the three fields and decode reads them back in the same order. handle
 * forwards client-bound packets to ClientDistUtil on the main thread.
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

/** Tells the client that a Nihil Apple was consumed, carrying the server receipt. */
public record PacketNihilAppleConsumed(UUID playerId, ResourceLocation dimension, UUID receiptId) {
    public static void encode(PacketNihilAppleConsumed packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId());
        buffer.m_130085_(packet.dimension());
        buffer.m_130077_(packet.receiptId());
    }

    public static PacketNihilAppleConsumed decode(FriendlyByteBuf buffer) {
        // Argument order must match encode: player id, dimension, then receipt id.
        return new PacketNihilAppleConsumed(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.m_130259_());
    }

    public static void handle(PacketNihilAppleConsumed packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // DistExecutor runs the nested supplier only on the client dist. The double lambda
            // means ClientDistUtil is referenced only when that inner supplier is actually
            // invoked.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientDistUtil.nihilAppleConsumed(packet)));
        }
        // Marked handled regardless of direction, so server-bound copies are consumed without
        // effect.
        context.setPacketHandled(true);
    }
}
