/*
 * Server-to-client projection of a player's shadow state: the player UUID, dimension, revision,
 * remaining ticks, hand and a flight flag. decode rejects remaining-tick counts outside 0..600.
 * handle queues accepted packets for VizierShadowClientBridge on the main thread, but only when
 * they arrive client-bound on a client distribution.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.client.book.VizierShadowClientBridge;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketVizierShadow(
        UUID player,
        ResourceLocation dimension,
        long revision,
        int remainingTicks,
        InteractionHand hand,
        boolean flightEnabled) {

    /**
     * The field order here must match decode exactly. hand is written with m_130068_ and read back
     * with m_130066_ against InteractionHand.class.
     */
    public static void encode(PacketVizierShadow packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.player);
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.revision);
        buffer.m_130130_(packet.remainingTicks);
        buffer.m_130068_(packet.hand);
        buffer.writeBoolean(packet.flightEnabled);
    }

    public static PacketVizierShadow decode(FriendlyByteBuf buffer) {
        UUID player = buffer.m_130259_();
        ResourceLocation dimension = buffer.m_130281_();
        long revision = buffer.readLong();
        int remainingTicks = buffer.m_130242_();
        // Throwing inside decode rejects the whole packet, so counts such as -1 or 601 never reach
        // handle, while 0 and 600 pass.
        if (remainingTicks < 0 || remainingTicks > 600) {
            throw new IllegalArgumentException("Invalid shadow projection");
        }
        InteractionHand hand = buffer.m_130066_(InteractionHand.class);
        return new PacketVizierShadow(
                player,
                dimension,
                revision,
                remainingTicks,
                hand,
                buffer.readBoolean());
    }

    public static void handle(
            PacketVizierShadow packet,
            Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context sideContext = context.get();
        // A packet that arrives on the server side is marked handled and dropped without running
        // any client code.
        if (sideContext.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            sideContext.setPacketHandled(true);
            return;
        }
        sideContext.enqueueWork(() -> {
            // The distribution check keeps the client-only bridge from being touched when the
            // queued work runs outside a client.
            if (FMLEnvironment.dist.isClient()) VizierShadowClientBridge.receive(packet);
        });
        sideContext.setPacketHandled(true);
    }
}
