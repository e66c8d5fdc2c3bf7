/*
 * Opens the main UnholyScroll screen for the sending player. handle, on the server thread, takes
 * the stack of an open UnholyScrollFocusMenu first, and otherwise checks the main hand, the
 * offhand, then equipped curios. Unlike the focus packet there is no casting check and a missing
 * scroll is dropped without a log. Like it, the stack's NBT is sent under a fresh UUID that is
 * also written into the open-screen data.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * 開 UnholyScroll menu。
 * UnholyScroll 來源依序為：已開的 UnholyScrollFocusMenu、主/副手、curios。
 */
public class PacketOpenUnholyScrollMenu {

    public static void encode(PacketOpenUnholyScrollMenu packet, FriendlyByteBuf buffer) {
    }

    public static PacketOpenUnholyScrollMenu decode(FriendlyByteBuf buffer) {
        return new PacketOpenUnholyScrollMenu();
    }

    public static void handle(PacketOpenUnholyScrollMenu packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;

            // 從 focus menu 返回時沿用同一個 scroll stack
            AbstractContainerMenu currentMenu = player.f_36096_;
            ItemStack unholyScroll;
            if (currentMenu instanceof UnholyScrollFocusMenu) {
                UnholyScrollFocusMenu scrollMenu = (UnholyScrollFocusMenu) currentMenu;
                // If the open focus menu's m_6875_ check fails for this player, the request ends;
                // it does not fall back to the hands or curios.
                if (!scrollMenu.m_6875_(player)) return;
                unholyScroll = scrollMenu.getScrollStack();
            } else if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                unholyScroll = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                unholyScroll = player.m_21206_();
            } else {
                // Scans equipped curio slots in index order and takes the first whose item is an
                // UnholyScrollItem; no curios inventory or no match gives ItemStack.f_41583_.
                unholyScroll = CuriosApi.getCuriosInventory(player)
                        .map(handler -> {
                            for (int i = 0; i < handler.getEquippedCurios().getSlots(); i++) {
                                ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                                if (stack.m_41720_() instanceof UnholyScrollItem) return stack;
                            }
                            return ItemStack.f_41583_;
                        })
                        .orElse(ItemStack.f_41583_);
            }
            if (unholyScroll.m_41619_()) return;

            // The NBT sync tagged with this UUID is queued before openScreen, ahead of the screen
            // packet that carries the same UUID.
            UUID scrollUuid = UUID.randomUUID();
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(scrollUuid, unholyScroll.m_41739_(new CompoundTag())));
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new UnholyScrollMenu(id, inv, unholyScroll),
                            Component.m_237115_("container.unholy_scrow")),
                    buf -> buf.m_130077_(scrollUuid));

        });
        context.get().setPacketHandled(true);
    }

    /**
     * Client-side call with no data; the server picks the scroll from the sender's open menu and
     * equipment.
     */
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
    }
}
