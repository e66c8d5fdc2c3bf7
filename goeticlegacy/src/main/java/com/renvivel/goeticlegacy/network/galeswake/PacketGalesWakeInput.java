/*
 * Client-to-server input for Gale's Wake combat, carrying a sequence number and one Action. On the
 * server each packet is handed on the main thread to GalesWakeCombat.input together with the
 * sending player.
 */
package com.renvivel.goeticlegacy.network.galeswake;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketGalesWakeInput(int sequence, Action action) {

    public enum Action {
        PRESS, RELEASE, HEARTBEAT, CANCEL, REMOTE_PRESS
    }

    public static void encode(PacketGalesWakeInput packet, FriendlyByteBuf buffer) {
        // Sequence first, then the action enum; decode reads them in this order and resolves the
        // enum through Action.class.
        buffer.m_130130_(packet.sequence);
        buffer.m_130068_(packet.action);
    }

    public static PacketGalesWakeInput decode(FriendlyByteBuf buffer) {
        return new PacketGalesWakeInput(buffer.m_130242_(), buffer.m_130066_(Action.class));
    }

    public static void handle(PacketGalesWakeInput packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // The sender is looked up inside the queued task, and a null sender, meaning no player
            // connection, drops the input.
            if (context.getSender() != null) GalesWakeCombat.input(context.getSender(), packet);
        });
        context.setPacketHandled(true);
    }
}
