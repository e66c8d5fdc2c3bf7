/*
 * Client-to-server request, with an empty payload, to open the night cube menu. On the server, the
 * handler finds a NightCubeItem among the sender's equipped Curios slots and hands that stack to
 * NightCubeSessionService.open. Nothing happens when there is no sender or the lookup comes back
 * with the fallback stack.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;

public class PacketOpenNightCubeMenu {

    public static void encode(PacketOpenNightCubeMenu packet, FriendlyByteBuf buf) {}
    public static PacketOpenNightCubeMenu decode(FriendlyByteBuf buf) { return new PacketOpenNightCubeMenu(); }

    public static void handle(PacketOpenNightCubeMenu packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Read inside the queued task and checked for null so that a missing sender is skipped
            // instead of failing.
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            ItemStack nightCubeStack = findNightCubeInCurios(player);
            // Stops before opening a session when the curio search produced the fallback stack.
            if (nightCubeStack.m_41619_()) return;
            NightCubeSessionService.open(player, nightCubeStack, true, -1);
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Scans equipped curio slots in index order and returns the first NightCubeItem stack, so the
     * lowest slot wins when several are worn. It returns the fallback stack when no slot matches
     * or the player has no Curios inventory.
     */
    private static ItemStack findNightCubeInCurios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                        if (stack.m_41720_() instanceof NightCubeItem) return stack;
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    /**
     * Sends a new empty instance; the receiver takes the player from the network context, not from
     * the payload.
     */
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenNightCubeMenu());
    }
}
