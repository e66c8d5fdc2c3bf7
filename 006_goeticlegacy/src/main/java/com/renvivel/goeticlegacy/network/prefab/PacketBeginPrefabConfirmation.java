/*
 * Server handler that moves the sender's current prefab interaction session into confirmation when
 * the client names that session by UUID. The UUID is the only payload and is written and read as a
 * single value. If there is no session or the id does not match, the packet refers to some other
 * session and is ignored. If starting confirmation or hand use throws a RuntimeException, the
 * manager re-validates the session instead of letting the exception escape the queued task.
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
    public static void encode(PacketBeginPrefabConfirmation msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
    }

    public static PacketBeginPrefabConfirmation decode(FriendlyByteBuf buf) {
        return new PacketBeginPrefabConfirmation(buf.m_130259_());
    }

    public static void handle(PacketBeginPrefabConfirmation msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            PrefabInteractionSession session = PrefabInteractionSessionManager.get(player);
            if (session == null || !session.sessionId().equals(msg.sessionId)) return;
            try {
                PrefabInteractionSessionManager.beginConfirmation(player);
                // Starts use of whichever hand the session recorded, main hand or off hand, once
                // the session is in confirmation.
                player.m_6672_(session.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            } catch (RuntimeException ignored) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        });
        context.setPacketHandled(true);
    }
}
