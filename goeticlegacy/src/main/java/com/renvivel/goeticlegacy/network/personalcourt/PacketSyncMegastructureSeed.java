/*
 * The constructor rejects any layout version MegastructureField does not support. Decode goes
 * through that constructor, so an unsupported version from the wire fails while decoding rather
 * than reaching the handler. handle queues the installed consumer on the network context's work
 * queue, and the server side only calls send.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server→client megastructure layout seed plus layout version.
 * The client handler is a no-op until one is installed.
 */
public record PacketSyncMegastructureSeed(long worldSeed, int layoutVersion) {
    /**
     * Volatile so that a handler installed on one thread is seen by the thread that later runs the
     * queued work.
     */
    private static volatile Consumer<PacketSyncMegastructureSeed> clientHandler = msg -> {};

    public PacketSyncMegastructureSeed {
        if (!MegastructureField.isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("Unsupported megastructure layout " + layoutVersion);
        }
    }

    public static void installClientHandler(Consumer<PacketSyncMegastructureSeed> handler) {
        // A null handler is refused here, so handle never calls through a null consumer.
        clientHandler = Objects.requireNonNull(handler);
    }

    public static void send(ServerPlayer player, long worldSeed, int layoutVersion) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncMegastructureSeed(worldSeed, layoutVersion));
    }

    public static void encode(PacketSyncMegastructureSeed msg, FriendlyByteBuf buf) {
        // The seed is written first and the version second, and decode reads them in the same
        // order.
        buf.writeLong(msg.worldSeed);
        buf.m_130130_(msg.layoutVersion);
    }

    public static PacketSyncMegastructureSeed decode(FriendlyByteBuf buf) {
        return new PacketSyncMegastructureSeed(buf.readLong(), buf.m_130242_());
    }

    public static void handle(PacketSyncMegastructureSeed msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> clientHandler.accept(msg));
        context.setPacketHandled(true);
    }
}
