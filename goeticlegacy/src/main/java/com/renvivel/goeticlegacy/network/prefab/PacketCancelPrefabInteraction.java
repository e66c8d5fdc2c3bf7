/*
 * Client request to cancel a prefab interaction session identified by UUID. On the server, the
 * session manager is asked to cancel that session for the sender, with the received id and the
 * reason "cancelled".
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketCancelPrefabInteraction(UUID sessionId) {
    public static void encode(PacketCancelPrefabInteraction msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
    }

    public static PacketCancelPrefabInteraction decode(FriendlyByteBuf buf) {
        return new PacketCancelPrefabInteraction(buf.m_130259_());
    }

    public static void handle(PacketCancelPrefabInteraction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A context with no sending player does nothing; the sender is fetched once for this
            // check and again for the call.
            if (ctx.get().getSender() != null) {
                PrefabInteractionSessionManager.cancel(ctx.get().getSender(), msg.sessionId, "cancelled");
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
