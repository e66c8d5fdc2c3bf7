/*
 * Lets a client ask the server to toggle projections. sendToServer sends an empty instance over
 * ModNetwork.INSTANCE, and encode and decode move no bytes. On the server, handle queues the
 * toggle for the main thread and then marks the packet handled.
 */
package com.renvivel.goeticlegacy.network.phylactery;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server press of the projection key. Carries no data; the server summons or recalls
 * the projections of every equipped vessel through PhylacteryItem.toggleAllProjections.
 */
public class PacketProjectionToggle {

    public PacketProjectionToggle() {
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketProjectionToggle());
    }

    public static void encode(PacketProjectionToggle msg, FriendlyByteBuf buf) {
    }

    public static PacketProjectionToggle decode(FriendlyByteBuf buf) {
        return new PacketProjectionToggle();
    }

    public static void handle(PacketProjectionToggle msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when the packet did not come from a connected player, and then
            // nothing is toggled.
            if (player != null) {
                PhylacteryItem.toggleAllProjections(player);
            }
        });
        // This runs right after the work is queued, so the packet counts as handled even when the
        // toggle itself has not run yet.
        ctx.get().setPacketHandled(true);
    }
}
