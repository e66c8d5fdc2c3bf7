/*
 * Client-to-server request that opens UnholyScrollFocusMenu around the first UnholyScroll stack
 * found on the sending player. The search order is main hand, then off hand, then equipped Curios
 * slots in index order, so a scroll held in either hand wins over one that is worn. The chosen
 * stack goes to the server-side menu through createMenu. It is also written into the openScreen
 * buffer so the client can build its matching menu from the same stack. Each step is logged with
 * an [UnholyScrollFocus] prefix, with warnings for a missing sender or scroll.
 */
package com.renvivel.goeticlegacy.network;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;

public class PacketOpenUnholyScrollFocus {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void encode(PacketOpenUnholyScrollFocus packet, FriendlyByteBuf buf) {
    }

    public static PacketOpenUnholyScrollFocus decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollFocus();
    }

    public static void handle(PacketOpenUnholyScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        // The lookup and menu opening all happen in the queued task on the server thread, not on
        // the network thread the packet arrived on.
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) {
                LOGGER.warn("[UnholyScrollFocus] Player is null");
                return;
            }

            LOGGER.info("[UnholyScrollFocus] Received packet from player: {}", player.m_7755_().getString());

            ItemStack scrollStack;

            // Check main hand first
            if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21205_();
                LOGGER.info("[UnholyScrollFocus] Found UnholyScroll in main hand");
            }
            // Check offhand second
            else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21206_();
                LOGGER.info("[UnholyScrollFocus] Found UnholyScroll in offhand");
            }
            // Check curios slots
            else {
                // Both an absent curios inventory and an inventory with no scroll end in the
                // fallback ItemStack.f_41583_.
                scrollStack = CuriosApi.getCuriosInventory(player).map(inv -> {
                    LOGGER.info("[UnholyScrollFocus] Searching curios inventory with {} slots", inv.getEquippedCurios().getSlots());
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                        if (stack.m_41720_() instanceof UnholyScrollItem) {
                            LOGGER.info("[UnholyScrollFocus] Found UnholyScroll in curios slot {}", i);
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                }).orElse(ItemStack.f_41583_);
            }

            // Reached with the fallback stack when neither hand nor any curios slot held a scroll;
            // the request is dropped after the warning.
            if (scrollStack.m_41619_()) {
                LOGGER.warn("[UnholyScrollFocus] No UnholyScroll found in hands or curios");
                return;
            }

            LOGGER.info("[UnholyScrollFocus] Opening focus menu...");

            // Open the focus menu, sending the scroll stack to the client
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, inventory, p) -> createMenu(id, inventory, scrollStack),
                    Component.m_237115_("container.unholy_scroll_focus")
            ), buf -> {
                // The client reads this stack to build its own UnholyScrollFocusMenu, so it must
                // be the same stack that createMenu receives on the server.
                buf.m_130055_(scrollStack);
            });

            LOGGER.info("[UnholyScrollFocus] Menu opened successfully");
        });
        // Marked handled immediately, before the queued work has run.
        context.get().setPacketHandled(true);
    }

    /**
     * Factory handed to SimpleMenuProvider; openScreen calls it with the window id and the player
     * inventory when the server menu is created.
     */
    private static AbstractContainerMenu createMenu(int id, Inventory inventory, ItemStack scrollStack) {
        return new UnholyScrollFocusMenu(id, inventory, scrollStack);
    }

    /**
     * Every request is identical: encode writes nothing and decode allocates a fresh instance.
     */
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollFocus());
    }
}
