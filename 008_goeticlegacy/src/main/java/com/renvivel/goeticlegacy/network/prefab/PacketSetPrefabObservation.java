/*
 * Carries a session id and an on/off flag from a client to the server, where the handler asks the
 * session manager to set observation for the sending player on the server thread. The request is
 * dropped when there is no sender or when observation is turned off in the prefab config. If
 * setting observation throws a runtime exception, the manager is asked to validate or cancel that
 * player's session instead.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Toggles prefab interaction observation for a session.
 */
public record PacketSetPrefabObservation(UUID sessionId, boolean observing) {
    /**
     * Writes the session id first and the flag second, and decode reads them back in that same
     * order.
     */
    public static void encode(PacketSetPrefabObservation message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.sessionId);
        buffer.writeBoolean(message.observing);
    }

    public static PacketSetPrefabObservation decode(FriendlyByteBuf buffer) {
        return new PacketSetPrefabObservation(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(PacketSetPrefabObservation message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !Config.read(Config.PREFAB_CONFIG.observationEnabled)) {
                return;
            }
            try {
                PrefabInteractionSessionManager.setObserving(player, message.sessionId, message.observing);
            } catch (RuntimeException ignored) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        });
        // The packet is marked handled at once, even though the queued work runs later on the
        // server thread.
        context.setPacketHandled(true);
    }
}
