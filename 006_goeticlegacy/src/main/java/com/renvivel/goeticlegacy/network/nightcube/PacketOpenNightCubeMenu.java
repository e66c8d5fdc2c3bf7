/*
 * When the sending player wears a NightCubeItem in any equipped Curios slot, the server opens the
 * night cube menu for them. The client calls sendToServer. The packet has no payload, so encode
 * writes nothing and decode just builds a new instance. On the server, handle queues its work,
 * looks the cube up with findNightCubeInCurios, and opens the menu through NetworkHooks. That call
 * builds a NightCubeMenu on the server and sends the int -1 to the client as extra opening data.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;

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

public class PacketOpenNightCubeMenu
{
    public static void encode(PacketOpenNightCubeMenu packet, FriendlyByteBuf buf)
    {
    }

    public static PacketOpenNightCubeMenu decode(FriendlyByteBuf buf)
    {
        return new PacketOpenNightCubeMenu();
    }

    public static void handle(PacketOpenNightCubeMenu packet, Supplier<NetworkEvent.Context> context)
    {
        // enqueueWork runs the lambda later on the main server thread, so inventory and menu state
        // are touched there. setPacketHandled below runs at once, before the queued work.
        context.get().enqueueWork(() ->
        {
            ServerPlayer player = context.get().getSender();
            // With no sending player attached there is no one to open a menu for, so the work
            // stops.
            if (player == null) return;

            // Find NightCube via Curios
            ItemStack nightCubeStack = findNightCubeInCurios(player);
            // When no cube is found, the finder returns f_41583_, and this check stops before any
            // screen is opened.
            if (nightCubeStack.m_41619_()) return;

            // Open the menu - uses -1 for player's cube slot (Curios slot)
            NetworkHooks.openScreen(player, new MenuProvider()
                    {
                        @Override
                        public Component m_5446_() {
                            return Component.m_237115_("container.night_cube");
                        }

                        @Override
                        public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                            return new NightCubeMenu(id, inv, -1, true);
                        }
                    },
                    // Writer: encode slot index as -1 for Curios
                    buf -> buf.writeInt(-1));
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Unlike the lookup in PacketNightCubeActive, this searches every equipped Curios slot, not
     * one named slot type. It returns the first stack in slot order whose item is a NightCubeItem.
     * If the player has no Curios inventory (an empty Optional) or holds no cube, it returns
     * f_41583_.
     */
    private static ItemStack findNightCubeInCurios(ServerPlayer player)
    {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    // The loop bound is read from getEquippedCurios on each pass. A player wearing
                    // two cubes gets the one in the lower slot index.
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                        if (stack.m_41720_() instanceof NightCubeItem) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                }).orElse(ItemStack.f_41583_);
    }

    public static void sendToServer()
    {
        ModNetwork.INSTANCE
                .sendToServer(new PacketOpenNightCubeMenu());
    }
}
