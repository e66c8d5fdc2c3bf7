/*
 * Server-bound request that toggles a guide book passive for the sending player, naming the hand
 * used and the book expected there. The hand is written first and the book string second, and
 * decode reads them in that same order.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketGuideBookPassive(InteractionHand hand, String expectedBook) {
    public static void encode(PacketGuideBookPassive packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand);
        // The same limit of 64 is passed here and in decode, and the two values must be kept
        // equal.
        buffer.m_130072_(packet.expectedBook, 64);
    }

    public static PacketGuideBookPassive decode(FriendlyByteBuf buffer) {
        return new PacketGuideBookPassive(
                buffer.m_130066_(InteractionHand.class),
                buffer.m_130136_(64)
        );
    }

    public static void handle(PacketGuideBookPassive packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // Packets sent in the wrong direction or with no sender are consumed without action.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER && sender != null) {
            context.enqueueWork(() -> GuideBookPassiveToggleHandler.toggle(
                    sender,
                    packet.hand,
                    packet.expectedBook
            ));
        }
        context.setPacketHandled(true);
    }
}
