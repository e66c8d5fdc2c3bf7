/*
 * Sent by the client to open the wild biome staff menu. The server checks that the chosen hand
 * holds a WildBiomeStaff and, if so, opens WildBiomeStaffMenu for that stack. The hand is sent
 * back to the client in openScreen's extra data so the client-side menu can find the same stack.
 */
package com.renvivel.goeticlegacy.network.biome;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.menus.WildBiomeStaffMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/** Client -> server: opens the wild biome staff menu for the staff held in the given hand. */
public class PacketOpenWildBiomeMenu {

    /**
     * True selects the main hand, false the off hand.
     */
    private final boolean mainHand;

    public PacketOpenWildBiomeMenu(boolean mainHand) {
        this.mainHand = mainHand;
    }

    public static void encode(PacketOpenWildBiomeMenu msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.mainHand);
    }

    public static PacketOpenWildBiomeMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenWildBiomeMenu(buf.readBoolean());
    }

    public static void handle(PacketOpenWildBiomeMenu msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when the packet did not come from a server player, so there is no
            // one to open a menu for.
            if (player == null) return;
            InteractionHand hand = msg.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);
            // If the hand no longer holds a staff, for example because the item was swapped before
            // the packet arrived, nothing opens.
            if (!(staff.m_41720_() instanceof WildBiomeStaff)) return;
            // The menu factory captures this exact stack and hand, and the title is read from the
            // lang key.
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new WildBiomeStaffMenu(id, inv, staff, hand),
                    Component.m_237115_("gui.goeticlegacy.wild_biome.title")
            );
            // Writes the hand as a boolean into the screen-open data, using the same
            // true-means-main-hand rule as this packet.
            NetworkHooks.openScreen(player, provider, buf -> buf.writeBoolean(hand == InteractionHand.MAIN_HAND));
        });
        ctx.get().setPacketHandled(true);
    }
}
