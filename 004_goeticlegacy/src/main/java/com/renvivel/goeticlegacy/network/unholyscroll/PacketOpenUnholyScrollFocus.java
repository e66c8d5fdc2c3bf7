package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.network.ModNetwork;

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
 * C→S packet — requests the server to open UnholyScrollFocusMenu for the player's scroll.
 *
 * Synchronization strategy:
 * - The same {@code scrollStack} reference is used in BOTH {@link #handle} (client-sync side)
 *   and {@link #createMenu} (server-open side), so the menu works on the scroll whose NBT
 *   was synced to the client.
 * - A fresh random UUID is used as the NBT cache key each time.
 * - All stack fetching happens in {@link #handle}; the {@link #createMenu} callback is pure.
 */
public class PacketOpenUnholyScrollFocus {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** No-op encoder for the menu-open request. */
    public static void encode(PacketOpenUnholyScrollFocus packet, FriendlyByteBuf buf) {
        // No data needed
    }

    /** Reconstructs the menu-open request. */
    public static PacketOpenUnholyScrollFocus decode(FriendlyByteBuf buf) {
        // The packet carries no data; each request decodes to a fresh empty instance.
        return new PacketOpenUnholyScrollFocus();
    }

    /**
     * Resolves the authoritative Focus item and opens the matching menu instance.
     */
    public static void handle(PacketOpenUnholyScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            // Ignored without any log or reply while a cast is in progress.
            if (UnholyScrollCastTracker.isCasting(player)) return; // Locked while casting
            // Looked up before branching, but used only when no UnholyScrollMenu is open.
            ItemStack curiosScroll = PacketUnholyScrollCast.findUnholyScrollInCurios(player);
            AbstractContainerMenu open = player.f_36096_;
            ItemStack scrollStack;
            // Priority: the stack behind an open UnholyScrollMenu, then curios, then m_21205_,
            // then m_21206_.
            if (open instanceof UnholyScrollMenu scrollMenu) {
                // A stale menu stack ends the request here; it does not fall back to curios or
                // hands.
                if (!UnholyScrollFocusMenu.isStackPresent(player, scrollMenu.getScrollStack())) return;
                scrollStack = scrollMenu.getScrollStack();
            } else if (!curiosScroll.m_41619_()) {
                scrollStack = curiosScroll;
            } else if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21206_();
            } else {
                // Falling through to the empty stack lets the single check below handle "nothing
                // found".
                scrollStack = ItemStack.f_41583_;
            }
            if (scrollStack.m_41619_()) {
                LOGGER.warn("[UnholyScrollFocus] No UnholyScroll found for player {}", player.m_7755_().getString());
                return;
            }
            java.util.UUID cacheKey = java.util.UUID.randomUUID();
            // Sent before openScreen so the synced tag precedes the screen's extra data, which
            // carries the same key.
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(cacheKey, scrollStack.m_41739_(new CompoundTag()))
            );
            NetworkHooks.openScreen(player,
                new SimpleMenuProvider(
                    (id, inv, p) -> createMenu(id, inv, scrollStack),
                    Component.m_237115_("container.unholy_scroll_focus")
                ),
                buf -> buf.m_130077_(cacheKey)
            );
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Creates the focus menu backed by the cached scroll stack.
     */
    private static AbstractContainerMenu createMenu(int id, Inventory inv, ItemStack scrollStack) {
        // Must stay free of lookups: it runs inside the menu provider and gets only the stack
        // chosen in handle.
        return new UnholyScrollFocusMenu(id, inv, scrollStack);
    }

    /**
     * Requests the server to open the Focus menu from the client.
     */
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollFocus());
    }
}
