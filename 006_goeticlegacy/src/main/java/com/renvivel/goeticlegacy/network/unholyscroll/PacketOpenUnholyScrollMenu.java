/*
 * Lets the client ask the server, with an empty packet, to open the unholy scroll menu. On the
 * main thread the server finds an UnholyScrollItem stack on the sending player and sends that
 * stack's tag to the same player in a PacketSyncScrollNbt under a new random UUID. It then opens
 * an UnholyScrollMenu built on the server's stack and writes the same UUID into the screen's extra
 * data, so the client can match the two. sendToServer is the client-side entry point.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketOpenUnholyScrollMenu {

    /**
     * The packet is a bare signal: nothing is written, and decode reads nothing and builds a new
     * instance.
     */
    public static void encode(PacketOpenUnholyScrollMenu packet, FriendlyByteBuf buf) {
    }

    public static PacketOpenUnholyScrollMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenUnholyScrollMenu();
    }

    public static void handle(PacketOpenUnholyScrollMenu packet, Supplier<NetworkEvent.Context> context) {
        // enqueueWork queues the search and the screen opening onto the main thread;
        // setPacketHandled below runs at once, outside that task.
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;

            // 1. Main Hand or Offhand
            ItemStack scrollStack;
            if (player.m_21205_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof UnholyScrollItem) {
                scrollStack = player.m_21206_();
            } else {
                // 2. Search Curios slots
                scrollStack = CuriosApi.getCuriosInventory(player).map(cap -> {
                    ICuriosItemHandler inv = cap;
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                        if (stack.m_41720_() instanceof UnholyScrollItem) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                }).orElse(ItemStack.f_41583_);
            }

            // When no scroll is found, nothing is synced or opened, and nothing is logged.
            if (scrollStack.m_41619_()) return;

            UUID cacheKey = UUID.randomUUID();
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollNbt(cacheKey, scrollStack.m_41739_(new CompoundTag()))
            );

            NetworkHooks.openScreen(
                player,
                new SimpleMenuProvider(
                    (id, inv, p) -> new UnholyScrollMenu(id, inv, scrollStack),
                    Component.m_237115_("container.unholy_scroll")
                ),
                buf -> buf.m_130077_(cacheKey)
            );
        });
        context.get().setPacketHandled(true);
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
    }
}
