/*
 * Server handler that opens the VoidShapingStaff menu for the hand named by the client. It checks
 * that the stack in that hand is a staff and, when a PrefabJobRuntime is active, lets the runtime
 * repair the staff as a carrier. It then builds the menu from the staff's blueprint slot handler.
 * The chosen hand is sent to the client as a boolean in the screen-opening data, with true meaning
 * main hand.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;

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

    /**
     * True selects the main hand and false the off hand; unlike the selection packets, there is no
     * fallback to the other hand.
     */
    private final boolean mainHand;

    public PacketOpenStaffMenu(boolean mainHand) {
        this.mainHand = mainHand;
    }

    public static void encode(PacketOpenStaffMenu msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.mainHand);
    }

    public static PacketOpenStaffMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenStaffMenu(buf.readBoolean());
    }

    public static void handle(PacketOpenStaffMenu msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            InteractionHand hand = msg.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) {
                // The repair runs before the handler lookup, so it still happens when the handler
                // turns out to be missing and no menu opens.
                runtime.repairCarrier(player.m_284548_(), staff);
            }

            VoidShapingStaff.BlueprintSlotHandler handler =
                    VoidShapingStaff.BlueprintSlotHandler.get(staff);
            // A staff without a blueprint slot handler gets no menu.
            if (handler == null) return;

            SimpleMenuProvider provider =
                    new SimpleMenuProvider(
                            (id, inv, p) ->
                                    new VoidShapingStaffMenu(id, inv, handler, staff, hand),
                            Component.m_237115_("gui.goeticlegacy.prefab_tool.title"));

            // The menu holds the handler, the staff stack and the hand, so later slot changes act
            // on that stack in that hand.
            NetworkHooks.openScreen(
                    player,
                    provider,
                    buf -> buf.writeBoolean(hand == InteractionHand.MAIN_HAND));
        });
        ctx.get().setPacketHandled(true);
    }

}
