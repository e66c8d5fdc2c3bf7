/*
 * Server handler that opens the container screen of the sender's Echoes Pack and then sends the
 * pack's contents to that client. findEchoesPack searches the Curios slots first and then the main
 * inventory, and returns the empty stack if nothing is found. The pack's item handler is bound to
 * the player before the menu is built. The handler's serialized NBT is sent twice: once as extra
 * data when the screen opens, and again in a PacketSyncEchoesPackContents when the pack has a
 * uuid. The request itself has no payload.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackContainer;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketOpenEchoesPack {
    public static void encode(PacketOpenEchoesPack msg, FriendlyByteBuf buf) {}

    public static PacketOpenEchoesPack decode(FriendlyByteBuf buf) {
        return new PacketOpenEchoesPack();
    }

    public static void handle(PacketOpenEchoesPack msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack packStack = findEchoesPack(player);
            // The search returns the empty-stack constant when no pack is found, so this check
            // covers the case where the player has no pack.
            if (packStack.m_41619_()) return;

            EchoesPackItemHandler handler = EchoesPackItemHandler.get(packStack);
            if (handler == null) return;
            // Binding happens before the menu is created, so the container receives a handler that
            // is already tied to this player.
            handler.bindPlayer(player);

            // The container wraps the same handler and stack that the search returned, and the
            // handler's serialized NBT is written into the opening buffer for the client-side
            // menu.
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, inv, p) -> new EchoesPackContainer(id, inv, handler, packStack),
                    packStack.m_41786_()),
                    buf -> buf.m_130079_(handler.serializeNBT()));

            // Sync to client
            String uuid = EchoesPackItem.getPackUuid(packStack);
            // A pack without a uuid still opens, but the separate contents sync is skipped.
            if (uuid != null) {
                // The sync goes only to the player who sent the request.
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new PacketSyncEchoesPackContents(uuid, handler.serializeNBT()));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Locate the Echoes Pack ItemStack belonging to a player.
     * Priority: Curios slots → main inventory.
     */
    private static ItemStack findEchoesPack(ServerPlayer player) {
        // Check Curios slots
        LazyOptional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
        // An absent Curios capability resolves to null, and the search then moves on to the main
        // inventory.
        ICuriosItemHandler curiosInv = opt.resolve().orElse(null);
        if (curiosInv != null) {
            List<SlotResult> results = curiosInv.findCurios(stack -> stack.m_41720_() instanceof EchoesPackItem);
            // If several packs match in Curios slots, the first result is used.
            if (!results.isEmpty()) return results.get(0).stack();
        }

        // Fallback: check main inventory
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack s = player.m_150109_().f_35974_.get(i);
            if (s.m_41720_() instanceof EchoesPackItem) return s;
        }
        return ItemStack.f_41583_;
    }
}
