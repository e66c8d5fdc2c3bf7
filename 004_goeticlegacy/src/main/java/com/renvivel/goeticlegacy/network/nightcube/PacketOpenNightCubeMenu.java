/*
 * Lets a client ask the server to open the menu of a NightCube worn in a Curios slot. The packet
 * carries no data, so the server finds the equipped cube itself. If one is found, the server opens
 * a NightCubeMenu and writes the cube's open data into the screen buffer through
 * NightCubeItem.writeMenuOpenData. sendToServer is the client-side way to send this request.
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

/**
 * Packet sent from client to server to open the menu of the equipped NightCube.
 */
public class PacketOpenNightCubeMenu {

    public static void encode(PacketOpenNightCubeMenu packet, FriendlyByteBuf buf) {
        // No data needed - the server will find the NightCube itself
    }

    public static PacketOpenNightCubeMenu decode(FriendlyByteBuf buf) {
        return new PacketOpenNightCubeMenu();
    }

    /**
     * The lookup and the opening of the menu are queued onto the server thread, and the packet is
     * marked handled immediately.
     */
    public static void handle(PacketOpenNightCubeMenu packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Find the NightCube in curios slots
            ItemStack nightCubeStack = findNightCubeInCurios(player);

            if (nightCubeStack.m_41619_()) {
                // Player no longer has a NightCube equipped
                return;
            }

            // Open the NightCube menu
            NetworkHooks.openScreen(player, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237115_("container.night_cube");
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player playerEntity) {
                    // The menu is built with -1 and true, and the same -1 is passed to
                    // writeMenuOpenData, so the server menu and the client's open data agree on
                    // that argument.
                    return new NightCubeMenu(windowId, playerInventory,
                            -1, true
                    );
                }
            }, buf -> NightCubeItem.writeMenuOpenData(buf, nightCubeStack,
                    -1, player));
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Scans the equipped curio slots in order and returns the first NightCube stack found. It
     * returns the empty stack when no cube is worn or the player has no curios inventory.
     */
    private static ItemStack findNightCubeInCurios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).map(curios -> {
            for (int i = 0; i < curios.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = curios.getEquippedCurios().getStackInSlot(i);
                if (stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    // Send method for client to use
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenNightCubeMenu());
    }
}
