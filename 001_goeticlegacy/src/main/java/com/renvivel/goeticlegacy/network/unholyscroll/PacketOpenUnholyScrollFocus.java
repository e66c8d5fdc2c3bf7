/*
 * Handles a client request with no payload that asks to open the scroll focus screen on the
 * server. The handler runs on the server thread and ignores the request while the player is
 * mid-cast. It then picks the scroll stack: the one behind an open UnholyScrollMenu, or else the
 * first equipped curio scroll, falling back to two player stacks. It syncs that stack's NBT to the
 * client under a fresh random key, then opens UnholyScrollFocusMenu with the same key written into
 * the screen data.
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

public class PacketOpenUnholyScrollFocus {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The packet has no fields, so nothing is written, and decode matches this by reading nothing.
     */
    public static void encode(PacketOpenUnholyScrollFocus msg, FriendlyByteBuf buf) {
    }

    public static PacketOpenUnholyScrollFocus decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollFocus();
    }

    public static void handle(PacketOpenUnholyScrollFocus msg, Supplier<NetworkEvent.Context> ctx) {
        // Player, menu and inventory work is queued onto the main thread rather than done on the
        // network thread; the packet is marked handled at once, before that work runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // A request to open the focus screen during a tracked cast is dropped.
            if (UnholyScrollCastTracker.isCasting(player)) {
                return;
            }

            ItemStack stack;
            AbstractContainerMenu menu = player.f_36096_;

            // When the scroll menu is open, its own stack is reused only if isStackPresent
            // confirms the player still has it; otherwise the request ends without searching
            // elsewhere.
            if (menu instanceof UnholyScrollMenu usMenu) {
                if (UnholyScrollFocusMenu.isStackPresent(player, usMenu.getScrollStack())) {
                    stack = usMenu.getScrollStack();
                } else {
                    return;
                }
            } else {
                stack = PacketUnholyScrollCast.findUnholyScrollInCurios(player);

                // Curios are searched first, and only when that search gives an empty result are
                // the two player stacks tried, m_21205_ before m_21206_.
                if (stack.m_41619_()) {
                    if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                        stack = player.m_21205_();
                    } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                        stack = player.m_21206_();
                    }
                }
            }

            if (stack.m_41619_()) {
                LOGGER.warn("[UnholyScrollFocus] No UnholyScroll found for player {}", player.m_7755_().getString());
                return;
            }

            // A new key is made for each opening, so two openings never share one.
            UUID cacheKey = UUID.randomUUID();

            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(cacheKey, stack.m_41739_(new CompoundTag()))
            );

            // Copied into an effectively final local because stack is assigned on several branches
            // and the lambda cannot capture it as it is.
            ItemStack finalStack = stack;
            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new UnholyScrollFocusMenu(id, inv, finalStack),
                            Component.m_237115_("container.unholy_scrow_focus")
                    ),
                    buf -> buf.m_130077_(cacheKey)
            );
        });
        ctx.get().setPacketHandled(true);
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollFocus());
    }
}
