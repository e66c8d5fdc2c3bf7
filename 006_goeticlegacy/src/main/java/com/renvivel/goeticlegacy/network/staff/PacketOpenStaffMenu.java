/*
 * Carries a main-hand flag from client to server and, on the server, opens the staff menu for the
 * stack in that hand. The handler checks the sender, the item type and the staff's slot handler.
 * It then opens the screen and writes the same hand flag into the buffer that the client-side menu
 * constructor reads.
 */
package com.renvivel.goeticlegacy.network.staff;

import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.menus.staff.VoidShapingStaffMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public class PacketOpenStaffMenu {
    private final boolean mainHand;

    public PacketOpenStaffMenu(boolean mainHand) {
        this.mainHand = mainHand;
    }

    public static void encode(PacketOpenStaffMenu msg, FriendlyByteBuf buf) {
        // A single boolean, which decode must read back in the same position.
        buf.writeBoolean(msg.mainHand);
    }

    public static PacketOpenStaffMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenStaffMenu(buf.readBoolean());
    }

    public static void handle(PacketOpenStaffMenu msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued to run on the server thread rather than the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet without a sending player is ignored.
            if (player == null) return;

            InteractionHand hand = msg.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);

            // Ignores the request if the chosen hand no longer holds a staff.
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;

            VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
            // If the staff has no handler, no menu opens.
            if (handler == null) return;

            // The server menu gets the live stack instance, which its validity check compares by
            // identity.
            SimpleMenuProvider provider = new SimpleMenuProvider(
                (id, inv, menuPlayer) -> new VoidShapingStaffMenu(id, inv, handler, staff, hand),
                Component.m_237115_("gui.goeticlegacy.prefab_tool.title")
            );

            // Writes true for the main hand, matching what the client constructor reads.
            NetworkHooks.openScreen(player, provider, buf -> buf.writeBoolean(hand == InteractionHand.MAIN_HAND));
        });
        ctx.get().setPacketHandled(true);
    }
}
