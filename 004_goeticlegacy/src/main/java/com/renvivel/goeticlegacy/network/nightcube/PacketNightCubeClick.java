/*
 * Carries a click made in the NightCube menu from the client to the server. There, the player's
 * open NightCubeMenu receives the menu id and revision together with the slot, button and click
 * type through applyClick.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraftforge.network.NetworkEvent;

public record PacketNightCubeClick(int menuId, int revision, int slot, int button, ClickType type) {
    public static void encode(PacketNightCubeClick msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.menuId);
        buf.m_130130_(msg.revision);
        // Slot and button are sent as fixed four-byte ints, unlike the two var-int fields before
        // them. decode reads all five fields in the same order.
        buf.writeInt(msg.slot);
        buf.writeInt(msg.button);
        buf.m_130068_(msg.type);
    }

    public static PacketNightCubeClick decode(FriendlyByteBuf buf) {
        return new PacketNightCubeClick(
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readInt(),
                buf.readInt(),
                buf.m_130066_(ClickType.class)
        );
    }

    public static void handle(PacketNightCubeClick msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            final ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                var currentMenu = player.f_36096_;
                // If the player has since closed or switched menus, the click is dropped silently.
                if (currentMenu instanceof NightCubeMenu menu) {
                    menu.applyClick(msg.menuId, msg.revision, msg.slot, msg.button, msg.type);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
