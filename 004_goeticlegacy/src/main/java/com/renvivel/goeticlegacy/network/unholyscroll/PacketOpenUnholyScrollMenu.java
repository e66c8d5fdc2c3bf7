package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;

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
 * C→S packet — requests the server to open UnholyScrollMenu.
 *
 * Same synchronization strategy as {@link PacketOpenUnholyScrollFocus}:
 * - The same {@code scrollStack} reference is used both for the client NBT sync
 *   and for the opened menu.
 * - A fresh random UUID is used as the NBT cache key each time.
 * - All ItemStack fetching is done in {@link #handle}.
 */
public class PacketOpenUnholyScrollMenu {
    /** No-op encoder for the normal scroll-menu open request. */
    public static void encode(PacketOpenUnholyScrollMenu packet, FriendlyByteBuf buf) {
    }

    /** Reconstructs the normal scroll-menu open request. */
    public static PacketOpenUnholyScrollMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollMenu();
    }

    /**
     * Resolves the requested scroll stack and opens its authoritative menu.
     */
    public static void handle(PacketOpenUnholyScrollMenu packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            ItemStack scrollStack;
            AbstractContainerMenu open = player.f_36096_;
            // Priority differs from the Focus packet: an open focus menu, then m_21205_, then
            // m_21206_, then curios last.
            if (open instanceof UnholyScrollFocusMenu focusMenu) {
                // If m_6875_ rejects the player, the request ends; there is no fallback to hands
                // or curios.
                if (!focusMenu.m_6875_(player)) return;
                scrollStack = focusMenu.getScrollStack();
            } else if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21206_();
            } else {
                // A missing curios inventory yields the empty stack. The first equipped slot
                // holding a scroll wins.
                scrollStack = CuriosApi.getCuriosInventory(player).map(inv -> {
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack st = inv.getEquippedCurios().getStackInSlot(i);
                        if (st.m_41720_() instanceof UnholyScrollItem) return st;
                    }
                    return ItemStack.f_41583_;
                }).orElse(ItemStack.f_41583_);
            }
            // Nothing found ends silently here, whereas the Focus packet logs a warning.
            if (scrollStack.m_41619_()) return;
            java.util.UUID cacheKey = java.util.UUID.randomUUID();
            // The key travels twice: in the NBT sync sent first, and in the open-screen data
            // below, so the client can pair them.
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(cacheKey, scrollStack.m_41739_(new CompoundTag()))
            );

            NetworkHooks.openScreen(player,
                new SimpleMenuProvider(
                    (id, inv, p) -> new UnholyScrollMenu(id, inv, scrollStack),
                    Component.m_237115_("container.unholy_scroll")
                ),
                buf -> buf.m_130077_(cacheKey)
            );
        });
        // Marked handled immediately; the queued work decides later whether any screen opens.
        context.get().setPacketHandled(true);
    }

    /**
     * Requests the server to open the normal scroll menu from the client.
     */
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
    }
}
