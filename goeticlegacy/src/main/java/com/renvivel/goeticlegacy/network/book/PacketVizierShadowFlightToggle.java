/*
 * Empty client-to-server request that toggles Vizier shadow flight for the sending player. encode
 * writes nothing and decode builds a fresh instance, so the packet type alone is the message.
 * handle queues VizierShadowService.toggleFlight on the main thread.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.common.item.book.VizierShadowService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketVizierShadowFlightToggle() {
    public static void encode(PacketVizierShadowFlightToggle packet, FriendlyByteBuf buffer) {
    }

    public static PacketVizierShadowFlightToggle decode(FriendlyByteBuf buffer) {
        return new PacketVizierShadowFlightToggle();
    }

    public static void handle(
            PacketVizierShadowFlightToggle packet,
            Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context sideContext = context.get();
        ServerPlayer player = sideContext.getSender();
        // A packet that is not server-bound, or that has no sender, is ignored but still marked
        // handled below.
        if (sideContext.getDirection() == NetworkDirection.PLAY_TO_SERVER
                && player != null) {
            sideContext.enqueueWork(() -> VizierShadowService.toggleFlight(player));
        }
        sideContext.setPacketHandled(true);
    }
}
