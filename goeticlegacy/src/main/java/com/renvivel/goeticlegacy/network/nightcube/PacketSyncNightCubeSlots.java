/*
 * Sends the server's NightCube slot metadata for one menu to a single player, where
 * ClientDistUtil.handleNightCubeSlotsSync applies it. Only six snapshot entries go on the wire:
 * stored capacity, page, page revision, the permanently-full flag and two int arrays of slot
 * indices. decode rebuilds a tag that holds just those entries. validate runs before encoding and
 * again after decoding, so bad metadata throws at either end.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketSyncNightCubeSlots(int menuId, CompoundTag snapshot) {
    /**
     * Upper limit on an incoming packet's readable bytes, checked before any field is read.
     */
    public static final int MAX_PACKET_BYTES = 1024;
    public static void encode(PacketSyncNightCubeSlots msg, FriendlyByteBuf buf) {
        // Any other keys in the snapshot are not sent.
        validate(msg.snapshot);
        buf.m_130130_(msg.menuId);
        buf.m_130130_(msg.snapshot.m_128451_("StoredCapacity"));
        buf.m_130130_(msg.snapshot.m_128451_("Page"));
        buf.m_130130_(msg.snapshot.m_128451_("PageRevision"));
        buf.writeBoolean(msg.snapshot.m_128471_("PermanentlyFull"));
        buf.m_130089_(msg.snapshot.m_128465_("Effective"));
        buf.m_130089_(msg.snapshot.m_128465_("UnlockedSlots"));
    }

    public static PacketSyncNightCubeSlots decode(FriendlyByteBuf buf) {
        if (buf.readableBytes() > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Oversized NightCube metadata");
        }
        int menuId = buf.m_130242_();
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128405_("StoredCapacity", buf.m_130242_());
        snapshot.m_128405_("Page", buf.m_130242_());
        snapshot.m_128405_("PageRevision", buf.m_130242_());
        snapshot.m_128379_("PermanentlyFull", buf.readBoolean());
        // The array reads cap their lengths at 60 and 90, the same limits that validate enforces.
        snapshot.m_128385_("Effective", buf.m_130116_(60));
        snapshot.m_128385_("UnlockedSlots", buf.m_130116_(90));
        validate(snapshot);
        // Any bytes left after the last field make the packet invalid.
        if (buf.isReadable()) throw new IllegalArgumentException("Trailing NightCube metadata");
        return new PacketSyncNightCubeSlots(menuId, snapshot);
    }

    private static void validate(CompoundTag snapshot) {
        int storedCapacity = snapshot.m_128451_("StoredCapacity");
        // Capacity must be a multiple of 3 from 3 to 60, which gives capacity / 3 pages. For
        // example, 9 allows pages 0 to 2, so Page 3 is rejected. A missing key reads as 0 and
        // fails the capacity test.
        if (storedCapacity < 3 || storedCapacity > 60 || storedCapacity % 3 != 0
                || snapshot.m_128451_("Page") < 0 || snapshot.m_128451_("Page") >= storedCapacity / 3
                || snapshot.m_128451_("PageRevision") < 0
                || snapshot.m_128465_("Effective").length > 60
                || snapshot.m_128465_("UnlockedSlots").length > 90) {
            throw new IllegalArgumentException("Invalid NightCube metadata");
        }
        // Effective slots must fall within the stored capacity, while unlocked slots are checked
        // against a fixed limit of 90.
        for (int slot : snapshot.m_128465_("Effective")) {
            if (slot < 0 || slot >= storedCapacity) {
                throw new IllegalArgumentException("Invalid effective slot");
            }
        }
        for (int slot : snapshot.m_128465_("UnlockedSlots")) {
            if (slot < 0 || slot >= 90) {
                throw new IllegalArgumentException("Invalid permanent slot");
            }
        }
    }

    public static void handle(PacketSyncNightCubeSlots msg, Supplier<NetworkEvent.Context> ctx) {
        // No direction check is made here, and the snapshot goes straight to the client-side
        // handler on the main thread.
        ctx.get().enqueueWork(() -> ClientDistUtil.handleNightCubeSlotsSync(msg.menuId, msg.snapshot));
        ctx.get().setPacketHandled(true);
    }

    public static void sendToPlayer(ServerPlayer player, int menuId, CompoundTag snapshot) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncNightCubeSlots(menuId, snapshot));
    }
}
