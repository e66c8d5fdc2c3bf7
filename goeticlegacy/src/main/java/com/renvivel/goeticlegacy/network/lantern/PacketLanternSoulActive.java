/*
 * Client request that triggers one active lantern soul ability for the sender, chosen from a fixed
 * enum of actions. The action travels as its enum value, and handle passes it to
 * LanternSoulActiveDispatcher.activate on the main thread.
 */
package com.renvivel.goeticlegacy.network.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulActiveDispatcher;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketLanternSoulActive(Action action) {
    /**
     * encode and decode both use this enum class, so client and server need the same set of
     * constants.
     */
    public enum Action {
        CRONE, WITHER, VIZIER, ENDER_DRAGON, DRAGON_DASH, APOSTLE,
        HERESIARCH, BROOD_MOTHER, REDSTONE_GOLEM, MINISTER, ENDER_KEEPER
    }
    public static void encode(final PacketLanternSoulActive packet, final FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action());
    }
    public static PacketLanternSoulActive decode(final FriendlyByteBuf buffer) {
        return new PacketLanternSoulActive(buffer.m_130066_(Action.class));
    }
    public static void handle(final PacketLanternSoulActive packet, final Supplier<NetworkEvent.Context> supplier) {
        final var context = supplier.get();
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // A null sender leaves the task with nothing activated.
            if (player != null) {
                LanternSoulActiveDispatcher.activate(player, packet.action());
            }
        });
        context.setPacketHandled(true);
    }
}
