/*
 * Carries one int message id from the server to a single client, where it is handed to the open
 * NightCubeScreen. sendToPlayer builds the packet and routes it. encode and decode write and read
 * the id as a plain int, so both sides must agree on that pair.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketNightCubeMessage {
    private final int messageId;

    public PacketNightCubeMessage(int messageId) {
        this.messageId = messageId;
    }

    public static void encode(PacketNightCubeMessage packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.messageId);
    }

    public static PacketNightCubeMessage decode(FriendlyByteBuf buf) {
        return new PacketNightCubeMessage(buf.readInt());
    }

    public static void handle(PacketNightCubeMessage packet, Supplier<NetworkEvent.Context> context) {
        // The screen check runs in the queued main-thread task rather than on the network thread;
        // if another screen or none is open by then, the id is dropped.
        context.get().enqueueWork(() -> handleClient(packet.messageId));
        context.get().setPacketHandled(true);
    }

    private static void handleClient(int messageId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof NightCubeScreen screen) {
            screen.receiveNightCubeMessage(messageId);
        }
    }

    public static void sendToPlayer(ServerPlayer player, int messageId) {
        // Routes through ModNetwork.INSTANCE to this one player's connection only.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketNightCubeMessage(messageId));
    }
}
