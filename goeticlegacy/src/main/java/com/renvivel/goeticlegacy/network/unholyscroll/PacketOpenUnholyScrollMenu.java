/*
 * Handles a client request with no payload that asks to open the main unholy scroll screen. On the
 * server thread it picks the scroll stack: the one behind an open UnholyScrollFocusMenu if that
 * menu's m_6875_ check passes, else a held scroll, else the first equipped curio scroll. It then
 * syncs the stack's NBT to the client under a fresh random key and opens UnholyScrollMenu with
 * that key in the screen data. It mirrors PacketOpenUnholyScrollFocus, but has no casting check,
 * so this screen can open mid-cast.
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
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketOpenUnholyScrollMenu {
    public static void encode(PacketOpenUnholyScrollMenu msg, FriendlyByteBuf buf) {
    }

    public static PacketOpenUnholyScrollMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollMenu();
    }

    public static void handle(PacketOpenUnholyScrollMenu msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack stack;
            AbstractContainerMenu menu = player.f_36096_;

            // When the focus screen is open, its stack is reused only if the menu's m_6875_ check
            // passes for this player; otherwise the request ends without searching the player's
            // stacks or curios.
            if (menu instanceof UnholyScrollFocusMenu fmenu) {
                if (fmenu.m_6875_(player)) {
                    stack = fmenu.getScrollStack();
                } else {
                    return;
                }
            } else if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                stack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                stack = player.m_21206_();
            } else {
                // This is the same first-match curio scan as
                // PacketUnholyScrollCast.findUnholyScrollInCurios.
                stack = CuriosApi.getCuriosInventory(player)
                        .map(iCuriosItemHandler -> {
                            ICuriosItemHandler handler = iCuriosItemHandler;
                            for (int i = 0; i < handler.getEquippedCurios().getSlots(); i++) {
                                ItemStack candidate = handler.getEquippedCurios().getStackInSlot(i);
                                if (candidate.m_41720_() instanceof UnholyScrollItem) {
                                    return candidate;
                                }
                            }
                            return ItemStack.f_41583_;
                        })
                        .orElse(ItemStack.f_41583_);
            }

            // If no scroll is found anywhere, the request ends without a log entry, unlike the
            // focus packet.
            if (stack.m_41619_()) {
                return;
            }

            // The NBT goes out before the screen opens, and both messages carry cacheKey, which is
            // the only link between the synced tag and the menu.
            UUID cacheKey = UUID.randomUUID();

            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollNbt(cacheKey, stack.m_41739_(new CompoundTag()))
            );

            ItemStack finalStack = stack;
            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new UnholyScrollMenu(id, inv, finalStack),
                            Component.m_237115_("container.unholy_scrow")
                    ),
                    buf -> buf.m_130077_(cacheKey)
            );
        });
        ctx.get().setPacketHandled(true);
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
    }
}
