package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Incremental Unholy Scroll Player Data Synchronization Packet (Server -> Client)
 * Carries only incremental changes to the client cache.
 *
 * Supported update types:
 * - Add history entry
 * - Cache scroll name
 * - Set new spell ID
 */
public class PacketSyncScrollPlayerDataIncremental {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Incremental update data
    private final CompoundTag historyEntry;  // History entry to add
    private final boolean isNewSpell;        // Whether to set new spell ID
    private final String newSpellId;         // New spell ID (if isNewSpell == true)
    private final String nameKey;            // Scroll display name key (for caching)
    private final String nameValue;          // Scroll display name value (for caching)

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

    public static void encode(PacketSyncScrollPlayerDataIncremental packet, FriendlyByteBuf buf) {
        buf.m_130079_(packet.historyEntry);
        buf.writeBoolean(packet.isNewSpell);
        // newSpellId is on the wire only when the flag is true. decode reads the flag to learn
        // whether a string follows, so the flag must be written first.
        if (packet.isNewSpell) {
            buf.m_130070_(packet.newSpellId);
        }
        // Both name strings are always written. handle turns an empty string into null, so senders
        // use "" for no name.
        buf.m_130070_(packet.nameKey);
        buf.m_130070_(packet.nameValue);
    }

    public static PacketSyncScrollPlayerDataIncremental decode(FriendlyByteBuf buf) {
        CompoundTag historyEntry = buf.m_130260_();
        // A missing history tag becomes an empty compound, so applyIncrementalUpdate gets no null
        // entry from a received packet.
        if (historyEntry == null) {
            historyEntry = new CompoundTag();
        }
        boolean isNewSpell = buf.readBoolean();
        // Without the flag no spell string follows, and "" fills the field. handle passes null in
        // its place.
        String newSpellId = isNewSpell ? buf.m_130277_() : "";
        String nameKey = buf.m_130277_();
        String nameValue = buf.m_130277_();

        return new PacketSyncScrollPlayerDataIncremental(
                historyEntry, isNewSpell, newSpellId, nameKey, nameValue
        );
    }

    /**
     * The flag alone decides whether a spell ID is passed on. newSpellId is ignored when
     * isNewSpell is false.
     */
    public static void handle(PacketSyncScrollPlayerDataIncremental packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Incrementally update client cache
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
