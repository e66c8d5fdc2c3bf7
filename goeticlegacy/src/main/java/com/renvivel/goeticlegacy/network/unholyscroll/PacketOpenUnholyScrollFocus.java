/*
 * Server side of the request to open the unholy scroll focus menu. It follows the same steps as
 * the plain scroll menu packet, but opens an UnholyScrollFocusMenu and logs a warning when no
 * scroll is found. The handler takes the scroll stack from the two held-item checks first and then
 * from equipped curio slots. It pushes the stack's tag to the sending player through
 * PacketSyncScrollNbt under a random UUID and opens the screen with that UUID as extra data.
 * sendToServer is the client entry point.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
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

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketOpenUnholyScrollFocus {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The payload is empty; decode reads nothing and returns a fresh instance.
     */
    public static void encode(PacketOpenUnholyScrollFocus packet, FriendlyByteBuf buf) {
    }

    public static PacketOpenUnholyScrollFocus decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollFocus();
    }

    public static void handle(PacketOpenUnholyScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        // The work runs later on the main thread via enqueueWork, while setPacketHandled runs at
        // once.
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            // Without a sending server player there is nothing to search, so the task ends.
            if (player == null) return;

            ItemStack scrollStack;

            // 1. 主手 / 副手, 2. Curios 槽位
            if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21206_();
            } else {
                // The curios scan returns the first UnholyScrollItem in slot index order.
                // ItemStack.f_41583_ stands for none found, both from the loop and when the curios
                // inventory is absent.
                scrollStack =
                    CuriosApi.getCuriosInventory(player)
                        .map(cap -> {
                            ICuriosItemHandler inv = cap;
                            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                                ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                                if (stack.m_41720_() instanceof UnholyScrollItem) {
                                    return stack;
                                }
                            }
                            return ItemStack.f_41583_;
                        })
                        .orElse(ItemStack.f_41583_);
            }

            // This is the only case that is logged; the player's name is written as text.
            if (scrollStack.m_41619_()) {
                LOGGER.warn("[UnholyScrollFocus] No UnholyScroll found for player {}", player.m_7755_().getString());
                return;
            }

            // 先把 scroll NBT 发到客户端缓存, 客户端打开界面时用 cacheKey 取回
            UUID cacheKey = UUID.randomUUID();
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollNbt(cacheKey, scrollStack.m_41739_(new CompoundTag()))
            );

            // The menu factory captures the server-side stack object itself; the tag sent above
            // goes only to the client.
            final ItemStack finalScrollStack = scrollStack;

            NetworkHooks.openScreen(
                player,
                new SimpleMenuProvider(
                    (id, inventory, containerPlayer) ->
                        createMenu(id, inventory, finalScrollStack),
                    Component.m_237115_("container.unholy_scroll_focus")
                ),
                buf -> buf.m_130077_(cacheKey)
            );
        });

        context.get().setPacketHandled(true);
    }

    /**
     * Builds the focus menu for the given window id and player inventory around the scroll stack
     * found by handle.
     */
    private static AbstractContainerMenu createMenu(
        int id, Inventory inventory, ItemStack scrollStack
    ) {
        return new UnholyScrollFocusMenu(
            id, inventory, scrollStack
        );
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollFocus());
    }
}
