/*
 * Client-to-server request that opens UnholyScrollMenu for the sending player. It uses the same
 * search as the focus request: main hand, then off hand, then equipped Curios slots in index
 * order, stopping at the first UnholyScrollItem. If none is found, the request is silently
 * ignored. Otherwise the stack goes to the server menu and, through the openScreen buffer, to the
 * client.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

import top.theillusivec4.curios.api.CuriosApi;

public class PacketOpenUnholyScrollMenu {
    public static void encode(PacketOpenUnholyScrollMenu packet, FriendlyByteBuf buf) {
        // No data needed
    }

    public static PacketOpenUnholyScrollMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollMenu();
    }

    public static void handle(PacketOpenUnholyScrollMenu packet, Supplier<NetworkEvent.Context> context) {
        // Runs on the server thread through enqueueWork, so the hands and curios are read from
        // game state; the packet itself carries nothing.
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            // A null sender means no player sent the packet, so there is nobody to open a menu
            // for.
            if (player == null) return;

            // Find the Unholy Scroll item (check main hand, off hand, then curios)
            ItemStack scrollStack;
            if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21206_();
            } else {
                // Check curios slots
                scrollStack = CuriosApi.getCuriosInventory(player).map(inv -> {
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                        if (stack.m_41720_() instanceof UnholyScrollItem) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                }).orElse(ItemStack.f_41583_);
            }

            // Reached with the fallback ItemStack.f_41583_ when neither hand nor any curios slot
            // holds a scroll.
            if (scrollStack.m_41619_()) return;

            // Open the scroll menu, sending the scroll stack to the client
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inventory, p) -> new UnholyScrollMenu(id, inventory, scrollStack),
                Component.m_237115_("container.unholy_scroll")
            ), buf -> {
                // The client rebuilds its side of UnholyScrollMenu from this stack, so what is
                // written here must match what that side reads.
                buf.m_130055_(scrollStack);
            });
        });
        // Called right away, so the packet counts as handled even though the menu work is still
        // queued.
        context.get().setPacketHandled(true);
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
    }
}
