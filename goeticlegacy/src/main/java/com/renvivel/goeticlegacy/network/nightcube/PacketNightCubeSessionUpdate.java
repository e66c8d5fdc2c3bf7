/*
 * Wraps a session result as an unsolicited state push to one client, reusing
 * PacketNightCubeSessionResult's wire format unchanged. The constructor accepts only snapshots
 * with requestId 0 that report success, and decode goes through it too.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketNightCubeSessionUpdate(PacketNightCubeSessionResult snapshot) {

    /**
     * Rejects null, any nonzero requestId and any failed result, so a snapshot with requestId 7
     * throws here on either side.
     */
    public PacketNightCubeSessionUpdate(PacketNightCubeSessionResult snapshot) {
        if (snapshot == null || snapshot.requestId() != 0L || !snapshot.success())
            throw new IllegalArgumentException("Expected a state projection, not an action result");
        this.snapshot = snapshot;
    }

    public static void encode(PacketNightCubeSessionUpdate message, FriendlyByteBuf buf) {
        PacketNightCubeSessionResult.encode(message.snapshot, buf);
    }

    public static PacketNightCubeSessionUpdate decode(FriendlyByteBuf buf) {
        // Because decoding calls the checking constructor, a received stream whose snapshot breaks
        // the rule throws during decode.
        return new PacketNightCubeSessionUpdate(PacketNightCubeSessionResult.decode(buf));
    }

    public static void handle(PacketNightCubeSessionUpdate message, Supplier<NetworkEvent.Context> context) {
        // The client handler runs later on the main thread; the packet is marked handled straight
        // away.
        context.get().enqueueWork(() -> ClientDistUtil.handleNightCubeSessionUpdate(message));
        context.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer player, PacketNightCubeSessionUpdate message) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
