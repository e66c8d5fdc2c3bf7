/*
 * A server-to-client packet carrying the entity id of the player whose cube ability fired. encode
 * and decode move that single int in the same order. handle passes the id to
 * ClientDistUtil.handleNightCubeActiveEffect on the receiving side's main thread.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketNightCubeActiveEffect
{
    private final int playerEntityId;

    public PacketNightCubeActiveEffect(int playerEntityId)
    {
        this.playerEntityId = playerEntityId;
    }

    public static void encode(PacketNightCubeActiveEffect msg, FriendlyByteBuf buf)
    {
        buf.writeInt(msg.playerEntityId);
    }

    public static PacketNightCubeActiveEffect decode(FriendlyByteBuf buf)
    {
        return new PacketNightCubeActiveEffect(buf.readInt());
    }

    public static void handle(PacketNightCubeActiveEffect msg, Supplier<NetworkEvent.Context> ctx)
    {
        // The id is read from msg inside the queued lambda, after decoding has finished.
        ctx.get().enqueueWork(() -> ClientDistUtil.handleNightCubeActiveEffect(msg.playerEntityId));
        ctx.get().setPacketHandled(true);
    }
}
