/*
 * Lets the client pick a mode for the wild biome staff held in a given hand. On the server, if
 * that hand holds a WildBiomeStaff, the mode byte is stored for the sending player through
 * StaffPreferenceService. Nothing is sent back, and the packet is dropped when there is no sender
 * or the hand holds no staff.
 */
package com.renvivel.goeticlegacy.network.biome;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferenceService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketSetWildBiomeMode {
    /**
     * Mode value as one byte, passed as-is to StaffPreferenceService.update.
     */
    private final byte mode;
    private final boolean isMainHand;

    public PacketSetWildBiomeMode(byte mode, boolean isMainHand) {
        this.mode = mode;
        this.isMainHand = isMainHand;
    }

    public static void encode(PacketSetWildBiomeMode msg, FriendlyByteBuf buf) {
        // Mode byte first, then the hand flag; decode reads them in the same order.
        buf.writeByte(msg.mode);
        buf.writeBoolean(msg.isMainHand);
    }

    public static PacketSetWildBiomeMode decode(FriendlyByteBuf buf) {
        return new PacketSetWildBiomeMode(buf.readByte(), buf.readBoolean());
    }

    public static void handle(PacketSetWildBiomeMode msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            InteractionHand hand = msg.isMainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);
            // Only the item type is checked, and the stack itself is not passed on, because the
            // update is keyed by player.
            if (staff.m_41720_() instanceof WildBiomeStaff) {
                StaffPreferenceService.update(player, 4, msg.mode, 0L);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
