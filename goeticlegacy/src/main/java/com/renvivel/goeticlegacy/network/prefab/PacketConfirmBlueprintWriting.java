/*
 * Asks the server to write a blueprint under the name the client typed. handle acts only when the
 * sender's open menu is a BlueprintWritingMenu whose id field equals menuId, so a packet aimed at
 * a menu that has been closed or replaced does nothing. The name uses the same 256 bound on encode
 * and decode.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record PacketConfirmBlueprintWriting(int menuId, String name) {
    public static void encode(PacketConfirmBlueprintWriting packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.menuId);
        buf.m_130072_(packet.name, 256);
    }

    public static PacketConfirmBlueprintWriting decode(FriendlyByteBuf buf) {
        return new PacketConfirmBlueprintWriting(buf.m_130242_(), buf.m_130136_(256));
    }

    public static void handle(PacketConfirmBlueprintWriting packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            AbstractContainerMenu menu = player.f_36096_;
            if (menu instanceof BlueprintWritingMenu writing && writing.f_38840_ == packet.menuId) {
                writing.write(player, packet.name);
            }
        });
        context.setPacketHandled(true);
    }
}
