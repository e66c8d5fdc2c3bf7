package com.renvivel.goeticlegacy.network.holyarmor;

import com.renvivel.goeticlegacy.event.attribute.HolyArmorDOTHandler;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request, sent on each press of the holy DoT key, to switch the sender's
 * damage-over-time deferral on or off. Carries no data.
 */
public class PacketHolyDotToggle {

    public PacketHolyDotToggle() {
    }

    public static void encode(PacketHolyDotToggle msg, FriendlyByteBuf buf) {
    }

    public static PacketHolyDotToggle decode(FriendlyByteBuf buf) {
        return new PacketHolyDotToggle();
    }

    public static void handle(PacketHolyDotToggle msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // The flag that HolyArmorProtectionHandler and HolyArmorDOTHandler read; a missing key
            // reads as off.
            CompoundTag data = player.getPersistentData();
            data.m_128379_("holyDotEnabled", !data.m_128471_("holyDotEnabled"));
            HolyArmorDOTHandler.syncToClient(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
