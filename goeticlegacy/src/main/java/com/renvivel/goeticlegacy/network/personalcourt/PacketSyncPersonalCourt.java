/*
 * An absent court costs only the flag and the two level ints on the wire. decode follows the same
 * layout and fills the omitted fields with zeros and false. send splits a BlockPos into three
 * ints, and handle queues the installed consumer on the network context's work queue.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server→client: the recipient's own personal-court state.
 *
 * <p>{@code level} and {@code requestedLevel} are always sent; centre, radius and the boundary flag only when
 * the court is present. The client handler is a no-op until one is installed.</p>
 */
public record PacketSyncPersonalCourt(boolean present, int centerX, int centerY, int centerZ, int radius,
                                      int level, int requestedLevel, boolean boundaryActive) {
    /**
     * Volatile so that a handler installed on one thread is seen by the thread that runs the
     * queued work.
     */
    private static volatile Consumer<PacketSyncPersonalCourt> clientHandler = msg -> {};

    public static void installClientHandler(Consumer<PacketSyncPersonalCourt> handler) {
        clientHandler = Objects.requireNonNull(handler);
    }

    public static void send(ServerPlayer player, boolean present, BlockPos center, int radius, int level,
            int requestedLevel, boolean boundaryActive) {
        // The centre's coordinates are read even when present is false, so a null center throws
        // here.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncPersonalCourt(present, center.m_123341_(), center.m_123342_(), center.m_123343_(), radius, level,
                        requestedLevel, boundaryActive));
    }

    /**
     * An absent court takes 1 + 4 + 4 = 9 bytes; a present one adds four ints and a boolean, 17
     * bytes, for 26 in total.
     */
    public static void encode(PacketSyncPersonalCourt msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.present);
        buf.writeInt(msg.level);
        buf.writeInt(msg.requestedLevel);
        // These five fields must be written in the same order that decode reads them.
        if (msg.present) {
            buf.writeInt(msg.centerX);
            buf.writeInt(msg.centerY);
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
            // A client that reads the centre or radius without checking present sees 0, 0, 0 and 0
            // here.
            return new PacketSyncPersonalCourt(false, 0, 0, 0, 0, level, requestedLevel, false);
        }
        // Java evaluates arguments left to right, so x, y, z, radius and then boundaryActive are
        // read in the order encode wrote them.
        return new PacketSyncPersonalCourt(true, buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), level,
                requestedLevel, buf.readBoolean());
    }

    public static void handle(PacketSyncPersonalCourt msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> clientHandler.accept(msg));
        ctx.get().setPacketHandled(true);
    }
}
