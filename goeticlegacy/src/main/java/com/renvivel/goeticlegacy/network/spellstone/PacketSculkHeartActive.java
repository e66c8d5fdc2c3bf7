/*
 * Carries an empty client-to-server request that makes the server fire the sculk heart's sonic
 * boom for the sender. sendToServer posts it through ModNetwork, and encode and decode move no
 * bytes. On the server, handle finds a heart with findSculkHeart, checks the item's cooldown and
 * then sets it, and finally calls SculkHeartHandler.fireSonicBoom.
 */
package com.renvivel.goeticlegacy.network.spellstone;

import com.renvivel.goeticlegacy.common.item.curios.SculkHeartItem;
import com.renvivel.goeticlegacy.event.spellstone.SculkHeartHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Client -> Server request to emit the sculk heart's sonic boom.
 *
 * <p>The server finds the first sculk heart curio in the spellstone slots
 * and requires the vanilla cooldown manager to allow another use. The boom
 * itself is fired by {@link SculkHeartHandler#fireSonicBoom}.
 */
public class PacketSculkHeartActive {
    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketSculkHeartActive());
    }

    public static void encode(PacketSculkHeartActive msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static PacketSculkHeartActive decode(FriendlyByteBuf buf) {
        return new PacketSculkHeartActive();
    }

    public static void handle(PacketSculkHeartActive msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued instead of run inline so that the curio lookup and the cooldown
        // update run on the server thread. The packet is marked handled right after queuing.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ItemStack heartStack = findSculkHeart(player);
            if (heartStack.m_41619_()) return;
            // The cooldown is keyed by the heart's item and not by the stack, so every sculk heart
            // stack shares it. A heart that is still cooling down drops the request with no reply.
            if (player.m_36335_().m_41519_(heartStack.m_41720_())) return;

            // The cooldown of 80 is set before firing, so a second request queued behind this one
            // already sees it.
            player.m_36335_().m_41524_(heartStack.m_41720_(), 80);
            SculkHeartHandler.fireSonicBoom(player);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Scans only the spellstone slot group, in slot order, and returns the first stack whose item
     * is a SculkHeartItem. If there is no curios inventory, no spellstone group or no match, it
     * returns ItemStack.f_41583_.
     */
    private static ItemStack findSculkHeart(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    ICurioStacksHandler stacksHandler = inv.getCurios().get("spellstone");
                    if (stacksHandler == null) return ItemStack.f_41583_;
                    IDynamicStackHandler stackHandler = stacksHandler.getStacks();
                    for (int i = 0; i < stackHandler.getSlots(); i++) {
                        ItemStack stack = stackHandler.getStackInSlot(i);
                        if (stack.m_41720_() instanceof SculkHeartItem) return stack;
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }
}
