/*
 * Asks NightCubeSessionService to close a session for the sending player; the only field encoded
 * is the session UUID.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketNightCubeSessionClose(UUID sessionId) {
    public static void encode(PacketNightCubeSessionClose msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
    }

    public static PacketNightCubeSessionClose decode(FriendlyByteBuf buf) {
        return new PacketNightCubeSessionClose(buf.m_130259_());
    }

    public static void handle(PacketNightCubeSessionClose msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The close runs inside the enqueued task with reason "client_closed"; nothing happens
            // when the context has no sending ServerPlayer.
            if (player != null) NightCubeSessionService.close(player, msg.sessionId(), "client_closed");
        });
        ctx.get().setPacketHandled(true);
    }
}
