/*
 * Client-to-server request asking the server to run a goblet action for the sender. It names a
 * hand, a goblet slot and a source slot, plus the stacks the client expects to find there. decode
 * reads the fields in the same order encode writes them, and handle forwards them unchanged to
 * GobletActions.handle on the main thread.
 */
package com.renvivel.goeticlegacy.network.goblet;

import com.renvivel.goeticlegacy.common.item.goblet.GobletActions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PacketGobletAction(InteractionHand hand, int gobletSlot, int sourceSlot,
                                 ItemStack expectedGoblet, ItemStack expectedSource) {
    public static void encode(PacketGobletAction packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand); buffer.m_130130_(packet.gobletSlot); buffer.m_130130_(packet.sourceSlot);
        buffer.m_130055_(packet.expectedGoblet); buffer.m_130055_(packet.expectedSource);
    }
    public static PacketGobletAction decode(FriendlyByteBuf buffer) {
        return new PacketGobletAction(buffer.m_130066_(InteractionHand.class), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130267_(), buffer.m_130267_());
    }
    public static void handle(PacketGobletAction packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The sender is resolved inside the queued task, and a null sender ends the task without
        // calling GobletActions.
        ctx.enqueueWork(() -> { ServerPlayer player = ctx.getSender(); if (player != null)
            GobletActions.handle(player, packet.hand, packet.gobletSlot, packet.sourceSlot, packet.expectedGoblet, packet.expectedSource); });
        ctx.setPacketHandled(true);
    }
}
