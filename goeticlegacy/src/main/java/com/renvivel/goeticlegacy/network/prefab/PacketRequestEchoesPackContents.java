/*
 * Lets a client ask the server for the contents of the player's Echoes pack. The request has no
 * payload. The handler finds a pack stack, first in Curios slots and then in the player's f_35974_
 * list, gets its EchoesPackItemHandler and binds it to the player. It then sends a
 * PacketSyncEchoesPackContents holding the pack's UUID and serialized handler back to that player
 * only.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketRequestEchoesPackContents {
    /**
     * There are no fields: encode writes nothing and decode builds a fresh instance, because the
     * request itself is the whole message.
     */
    public static void encode(PacketRequestEchoesPackContents msg, FriendlyByteBuf buf) {}
    public static PacketRequestEchoesPackContents decode(FriendlyByteBuf buf) { return new PacketRequestEchoesPackContents(); }

    public static void handle(PacketRequestEchoesPackContents msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack packStack = findEchoesPack(player);
            if (packStack.m_41619_()) return;

            EchoesPackItemHandler handler = EchoesPackItemHandler.get(packStack);
            if (handler == null) return;

            handler.bindPlayer(player);

            // A pack without a UUID gets no reply, since the sync packet needs it alongside the
            // contents.
            String uuid = EchoesPackItem.getPackUuid(packStack);
            if (uuid == null) {
                return;
            }

            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncEchoesPackContents(uuid, handler.serializeNBT())
            );
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Returns the first match, and a Curios slot wins over the inventory list. If no Curios
     * inventory resolves, the scan goes straight to the list. With no match it returns
     * ItemStack.f_41583_, which the caller tests with m_41619_.
     */
    private static ItemStack findEchoesPack(ServerPlayer player) {
        LazyOptional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
        ICuriosItemHandler curiosInv = opt.resolve().orElse(null);
        if (curiosInv != null) {
            List<SlotResult> results = curiosInv.findCurios(s -> s.m_41720_() instanceof EchoesPackItem);
            if (!results.isEmpty()) return results.get(0).stack();
        }
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack s = player.m_150109_().f_35974_.get(i);
            if (s.m_41720_() instanceof EchoesPackItem) return s;
        }
        return ItemStack.f_41583_;
    }
}
