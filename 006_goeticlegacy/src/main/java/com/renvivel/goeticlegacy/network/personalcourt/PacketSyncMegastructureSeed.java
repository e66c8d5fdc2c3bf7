/*
 * Carries the server's world seed to one client, where the handler passes it to
 * MegastructureProxyRenderer.setSyncedSeed. send targets a single player, encode and decode move
 * the seed as one long, and handle queues the update on the main thread.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.renvivel.goeticlegacy.client.megastructure.MegastructureProxyRenderer;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Syncs the server world seed to the client for the megastructure proxy renderer.
 */
public class PacketSyncMegastructureSeed {

    private final long worldSeed;

    public PacketSyncMegastructureSeed(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public static void send(ServerPlayer player, long worldSeed) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketSyncMegastructureSeed(worldSeed));
    }

    public static void encode(PacketSyncMegastructureSeed msg, FriendlyByteBuf buf) {
        // Written as eight bytes, so the full 64-bit seed arrives unchanged.
        buf.writeLong(msg.worldSeed);
    }

    public static PacketSyncMegastructureSeed decode(FriendlyByteBuf buf) {
        return new PacketSyncMegastructureSeed(buf.readLong());
    }

    public static void handle(PacketSyncMegastructureSeed msg, Supplier<NetworkEvent.Context> ctx) {
        // The DistExecutor guard keeps the client-only renderer from being called when this
        // handler runs on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MegastructureProxyRenderer.setSyncedSeed(msg.worldSeed)));
        ctx.get().setPacketHandled(true);
    }
}
