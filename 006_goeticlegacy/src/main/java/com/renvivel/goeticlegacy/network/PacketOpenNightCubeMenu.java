/*
 * Client-to-server request that opens the Night Cube menu for the sender when a NightCubeItem sits
 * in one of their equipped Curios slots. The packet has no payload. sendToServer posts it, and
 * handle runs on the server's work queue and searches the curios. On a hit it opens NightCubeMenu
 * through NetworkHooks.openScreen, writing -1 into the extra buffer so the client receives the
 * same marker the server passes to the menu.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

import top.theillusivec4.curios.api.CuriosApi;

public class PacketOpenNightCubeMenu {
    public static void encode(PacketOpenNightCubeMenu packet, FriendlyByteBuf buf) {
    }

    public static PacketOpenNightCubeMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenNightCubeMenu();
    }

    public static void handle(PacketOpenNightCubeMenu packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            // getSender is null when no player sent the packet, so there is nobody to open a menu
            // for.
            if (player == null) return;

            // Find Night Cube in Curios slots
            ItemStack nightCubeStack = findNightCubeInCurios(player);
            // When no cube is equipped, no menu opens; the found stack is never handed to the
            // menu, only the -1 marker is.
            if (nightCubeStack.m_41619_()) return;

            NetworkHooks.openScreen(player, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237115_("container.night_cube");
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                    // Slot index -1 marks a Night Cube taken from a Curios slot
                    return new NightCubeMenu(id, inv, -1, true);
                }
            }, buf -> {
                // The client reads this int back when building its side of the menu, so it must
                // stay in step with the -1 given to NightCubeMenu above.
                buf.writeInt(-1); // Special index indicating Curios-based Night Cube
            });
        });
        context.get().setPacketHandled(true);
    }

    private static ItemStack findNightCubeInCurios(ServerPlayer player) {
        // Returns the first matching slot in index order; with no curios inventory, or no match,
        // the fallback ItemStack.f_41583_ comes back instead.
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                if (stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenNightCubeMenu());
    }
}
