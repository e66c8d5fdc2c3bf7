/*
 * Sends one player a snapshot of their personal court. The current and requested levels are always
 * included, while the centre, radius and boundary flag are included only when a court is present.
 * send takes the X and Z of the given BlockPos, encode writes the presence flag and both levels
 * before the optional fields, and decode reads them back in that order. On the client, handle
 * updates the levels first and then either stores the arena or clears it.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.renvivel.goeticlegacy.client.personalcourt.ClientPersonalCourtData;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server -> client sync of the player's own personal court arena snapshot. */
public class PacketSyncPersonalCourt {

    /**
     * False means there is no arena: centre, radius and boundary are neither sent nor used, and
     * decode fills them with zero and false.
     */
    private final boolean present;
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final int level;
    private final int requestedLevel;
    private final boolean boundaryActive;

    public PacketSyncPersonalCourt(boolean present, int centerX, int centerZ, int radius, int level,
            int requestedLevel, boolean boundaryActive) {
        this.present = present;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.level = level;
        this.requestedLevel = requestedLevel;
        this.boundaryActive = boundaryActive;
    }

    public static void send(ServerPlayer player, boolean present, BlockPos center, int radius, int level,
            int requestedLevel, boolean boundaryActive) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncPersonalCourt(present, center.m_123341_(), center.m_123343_(), radius, level, requestedLevel, boundaryActive));
    }

    public static void encode(PacketSyncPersonalCourt msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.present);
        buf.writeInt(msg.level);
        buf.writeInt(msg.requestedLevel);
        // The layout is fixed by order: an absent court takes 9 bytes (1 + 4 + 4), and a present
        // one takes 22 by adding three 4-byte ints and one boolean. decode must read in exactly
        // this sequence.
        if (msg.present) {
            buf.writeInt(msg.centerX);
            buf.writeInt(msg.centerZ);
            buf.writeInt(msg.radius);
            buf.writeBoolean(msg.boundaryActive);
        }
    }

    public static PacketSyncPersonalCourt decode(FriendlyByteBuf buf) {
        boolean present = buf.readBoolean();
        int level = buf.readInt();
        int requestedLevel = buf.readInt();
        if (!present) {
            return new PacketSyncPersonalCourt(false, 0, 0, 0, level, requestedLevel, false);
        }
        // Java evaluates arguments left to right, so the three reads yield centerX, centerZ and
        // radius in written order, and the boolean is read last.
        return new PacketSyncPersonalCourt(true, buf.readInt(), buf.readInt(), buf.readInt(),
                level, requestedLevel, buf.readBoolean());
    }

    public static void handle(PacketSyncPersonalCourt msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPersonalCourtData.updateLevels(msg.level, msg.requestedLevel);
            if (msg.present) {
                ClientPersonalCourtData.update(msg.centerX, msg.centerZ, msg.radius, msg.boundaryActive);
            } else {
                ClientPersonalCourtData.clear();
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
