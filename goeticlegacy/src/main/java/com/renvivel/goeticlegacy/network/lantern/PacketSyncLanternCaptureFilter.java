/*
 * Server-to-client copy of a player's blocks-ordinary capture filter flag. send reads the current
 * value from LanternSoulCaptureFilter and targets only that player through ModNetwork. encode and
 * decode carry the flag as one boolean, and handle passes the packet to
 * ClientDistUtil.receiveLanternCaptureFilter on the main thread. PacketLanternCaptureFilter calls
 * send after it applies a change, so the client receives the stored value.
 */
package com.renvivel.goeticlegacy.network.lantern;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureFilter;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class PacketSyncLanternCaptureFilter {
    private final boolean blockOrdinary;

    public PacketSyncLanternCaptureFilter(final boolean blockOrdinary) {
        this.blockOrdinary = blockOrdinary;
    }

    public boolean blockOrdinary() {
        return this.blockOrdinary;
    }

    /**
     * The value is read at call time, so a call made after setBlocksOrdinary sends the new state.
     */
    public static void send(final ServerPlayer player) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncLanternCaptureFilter(LanternSoulCaptureFilter.blocksOrdinary(player)));
    }

    public static void encode(final PacketSyncLanternCaptureFilter packet, final FriendlyByteBuf buf) {
        buf.writeBoolean(packet.blockOrdinary);
    }

    public static PacketSyncLanternCaptureFilter decode(final FriendlyByteBuf buf) {
        return new PacketSyncLanternCaptureFilter(buf.readBoolean());
    }

    /**
     * Work is queued for any direction; only the dist test gates the client call.
     */
    public static void handle(final PacketSyncLanternCaptureFilter packet, final Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.receiveLanternCaptureFilter(packet);
            }
        });
        context.get().setPacketHandled(true);
    }
}
