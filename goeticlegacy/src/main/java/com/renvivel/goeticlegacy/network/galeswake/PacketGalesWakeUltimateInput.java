/*
 * Client-to-server input for the Gale's Wake ultimate, carrying a sequence number and one of four
 * actions. It mirrors PacketGalesWakeInput without REMOTE_PRESS and is routed to
 * GalesWakeUltimate.input. Packets with no sending player are ignored.
 */
package com.renvivel.goeticlegacy.network.galeswake;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimate;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketGalesWakeUltimateInput(int sequence, Action action) {

    public enum Action {
        /**
         * A separate enum from PacketGalesWakeInput.Action, decoded through its own class, so the
         * two packets' action sets can change independently.
         */
        PRESS, RELEASE, HEARTBEAT, CANCEL
    }

    public static void encode(PacketGalesWakeUltimateInput packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.sequence);
        buffer.m_130068_(packet.action);
    }

    public static PacketGalesWakeUltimateInput decode(FriendlyByteBuf buffer) {
        return new PacketGalesWakeUltimateInput(buffer.m_130242_(), buffer.m_130066_(Action.class));
    }

    public static void handle(PacketGalesWakeUltimateInput packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Runs on the server main thread, with the sender looked up again inside the task.
            if (context.getSender() != null) GalesWakeUltimate.input(context.getSender(), packet);
        });
        context.setPacketHandled(true);
    }
}
