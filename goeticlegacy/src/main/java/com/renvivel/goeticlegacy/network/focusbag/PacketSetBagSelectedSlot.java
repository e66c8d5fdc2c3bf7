/*
 * Sends the client's chosen slot for a bound focus bag to the server, where it is stored on the
 * bag. The server finds the player's wand, reads the stack in slot 0 of the wand's item handler,
 * and proceeds only if that stack is a BoundFocusBagItem. Slot values outside 0 to 19 are ignored
 * without error, leaving the earlier selection in place.
 */
package com.renvivel.goeticlegacy.network.focusbag;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketSetBagSelectedSlot {
    private final int slot;

    public PacketSetBagSelectedSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Client-side entry point that wraps the slot in a packet and sends it to the server.
     */
    public static void send(int slot) {
        ModNetwork.INSTANCE.sendToServer(new PacketSetBagSelectedSlot(slot));
    }

    public static void encode(PacketSetBagSelectedSlot msg, FriendlyByteBuf buf) {
        // The slot is written as a fixed four-byte int, and decode must read it back with readInt
        // to match.
        buf.writeInt(msg.slot);
    }

    public static PacketSetBagSelectedSlot decode(FriendlyByteBuf buf) {
        return new PacketSetBagSelectedSlot(buf.readInt());
    }

    public static void handle(PacketSetBagSelectedSlot msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack wand = WandUtil.findWand(player);
            // When WandUtil finds no wand it yields an empty stack, so there is nothing to update.
            if (wand.m_41619_()) return;

            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            // The bag is looked for only in slot 0 of the wand's handler; a bag anywhere else is
            // not affected.
            ItemStack bagStack = wandHandler.getStackInSlot(0);
            if (bagStack.m_41619_() || !(bagStack.m_41720_() instanceof BoundFocusBagItem)) return;

            // The range is 0 to 19 inclusive; for example, 20 or -1 is dropped.
            if (msg.slot >= 0 && msg.slot < 20) {
                BoundFocusBagItem.setSelectedSlot(bagStack, msg.slot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
