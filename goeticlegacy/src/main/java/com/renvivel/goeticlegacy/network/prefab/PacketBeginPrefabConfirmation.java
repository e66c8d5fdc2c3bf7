/*
 * Lets the client move a prefab interaction session to its confirmation step. handle ignores the
 * packet unless the player's current session has the sent ID, which drops requests that name an
 * older session. A construction session confirms its target. Any other session begins confirmation
 * and then calls the player with the hand the session records. A RuntimeException from either path
 * is swallowed, and validateOrCancel handles the session instead.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record PacketBeginPrefabConfirmation(UUID sessionId) {
    public static void encode(PacketBeginPrefabConfirmation message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.sessionId);
    }

    public static PacketBeginPrefabConfirmation decode(FriendlyByteBuf buffer) {
        return new PacketBeginPrefabConfirmation(buffer.m_130259_());
    }

    public static void handle(PacketBeginPrefabConfirmation message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            PrefabInteractionSession session = PrefabInteractionSessionManager.get(player);
            if (session == null || !session.sessionId().equals(message.sessionId)) return;
            try {
                if (PrefabInteractionSessionManager.isConstruction(player)) {
                    PrefabInteractionSessionManager.confirmConstructionTarget(player);
                } else {
                    PrefabInteractionSessionManager.beginConfirmation(player);
                    // The hand comes from the session, not from the packet.
                    player.m_6672_(session.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                }
            } catch (RuntimeException ignored) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        });
        context.setPacketHandled(true);
    }
}
