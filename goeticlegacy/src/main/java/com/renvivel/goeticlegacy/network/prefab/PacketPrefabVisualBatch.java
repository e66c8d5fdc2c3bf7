/*
 * Server-to-client batch of block-state updates for one prefab operation, tagged with a kind, task
 * index and sequence number. Each entry pairs a position with a numeric block-state id. The
 * constructor caps entries and encode writes the count before the pairs. Decode rejects
 * out-of-range counts, and handle passes the batch to the client visual director on the main
 * thread.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketPrefabVisualBatch(
        UUID operationId,
        Kind kind,
        int taskIndex,
        int sequence,
        List<Entry> entries
) {
    /**
     * This single limit applies both to constructing a batch and to decoding a received one.
     */
    public static final int MAX_ENTRIES = 512;

    public enum Kind { PREVIEW, MATERIALIZED, COMMITTED_REMOVED }

    public record Entry(BlockPos pos, int blockStateId) {}

    public PacketPrefabVisualBatch {
        // Longer lists are cut to their first 512 entries, so 600 entries give 512 and the last 88
        // are dropped. The copy is immutable, and List.copyOf throws on null entries.
        entries = List.copyOf(entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries);
    }

    public static void encode(PacketPrefabVisualBatch value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.operationId);
        buffer.m_130068_(value.kind);
        buffer.m_130130_(value.taskIndex);
        buffer.m_130130_(value.sequence);
        // The count is written ahead of the entries so decode can bounds-check it and presize the
        // list.
        buffer.m_130130_(value.entries.size());
        for (Entry entry : value.entries) {
            buffer.m_130064_(entry.pos);
            buffer.m_130130_(entry.blockStateId);
        }
    }

    public static PacketPrefabVisualBatch decode(FriendlyByteBuf buffer) {
        UUID id = buffer.m_130259_();
        Kind kind = buffer.m_130066_(Kind.class);
        int task = buffer.m_130242_();
        int sequence = buffer.m_130242_();
        int count = buffer.m_130242_();
        // Checked before allocating, so a negative or oversized count fails fast instead of
        // building a huge list.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Prefab visual batch size out of bounds: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buffer.m_130135_(), buffer.m_130242_()));
        }
        return new PacketPrefabVisualBatch(id, kind, task, sequence, entries);
    }

    public static void handle(PacketPrefabVisualBatch value, Supplier<NetworkEvent.Context> context) {
        // Queued to the client main thread, where the director applies the batch.
        context.get().enqueueWork(() -> PrefabVisualDirector.batch(value));
        context.get().setPacketHandled(true);
    }
}
