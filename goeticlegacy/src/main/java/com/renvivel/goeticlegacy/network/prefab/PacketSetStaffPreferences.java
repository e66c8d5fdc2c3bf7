/*
 * Carries one numbered staff preference change from a client screen to the server, tagged with a
 * request id. send builds and sends it, and handle passes the three values to
 * StaffPreferenceService.update on the queued task, leaving what field and value mean to that
 * service.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferenceService;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** GUI -> Server: set one staff preference field. */
public class PacketSetStaffPreferences {

    private final int field;
    private final int value;
    private final long requestId;

    public PacketSetStaffPreferences(int field, int value, long requestId) {
        this.field = field;
        this.value = value;
        this.requestId = requestId;
    }

    public static void send(int field, int value, long requestId) {
        ModNetwork.INSTANCE.sendToServer(new PacketSetStaffPreferences(field, value, requestId));
    }

    /**
     * Writes field, value, then requestId; decode reads in that order, since its arguments are
     * evaluated left to right.
     */
    public static void encode(PacketSetStaffPreferences msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.field);
        buf.m_130130_(msg.value);
        buf.m_130103_(msg.requestId);
    }

    public static PacketSetStaffPreferences decode(FriendlyByteBuf buf) {
        return new PacketSetStaffPreferences(buf.m_130242_(), buf.m_130242_(), buf.m_130258_());
    }

    public static void handle(PacketSetStaffPreferences msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Packets with no sending player are dropped before reaching the preference service.
            if (player == null) return;
            StaffPreferenceService.update(player, msg.field, msg.value, msg.requestId);
        });
        ctx.get().setPacketHandled(true);
    }
}
