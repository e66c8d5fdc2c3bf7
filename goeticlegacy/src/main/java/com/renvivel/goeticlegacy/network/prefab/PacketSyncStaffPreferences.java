/*
 * Sends a player's staff preference values, the server's revision for them and the id of the
 * request being acknowledged from the server to that one client. The send methods build the
 * snapshot from StaffPreferences for the given player. On the client, the handler passes the three
 * values to ClientStaffPreferences on the main thread.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends the staff preference snapshot and its server revision to a player.
 */
public class PacketSyncStaffPreferences {
    private final int[] values;
    private final long revision;
    private final long acknowledgedRequestId;

    public PacketSyncStaffPreferences(final int[] values, final long revision, final long acknowledgedRequestId) {
        // A null array becomes empty, and other arrays are cloned, so changing the caller's array
        // later does not alter the packet.
        this.values = values == null ? new int[0] : values.clone();
        this.revision = revision;
        this.acknowledgedRequestId = acknowledgedRequestId;
    }

    public static void send(final ServerPlayer player) {
        // The one-argument send acknowledges request id 0.
        send(player, 0L);
    }

    public static void send(final ServerPlayer player, final long acknowledgedRequestId) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncStaffPreferences(StaffPreferences.values(player),
                StaffPreferences.revision(player), acknowledgedRequestId));
    }

    public static void encode(final PacketSyncStaffPreferences msg, final FriendlyByteBuf buf) {
        // The layout is a count, then each value, then the revision, then the acknowledged id, and
        // decode must read in exactly this order.
        buf.m_130130_(msg.values.length);
        for (final int value : msg.values) {
            buf.m_130130_(value);
        }
        buf.m_130103_(msg.revision);
        buf.m_130103_(msg.acknowledgedRequestId);
    }

    public static PacketSyncStaffPreferences decode(final FriendlyByteBuf buf) {
        final int size = buf.m_130242_();
        // Counts outside 0 to 11 are rejected before the array is allocated, so a bad length
        // cannot force a huge allocation.
        if (size < 0 || size > 11) {
            throw new IllegalArgumentException("Invalid staff preference snapshot size: " + size);
        }
        final int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = buf.m_130242_();
        }
        // Java evaluates the arguments from left to right, so the revision is read before the
        // acknowledged id, which matches the order encode writes them in.
        return new PacketSyncStaffPreferences(values, buf.m_130258_(), buf.m_130258_());
    }

    public static void handle(final PacketSyncStaffPreferences msg, final Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientStaffPreferences.applySnapshot(msg.values, msg.revision,
                msg.acknowledgedRequestId));
        ctx.get().setPacketHandled(true);
    }
}
