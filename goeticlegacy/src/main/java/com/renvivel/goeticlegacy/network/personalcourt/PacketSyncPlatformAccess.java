/*
 * Replies to the owner with their platform access state: the public flag, the void-return choice,
 * and each guest as a UUID paired with a display name. encode writes both flags, a guest count,
 * then each id and name pair. decode rebuilds two parallel lists from that count. The client
 * handler passes everything to ClientPersonalCourtData.updateAccess.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.renvivel.goeticlegacy.client.personalcourt.ClientPersonalCourtData;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server -> client sync of the owner's own access lists. */
public class PacketSyncPlatformAccess {

    private final boolean isPublic;
    private final boolean voidReturnCenter;
    /**
     * This list runs parallel to guestNames, so index i of each list describes the same guest, and
     * encode needs guestNames to hold an entry for every id.
     */
    private final List<UUID> guestIds;
    private final List<String> guestNames;

    public PacketSyncPlatformAccess(boolean isPublic, boolean voidReturnCenter,
                                    List<UUID> guestIds, List<String> guestNames) {
        this.isPublic = isPublic;
        this.voidReturnCenter = voidReturnCenter;
        this.guestIds = guestIds;
        this.guestNames = guestNames;
    }

    public static void send(ServerPlayer player, boolean isPublic, boolean voidReturnCenter,
                            List<UUID> guestIds, List<String> guestNames) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncPlatformAccess(isPublic, voidReturnCenter, guestIds, guestNames));
    }

    public static void encode(PacketSyncPlatformAccess msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isPublic);
        buf.writeBoolean(msg.voidReturnCenter);
        // The count comes from guestIds alone; with no guests, only the two flags and a zero count
        // are sent.
        buf.m_130130_(msg.guestIds.size());
        for (int i = 0; i < msg.guestIds.size(); i++) {
            buf.m_130077_(msg.guestIds.get(i));
            // The 64 limit here matches the one decode reads with, so both sides agree on the
            // maximum name length.
            buf.m_130072_(msg.guestNames.get(i), 64);
        }
    }

    public static PacketSyncPlatformAccess decode(FriendlyByteBuf buf) {
        boolean isPublic = buf.readBoolean();
        boolean voidReturnCenter = buf.readBoolean();
        int n = buf.m_130242_();
        List<UUID> ids = new ArrayList<>(n);
        List<String> names = new ArrayList<>(n);
        // Reads the pairs in the same id-then-name order that encode wrote them.
        for (int i = 0; i < n; i++) {
            ids.add(buf.m_130259_());
            names.add(buf.m_130136_(64));
        }
        return new PacketSyncPlatformAccess(isPublic, voidReturnCenter, ids, names);
    }

    public static void handle(PacketSyncPlatformAccess msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPersonalCourtData.updateAccess(msg.isPublic, msg.voidReturnCenter,
                        msg.guestIds, msg.guestNames)));
        ctx.get().setPacketHandled(true);
    }
}
