/*
 * Server-to-client notice keyed by player, dimension and a receipt id, forwarded to
 * ClientDistUtil.tearsEndConsumed. encode and decode move the three fields in the same order.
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

public record PacketTearsEndConsumed(UUID playerId, ResourceLocation dimension, UUID receiptId) {
    public static void encode(final PacketTearsEndConsumed packet, final FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId()); buffer.m_130085_(packet.dimension()); buffer.m_130077_(packet.receiptId());
    }
    public static PacketTearsEndConsumed decode(final FriendlyByteBuf buffer) {
        return new PacketTearsEndConsumed(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130259_());
    }
    public static void handle(final PacketTearsEndConsumed packet, final Supplier<NetworkEvent.Context> supplier) {
        final var context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // DistExecutor runs the nested supplier only on the client distribution, and the
            // double lambda keeps the ClientDistUtil reference unevaluated until that check
            // passes.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientDistUtil.tearsEndConsumed(packet)));
        }
        // The packet is marked handled in every direction, so server-bound copies are dropped
        // without effect.
        context.setPacketHandled(true);
    }
}
