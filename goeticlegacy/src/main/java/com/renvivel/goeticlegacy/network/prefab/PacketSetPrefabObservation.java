/*
 * Server handler that marks a player as observing, or no longer observing, a prefab interaction
 * session, identified by a UUID that is sent followed by one boolean.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketSetPrefabObservation(UUID sessionId, boolean observing) {

    public static void encode(PacketSetPrefabObservation message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.sessionId);
        buffer.writeBoolean(message.observing);
    }

    public static PacketSetPrefabObservation decode(FriendlyByteBuf buffer) {
        return new PacketSetPrefabObservation(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(PacketSetPrefabObservation message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The packet is dropped when there is no sending player or when observationEnabled is
            // off in the prefab config, so the session manager is never reached in those cases.
            if (player == null || !Config.PREFAB_CONFIG.observationEnabled.get()) {
                return;
            }
            try {
                PrefabInteractionSessionManager.setObserving(player, message.sessionId, message.observing);
            } catch (RuntimeException ignored) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        });
        context.setPacketHandled(true);
    }
}
