/*
 * Client request to pause or resume a job in the open staff menu. The server acts only when the
 * open menu is a VoidShapingStaffMenu with the same id, then passes the index, the paused flag and
 * the nonce to controlJob on the main thread.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketStaffJobControl(int menuId, int targetIndex, boolean paused, long menuNonce) {
    /**
     * Order is id, index, paused, nonce, and decode reads them back the same way.
     */
    public static void encode(PacketStaffJobControl message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.menuId);
        buffer.m_130130_(message.targetIndex);
        buffer.writeBoolean(message.paused);
        buffer.writeLong(message.menuNonce);
    }

    public static PacketStaffJobControl decode(FriendlyByteBuf buffer) {
        return new PacketStaffJobControl(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readLong());
    }

    public static void handle(PacketStaffJobControl message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Requests for a closed, replaced or different menu are dropped silently.
            if (player == null || !(player.f_36096_ instanceof VoidShapingStaffMenu menu) || menu.f_38840_ != message.menuId) {
                return;
            }
            // paused is the requested new state, and the menu decides whether the index and nonce
            // are valid.
            menu.controlJob(player, message.targetIndex, message.paused, message.menuNonce);
        });
        context.setPacketHandled(true);
    }
}
