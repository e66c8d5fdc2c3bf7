/*
 * Carries a player's adjustment to their prefab interaction session, tagged with the session's
 * UUID. encode writes the UUID and then the enum value, and decode reads them back in that order
 * using the enum class. On the server, the session manager applies the adjustment. A
 * StaleSessionException is swallowed, and any other runtime failure cancels the session.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketAdjustPrefabInteraction(UUID sessionId, PrefabInteractionAdjustment adjustment) {
    public static void encode(PacketAdjustPrefabInteraction msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.m_130068_(msg.adjustment);
    }

    public static PacketAdjustPrefabInteraction decode(FriendlyByteBuf buf) {
        return new PacketAdjustPrefabInteraction(buf.m_130259_(), buf.m_130066_(PrefabInteractionAdjustment.class));
    }

    public static void handle(PacketAdjustPrefabInteraction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            try {
                PrefabInteractionSessionManager.adjust(player, msg.sessionId, msg.adjustment);
            } catch (PrefabInteractionSessionManager.StaleSessionException ignored) {
                // Controls for a stale session are ignored.
            } catch (RuntimeException exception) {
                // Stale-session errors are caught above, so only other runtime failures reach this
                // point and cancel the session; the exception's message is passed as the reason
                // and can be null.
                PrefabInteractionSessionManager.cancel(player, exception.getMessage());
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
