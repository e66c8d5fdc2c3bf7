/*
 * The server sends a single int message id to one player. sendToPlayer targets exactly that player
 * with PacketDistributor.PLAYER. On arrival, the id is handed to
 * ClientDistUtil.handleNightCubeMessage on the main thread. encode and decode carry only that int,
 * so sender and receiver must agree on what each id means.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends a message ID to the client.
 */
public class PacketNightCubeMessage
{
    private final int messageId;

    public PacketNightCubeMessage(int messageId)
    {
        this.messageId = messageId;
    }

    public static void encode(PacketNightCubeMessage packet, FriendlyByteBuf buf)
    {
        buf.writeInt(packet.messageId);
    }

    public static PacketNightCubeMessage decode(FriendlyByteBuf buf)
    {
        return new PacketNightCubeMessage(buf.readInt());
    }

    public static void handle(PacketNightCubeMessage packet, Supplier<NetworkEvent.Context> context)
    {
        context.get().enqueueWork(() ->
        {
            // The client handler runs only when this packet is received on the client. A copy that
            // reaches the server is marked handled and otherwise ignored.
            if (context.get().getDirection().getReceptionSide().isClient())
            {
                ClientDistUtil.handleNightCubeMessage(packet.messageId);
            }
        });
        context.get().setPacketHandled(true);
    }

    public static void sendToPlayer(ServerPlayer player, int messageId)
    {
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketNightCubeMessage(messageId));
    }
}
