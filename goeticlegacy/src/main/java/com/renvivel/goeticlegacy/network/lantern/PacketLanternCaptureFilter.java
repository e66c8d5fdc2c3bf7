/*
 * Client request that sets the sender's blocks-ordinary flag in LanternSoulCaptureFilter. The flag
 * travels as one boolean, written by encode and read by the buffer constructor. handle stores it
 * for the sender and then sends the stored state back through PacketSyncLanternCaptureFilter.
 */
package com.renvivel.goeticlegacy.network.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureFilter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PacketLanternCaptureFilter {
    private final boolean blockOrdinary;
    public PacketLanternCaptureFilter(final boolean blockOrdinary) {
        this.blockOrdinary = blockOrdinary;
    }
    public PacketLanternCaptureFilter(final FriendlyByteBuf buf) {
        this.blockOrdinary = buf.readBoolean();
    }
    public void encode(final FriendlyByteBuf buf) {
        buf.writeBoolean(this.blockOrdinary);
    }
    public static void handle(final PacketLanternCaptureFilter packet, final Supplier<NetworkEvent.Context> context) {
        final var ctx = context.get();
        // The sender is read on the network thread before the work is queued; a null sender makes
        // the queued task return without change.
        final ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> {
            // Only apply on the server thread
            if (sender == null || !sender.f_8924_.m_18695_())
                return;
            LanternSoulCaptureFilter.setBlocksOrdinary(sender, packet.blockOrdinary);
            // The sync is sent after the set call, so the reply carries the value read back from
            // storage rather than the request's own value.
            PacketSyncLanternCaptureFilter.send(sender);
        });
        ctx.setPacketHandled(true);
    }
}
