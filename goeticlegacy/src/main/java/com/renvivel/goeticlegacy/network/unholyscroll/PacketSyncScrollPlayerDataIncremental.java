/*
 * Sends one history entry, an optional new spell ID and an optional name mapping from server to
 * client. There, handle merges them into the local cache through
 * UnholyScrollPlayerData.applyIncrementalUpdate rather than replacing the cache. On the wire, an
 * absent value is carried as a false flag or an empty string. handle turns each absent value into
 * null before the merge.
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
 * 增量同步数据包: 仅同步一条 history 条目和变化的字典映射。
 * 客户端收到后直接合并到本地缓存。
 */
public class PacketSyncScrollPlayerDataIncremental {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final CompoundTag historyEntry; // history 条目
    private final boolean isNewSpell; // 是否是新施法 ID
    private final String newSpellId; // 新施法 ID (如有)
    private final String nameKey; // name 映射的 key, 空串表示无
    private final String nameValue; // name 映射的 value, 空串表示无

    /**
     * nameKey and nameValue must be non-null, with "" meaning none. newSpellId is written only
     * when isNewSpell is true.
     */
    public PacketSyncScrollPlayerDataIncremental(
        CompoundTag historyEntry,
        boolean isNewSpell,
        String newSpellId,
        String nameKey,
        String nameValue
    ) {
        this.historyEntry = historyEntry;
        this.isNewSpell = isNewSpell;
        this.newSpellId = newSpellId;
        this.nameKey = nameKey;
        this.nameValue = nameValue;
    }

    public static void encode(
        PacketSyncScrollPlayerDataIncremental packet,
        FriendlyByteBuf buf
    ) {
        buf.m_130079_(packet.historyEntry);
        buf.writeBoolean(packet.isNewSpell);
        // The ID is written only under the flag, so decode must read the boolean before deciding
        // whether a string follows.
        if (packet.isNewSpell) {
            buf.m_130070_(packet.newSpellId);
        }
        buf.m_130070_(packet.nameKey);
        buf.m_130070_(packet.nameValue);
    }

    public static PacketSyncScrollPlayerDataIncremental decode(FriendlyByteBuf buf) {
        CompoundTag historyEntry = buf.m_130260_();
        // A missing tag becomes an empty CompoundTag, so the merge never gets null as the history
        // entry.
        if (historyEntry == null) historyEntry = new CompoundTag();
        boolean isNewSpell = buf.readBoolean();
        String newSpellId = isNewSpell ? buf.m_130277_() : "";
        String nameKey = buf.m_130277_();
        String nameValue = buf.m_130277_();
        return new PacketSyncScrollPlayerDataIncremental(
            historyEntry, isNewSpell, newSpellId, nameKey, nameValue
        );
    }

    public static void handle(
        PacketSyncScrollPlayerDataIncremental packet,
        Supplier<NetworkEvent.Context> context
    ) {
        context.get().enqueueWork(() -> {
            // Because empty means none, an empty key or value can't travel as a real mapping; it
            // reaches the merge as null.
            UnholyScrollPlayerData.applyIncrementalUpdate(
                packet.historyEntry,
                packet.isNewSpell ? packet.newSpellId : null,
                packet.nameKey.isEmpty() ? null : packet.nameKey,
                packet.nameValue.isEmpty() ? null : packet.nameValue
            );
            LOGGER.debug("[PacketSyncScrollPlayerDataIncremental] Client cache updated incrementally");
        });
        context.get().setPacketHandled(true);
    }
}
