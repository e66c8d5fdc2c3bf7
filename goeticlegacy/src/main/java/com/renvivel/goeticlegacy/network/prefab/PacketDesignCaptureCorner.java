/*
 * Client-to-server request that sets the first or second corner of a design capture selection, or
 * cancels it. The handler runs on the server thread and ignores packets with no sending player.
 * Any failure in the selection service becomes a chat message for that player.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureSelectionService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketDesignCaptureCorner(BlockPos anchor, BlockPos position, Action action) {

    public enum Action {
        FIRST, SECOND, CANCEL
    }

    public static void encode(PacketDesignCaptureCorner packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.anchor);
        buffer.m_130064_(packet.position);
        buffer.m_130068_(packet.action);
    }

    public static PacketDesignCaptureCorner decode(FriendlyByteBuf buffer) {
        return new PacketDesignCaptureCorner(
                buffer.m_130135_(),
                buffer.m_130135_(),
                buffer.m_130066_(Action.class));
    }

    public static void handle(PacketDesignCaptureCorner packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            try {
                // CANCEL ignores both positions even though they are still encoded. For corner
                // actions, the boolean tells the service whether this is the first corner.
                if (packet.action == Action.CANCEL) {
                    DesignCaptureSelectionService.cancel(player);
                } else {
                    DesignCaptureSelectionService.corner(player, packet.anchor, packet.position, packet.action == Action.FIRST);
                }
            } catch (Exception exception) {
                // The exception message reaches the player as literal text after a fixed prefix.
                player.m_213846_(Component.m_237113_("Design capture: " + exception.getMessage()));
            }
        });
        context.setPacketHandled(true);
    }
}
