/*
 * Replaces the client's whole unholy scroll player data with one CompoundTag from the server. The
 * tag is handed to UnholyScrollPlayerData.setClientCache on the main thread, and its m_263179_
 * value is logged at debug level.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class PacketSyncScrollPlayerData {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String TAG_ROOT = "goeticlegacy:unholy_scroll_data";

    private final CompoundTag rootData;

    public PacketSyncScrollPlayerData(CompoundTag rootData) {
        this.rootData = rootData;
    }

    public static void encode(PacketSyncScrollPlayerData packet, FriendlyByteBuf buf) {
        // The whole root tag is written, and decode must read exactly one tag back.
        buf.m_130079_(packet.rootData);
    }

    public static PacketSyncScrollPlayerData decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A null tag read from the buffer becomes an empty CompoundTag, so handle never passes
        // null to setClientCache.
        return new PacketSyncScrollPlayerData(tag != null ? tag : new CompoundTag());
    }

    public static void handle(PacketSyncScrollPlayerData packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            UnholyScrollPlayerData.setClientCache(packet.rootData);
            LOGGER.debug(
                "[PacketSyncScrollPlayerData] Client cache updated, size: {} bytes",
                packet.rootData.m_263179_()
            );
        });
        context.get().setPacketHandled(true);
    }
}
