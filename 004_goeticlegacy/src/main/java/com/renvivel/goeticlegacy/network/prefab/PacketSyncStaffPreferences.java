/*
 * Carries a copy of a player's staff preference values, their revision and the id of the request
 * being acknowledged from server to client. send reads the values and revision from
 * StaffPreferences for one player and sends the packet only to that player. encode and decode must
 * keep the same field order, and handle passes the decoded snapshot to ClientStaffPreferences on
 * the client's main thread.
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

/** Server -> client snapshot of the player's staff preferences. */
public class PacketSyncStaffPreferences {
    private final int[] values;
    private final long revision;
    private final long acknowledgedRequestId;

    public PacketSyncStaffPreferences(int[] values, long revision, long acknowledgedRequestId) {
        // A null array becomes empty and any other array is cloned, so later changes to the
        // caller's array do not alter the packet.
        this.values = values == null ? new int[0] : values.clone();
        this.revision = revision;
        this.acknowledgedRequestId = acknowledgedRequestId;
    }

    public static void send(ServerPlayer player) {
        send(player, 0L);
    }

    public static void send(ServerPlayer player, long acknowledgedRequestId) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncStaffPreferences(StaffPreferences.values(player), StaffPreferences.revision(player),
                        acknowledgedRequestId));
    }

    public static void encode(PacketSyncStaffPreferences msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.values.length);
        for (int value : msg.values) buf.m_130130_(value);
        buf.m_130103_(msg.revision);
        buf.m_130103_(msg.acknowledgedRequestId);
    }

    public static PacketSyncStaffPreferences decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // Decoding fails with an exception for any count outside 0 to 9, for example a snapshot of
        // 10 values. encode does not check this, so the sender must keep the array at nine entries
        // or fewer.
        if (size < 0 || size > 9) {
            throw new IllegalArgumentException("Invalid staff preference snapshot size: " + size);
        }
        int[] values = new int[size];
        for (int i = 0; i < size; i++) values[i] = buf.m_130242_();
        // Java evaluates arguments left to right, so the first long read is the revision and the
        // second is the acknowledged id, which matches the order encode writes them.
        return new PacketSyncStaffPreferences(values, buf.m_130258_(), buf.m_130258_());
    }

    public static void handle(PacketSyncStaffPreferences msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                ClientStaffPreferences.applySnapshot(msg.values, msg.revision, msg.acknowledgedRequestId));
        ctx.get().setPacketHandled(true);
    }
}
