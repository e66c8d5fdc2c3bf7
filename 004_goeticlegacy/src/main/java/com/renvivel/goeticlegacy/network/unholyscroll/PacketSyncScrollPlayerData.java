/*
 * Carries a whole CompoundTag from server to client and hands it to
 * UnholyScrollPlayerData.setClientCache, so the client cache is replaced rather than patched.
 * encode writes the tag, decode reads it back, and handle applies it inside queued work.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * [S2C] Unholy Scroll Player Data Packet
 * Sends the full compound tag to the client cache.
 */
public class PacketSyncScrollPlayerData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG_ROOT = "goeticlegacy:unholy_scroll_data";

    private final CompoundTag rootData;

    public PacketSyncScrollPlayerData(CompoundTag rootData) {
        this.rootData = rootData;
    }

    public static void encode(PacketSyncScrollPlayerData packet, FriendlyByteBuf buf) {
        buf.m_130079_(packet.rootData);
    }

    public static PacketSyncScrollPlayerData decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A null tag read from the buffer becomes a new CompoundTag, so handle never passes null
        // to setClientCache.
        return new PacketSyncScrollPlayerData(tag != null ? tag : new CompoundTag());
    }

    public static void handle(PacketSyncScrollPlayerData packet, Supplier<NetworkEvent.Context> context) {
        // The cache write is deferred to the context's work queue, while setPacketHandled below
        // marks the packet handled straight away.
        context.get().enqueueWork(() -> {
            UnholyScrollPlayerData.setClientCache(packet.rootData);
            LOGGER.debug("[PacketSyncScrollPlayerData] Client cache updated, size: {} bytes", packet.rootData.m_263179_());
        });
        context.get().setPacketHandled(true);
    }
}
