/*
 * Owns a dedicated channel for starfall boundary packets, separate from ModNetwork and with its
 * own protocol string.
 */
package com.renvivel.goeticlegacy.network.starfall;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StarfallBoundaryNetwork {
    private static final String PROTOCOL = "3";
    /**
     * Because acceptMissingOr is used for both sides, a peer without this channel can still
     * connect, while a peer that has it must report PROTOCOL "3".
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "starfall_boundary"),
            () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL));

    private StarfallBoundaryNetwork() {}

    public static void register() {
        // Registered as message 0 and client-bound only; register must run before any send.
        CHANNEL.registerMessage(0,
                PacketStarfallBoundary.class,
                PacketStarfallBoundary::encode,
                PacketStarfallBoundary::decode,
                PacketStarfallBoundary::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void send(ServerPlayer player, PacketStarfallBoundary packet) {
        // Players whose client lacks the channel are skipped without error, so peers admitted by
        // acceptMissingOr never get a packet they cannot read.
        if (CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.sendTo(packet, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }
}
