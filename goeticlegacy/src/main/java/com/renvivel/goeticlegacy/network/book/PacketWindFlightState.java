/*
 * Server-to-client projection of a player's wind-flight state: the player UUID, dimension, token,
 * revision and remaining ticks. decode rejects a revision of zero or less and remaining ticks
 * outside 0..100. handle queues accepted client-bound packets for ClientDistUtil on the main
 * thread, but only on a client distribution.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketWindFlightState(
        UUID player,
        ResourceLocation dimension,
        UUID token,
        long revision,
        int remainingTicks) {

    public static void encode(PacketWindFlightState packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.player);
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.token);
        buffer.writeLong(packet.revision);
        buffer.m_130130_(packet.remainingTicks);
    }

    public static PacketWindFlightState decode(FriendlyByteBuf buffer) {
        UUID player = buffer.m_130259_();
        ResourceLocation dimension = buffer.m_130281_();
        UUID token = buffer.m_130259_();
        long revision = buffer.readLong();
        int remainingTicks = buffer.m_130242_();
        // For example, revision 1 with 100 ticks passes, while revision 0 or a count of 101 throws
        // and discards the packet before handle.
        if (revision <= 0 || remainingTicks < 0 || remainingTicks > 100) {
            throw new IllegalArgumentException("Invalid wind flight projection");
        }
        return new PacketWindFlightState(player, dimension, token, revision, remainingTicks);
    }

    public static void handle(
            PacketWindFlightState packet,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // A packet arriving server-bound queues no work but is still marked handled below.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    ClientDistUtil.receiveWindFlightState(packet);
                }
            });
        }
        context.setPacketHandled(true);
    }
}
