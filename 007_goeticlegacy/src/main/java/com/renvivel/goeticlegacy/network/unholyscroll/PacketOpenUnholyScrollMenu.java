/*
 * Opens the scroll menu on the server when a client asks for it. The client sends an empty message
 * through sendToServer. On the server, handle picks a scroll stack and pushes that stack's saved
 * tag to the same player under a fresh random key. It then opens the menu with that key written
 * into the screen's extra data, so the client can pair the tag with the screen.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.EquippedUnholyScroll;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketOpenUnholyScrollMenu {
    public static void encode(PacketOpenUnholyScrollMenu packet, FriendlyByteBuf buf) {
        // no data
    }

    public static PacketOpenUnholyScrollMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollMenu();
    }

    public static void handle(PacketOpenUnholyScrollMenu packet, Supplier<NetworkEvent.Context> context) {
        // Work is queued onto the main server thread because it reads the player's open menu and
        // inventory. setPacketHandled below runs at once on the network thread.
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;

            ItemStack scrollStack;

            // Sources are tried in this order: an open focus menu, then the main hand, then the
            // offhand, then the equipped scroll. If the focus menu is open but no longer valid,
            // the method stops here instead of falling through to the hands.
            if (player.containerMenu instanceof UnholyScrollFocusMenu focusMenu) {
                if (!focusMenu.stillValid(player)) return;
                scrollStack = focusMenu.getScrollStack();
            } else if (player.getMainHandItem().getItem() instanceof UnholyScrollItem) {
                scrollStack = player.getMainHandItem();

            } else if (player.getOffhandItem().getItem() instanceof UnholyScrollItem) {
                scrollStack = player.getOffhandItem();

            } else {
                scrollStack = EquippedUnholyScroll.find(player).stack();
            }

            // Nothing opens when no source yields a scroll.
            if (scrollStack.isEmpty()) return;

            UUID cacheKey = UUID.randomUUID();
            // The sync message is sent before the screen is opened, so it goes out ahead of the
            // open-screen message that carries the same key.
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(cacheKey, scrollStack.save(new net.minecraft.nbt.CompoundTag()))
            );

            net.minecraftforge.network.NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (windowId, inventory, p) -> new UnholyScrollMenu(windowId, inventory, scrollStack),
                    Component.translatable("container.unholy_scrow")
            ), buf -> buf.writeUUID(cacheKey));
        });
        context.get().setPacketHandled(true);
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
    }
}
