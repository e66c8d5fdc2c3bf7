/*
 * Carries six values for the holy damage-over-time overlay from server to client: an enabled flag,
 * a pool, an accumulator, a sync tick, a damage delay and settled damage. The packet only
 * transports these values; on the client it passes them unchanged to HolyDotOverlay.updateData.
 * encode and decode must keep the same field order and widths, three doubles and two ints around a
 * leading boolean, or every value after the first mismatch would be misread.
 */
package com.renvivel.goeticlegacy.network.holyarmor;

import com.renvivel.goeticlegacy.client.gui.overlay.HolyDotOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncHolyDotData {

    static final int BATCH_INTERVAL = 30;

    private final boolean enabled;
    private final double pool;
    private final double accumulator;
    private final int syncTick;
    private final int damageDelay;
    private final double settledDamage;

    public PacketSyncHolyDotData(boolean enabled, double pool, double accumulator,
                                  int syncTick, int damageDelay, double settledDamage) {
        this.enabled = enabled;
        this.pool = pool;
        this.accumulator = accumulator;
        this.syncTick = syncTick;
        this.damageDelay = damageDelay;
        this.settledDamage = settledDamage;
    }

    public static void encode(PacketSyncHolyDotData msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
        buf.writeDouble(msg.pool);
        buf.writeDouble(msg.accumulator);
        buf.writeInt(msg.syncTick);
        buf.writeInt(msg.damageDelay);
        buf.writeDouble(msg.settledDamage);
    }

    /**
     * Reads the fields in exactly the order encode writes them: boolean, double, double, int, int,
     * double.
     */
    public static PacketSyncHolyDotData decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        double pool = buf.readDouble();
        double accumulator = buf.readDouble();
        int syncTick = buf.readInt();
        int damageDelay = buf.readInt();
        double settledDamage = buf.readDouble();
        return new PacketSyncHolyDotData(enabled, pool, accumulator, syncTick, damageDelay, settledDamage);
    }

    public static void handle(PacketSyncHolyDotData msg, Supplier<NetworkEvent.Context> ctx) {
        // The overlay update is queued rather than run on the network thread. All six values are
        // forwarded in constructor order.
        ctx.get().enqueueWork(() ->
            HolyDotOverlay.updateData(msg.enabled, msg.pool, msg.accumulator,
                msg.syncTick, msg.damageDelay, msg.settledDamage));
        ctx.get().setPacketHandled(true);
    }
}
