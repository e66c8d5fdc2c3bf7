/*
 * Sends a player's shadow state (dimension, revision, remaining ticks, hand, flight flag) to
 * clients. decode checks the tick count as it reads, so a bad value fails during decoding. handle
 * passes only packets arriving in the server-to-client direction on to client code on the main
 * thread.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketVizierShadow(UUID player,
                                 ResourceLocation dimension,
                                 long revision,
                                 int remainingTicks,
                                 InteractionHand hand,
                                 boolean flightEnabled) {
    public static void encode(PacketVizierShadow packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.player);
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.revision);
        buffer.m_130130_(packet.remainingTicks);
        buffer.m_130068_(packet.hand);
        buffer.writeBoolean(packet.flightEnabled);
    }

    /**
     * Fields must be read in exactly the order encode writes them.
     */
    public static PacketVizierShadow decode(FriendlyByteBuf buffer) {
        UUID player = buffer.m_130259_();
        ResourceLocation dimension = buffer.m_130281_();
        long revision = buffer.readLong();
        int remainingTicks = buffer.m_130242_();
        // The allowed range is 0 to 600 inclusive; 601 throws here, so the packet never reaches
        // handle.
        if (remainingTicks < 0 || remainingTicks > 600) {
            throw new IllegalArgumentException("Invalid shadow projection");
        }
        return new PacketVizierShadow(player, dimension, revision, remainingTicks, buffer
                .m_130066_(InteractionHand.class), buffer.readBoolean());
    }

    public static void handle(PacketVizierShadow packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // Packets arriving in any other direction are acknowledged and discarded without touching
        // client code.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        // The work runs later on the main thread; the dist check keeps client-only code off a
        // dedicated server.
        context.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.receiveVizierShadow(packet); });
        context.setPacketHandled(true);
    }
}
