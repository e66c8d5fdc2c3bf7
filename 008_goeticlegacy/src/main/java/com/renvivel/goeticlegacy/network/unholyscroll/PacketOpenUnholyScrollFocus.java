/*
 * Opens the UnholyScroll focus screen for the sending player. handle runs on the server thread,
 * gives up while a cast is in progress, then settles on one scroll stack, preferring the stack of
 * an UnholyScrollMenu that is already open. The stack's NBT is sent to the player under a fresh
 * random UUID, and the same UUID is written into the open-screen data, so the client can match the
 * synced NBT to the focus menu built by createMenu.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * 開 UnholyScroll focus menu：
 *   1. 不在 casting 中
 *   2. Server 找 player 的 UnholyScroll stack（已開的 UnholyScrollMenu → curios → 主/副手 → 否則空）
 *   3. 同步 scroll NBT 後開 UnholyScrollFocusMenu
 */
public class PacketOpenUnholyScrollFocus {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void encode(PacketOpenUnholyScrollFocus packet, FriendlyByteBuf buffer) {
    }

    public static PacketOpenUnholyScrollFocus decode(FriendlyByteBuf buffer) {
        return new PacketOpenUnholyScrollFocus();
    }

    public static void handle(PacketOpenUnholyScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null)
                return;

            if (UnholyScrollCastTracker.isCasting(player))
                return;

            // The curios lookup runs on every request, but its result is used only when the open
            // menu is not an UnholyScrollMenu.
            ItemStack equippedCurios = PacketUnholyScrollCast.findUnholyScrollInCurios(player);
            AbstractContainerMenu currentMenu = player.f_36096_;
            ItemStack unholyScroll;
            if (currentMenu instanceof UnholyScrollMenu) {
                UnholyScrollMenu scrollMenu = (UnholyScrollMenu) currentMenu;
                // When an UnholyScrollMenu is open but isStackPresent rejects its stack, the
                // request ends here instead of falling through to curios or the hands.
                if (!UnholyScrollFocusMenu
                        .isStackPresent(player, scrollMenu.getScrollStack()))
                    return;
                unholyScroll = scrollMenu.getScrollStack();
            } else if (!equippedCurios.m_41619_()) {
                unholyScroll = equippedCurios;
            } else if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                unholyScroll = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                unholyScroll = player.m_21206_();
            } else {
                unholyScroll = ItemStack.f_41583_;
            }
            // A rejected stack logs a warning with the player's name and opens nothing.
            if (unholyScroll.m_41619_()) {
                LOGGER.warn("[UnholyScrollFocus] No UnholyScroll found for player {}",
                        player.m_7755_().getString());
                return;
            }

            // A new UUID per request; the NBT sync is queued before openScreen, ahead of the
            // open-screen packet that carries the same UUID.
            UUID scrollUuid = UUID.randomUUID();
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(scrollUuid, unholyScroll.m_41739_(new CompoundTag())));
            // The provider ignores its player argument and builds the menu from the stack chosen
            // above, so the server menu and the synced NBT come from the same stack.
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> createMenu(id, inv, unholyScroll),
                            Component.m_237115_("container.unholy_scrow_focus")),
                    buf -> buf.m_130077_(scrollUuid));

        });
        context.get().setPacketHandled(true);
    }

    /**
     * Server-side factory for the focus menu; containerId and playerInventory come from
     * openScreen, the stack from handle.
     */
    private static AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, ItemStack stack) {
        return new UnholyScrollFocusMenu(containerId,
                playerInventory,
                stack);
    }

    /**
     * Client-side call; the message is empty because the server works out the scroll from the
     * sender alone.
     */
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollFocus());
    }
}
