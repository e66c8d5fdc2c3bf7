/*
 * Client request to abandon a job in the player's open staff menu. The server runs it on the main
 * thread only if the open menu is a VoidShapingStaffMenu whose id matches, then hands the target
 * index and nonce to that menu.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketStaffJobAbandon(int menuId, int targetIndex, long menuNonce) {
    /**
     * decode reads these three fields back in this order.
     */
    public static void encode(PacketStaffJobAbandon message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.menuId);
        buffer.m_130130_(message.targetIndex);
        buffer.writeLong(message.menuNonce);
    }

    public static PacketStaffJobAbandon decode(FriendlyByteBuf buffer) {
        return new PacketStaffJobAbandon(buffer.m_130242_(), buffer.m_130242_(), buffer.readLong());
    }

    public static void handle(PacketStaffJobAbandon message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A closed menu, a different menu type or a stale menu id drops the request without a
            // reply.
            if (player == null || !(player.f_36096_ instanceof VoidShapingStaffMenu menu) || menu.f_38840_ != message.menuId) {
                return;
            }
            // Checking the index and nonce is left to the menu.
            menu.abandonJob(player, message.targetIndex, message.menuNonce);
        });
        context.setPacketHandled(true);
    }
}
