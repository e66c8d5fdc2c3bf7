/*
 * Splits a structure preview's block list into packets of at most CHUNK_SIZE entries, and hands
 * each decoded packet to StructurePreviewCache.accept on the client. sendChunked works out the
 * chunk count, slices the blocks and attaches the stats only to chunk 0. Every chunk repeats
 * requestId, cacheKey, quality, size and flags, so each chunk can be matched by itself. encode
 * with writeStats and decode with readStats must keep exactly the same field order. decode rejects
 * out-of-range chunk metadata before it reads any block.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.common.prefab.preview.StructureBlockStats;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketStructurePreviewChunk(int requestId, String cacheKey, StructurePreviewQuality quality,
                                          short sizeX, short sizeY, short sizeZ, boolean simplified,
                                          int chunkIndex, int chunkCount,
                                          List<StructurePreviewData.BlockInfo> blocks,
                                          @Nullable StructureBlockStats stats,
                                          boolean initialLootDisabled) {
    /**
     * This limit sets both the slice length in sendChunked and the largest block count decode
     * accepts. The two must stay equal, or valid full chunks would be rejected.
     */
    public static final int CHUNK_SIZE = 2_000;

    public static void encode(final PacketStructurePreviewChunk message, final FriendlyByteBuf buffer) {
        buffer.m_130130_(message.requestId);
        // The 256 here matches the argument decode passes when reading cacheKey back; keep the two
        // in step.
        buffer.m_130072_(message.cacheKey, 256);
        buffer.m_130068_(message.quality);
        buffer.writeShort(message.sizeX);
        buffer.writeShort(message.sizeY);
        buffer.writeShort(message.sizeZ);
        buffer.writeBoolean(message.simplified);
        buffer.m_130130_(message.chunkIndex);
        buffer.m_130130_(message.chunkCount);
        buffer.m_130130_(message.blocks.size());
        for (StructurePreviewData.BlockInfo block : message.blocks) {
            buffer.writeShort(block.x());
            buffer.writeShort(block.y());
            buffer.writeShort(block.z());
            buffer.m_130130_(block.blockStateId());
        }
        // Stats go after the block list, so readStats can only run once every block entry has been
        // consumed.
        writeStats(message.stats, buffer);
        buffer.writeBoolean(message.initialLootDisabled);
    }

    private static void writeStats(@Nullable StructureBlockStats stats, FriendlyByteBuf buffer) {
        // A presence flag comes first. readStats returns null when it is false, so chunks after
        // the first carry a single byte for stats.
        buffer.writeBoolean(stats != null);
        if (stats == null) return;
        buffer.m_130130_(stats.byMod().size());
        // Entries are written in the map's iteration order. readStats rebuilds them into a
        // LinkedHashMap, which keeps that received order on the client.
        for (Map.Entry<String, List<StructureBlockStats.BlockCount>> mod : stats.byMod().entrySet()) {
            buffer.m_130072_(mod.getKey(), 64);
            buffer.m_130130_(mod.getValue().size());
            for (StructureBlockStats.BlockCount bc : mod.getValue()) {
                // Each block id is sent as its string form and parsed back with
                // ResourceLocation.parse, using the same 256 argument on both sides.
                buffer.m_130072_(bc.blockId().toString(), 256);
                buffer.m_130130_(bc.count());
            }
        }
        buffer.m_130130_(stats.lootContainerCount());
        buffer.m_130130_(stats.lootItems().size());
        for (StructureBlockStats.ItemCount item : stats.lootItems()) {
            buffer.m_130072_(item.itemId().toString(), 256);
            buffer.m_130130_(item.count());
        }
        // totalBlockCount is written last. readStats reads it as the final constructor argument,
        // after the loot items.
        buffer.m_130130_(stats.totalBlockCount());
    }

    @Nullable
    private static StructureBlockStats readStats(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        int modCount = buffer.m_130242_();
        Map<String, List<StructureBlockStats.BlockCount>> byMod = new LinkedHashMap<>();
        for (int m = 0; m < modCount; m++) {
            String modId = buffer.m_130136_(64);
            int entryCount = buffer.m_130242_();
            ArrayList<StructureBlockStats.BlockCount> counts = new ArrayList<>(entryCount);
            for (int e = 0; e < entryCount; e++) {
                // Java evaluates arguments left to right, so the id string is read before the
                // count, matching the write order.
                counts.add(new StructureBlockStats.BlockCount(
                        ResourceLocation.parse(buffer.m_130136_(256)),
                        buffer.m_130242_()));
            }
            // Each mod's list is stored as an unmodifiable copy of the ArrayList built just above.
            byMod.put(modId, List.copyOf(counts));
        }
        int lootContainerCount = buffer.m_130242_();
        int itemCount = buffer.m_130242_();
        ArrayList<StructureBlockStats.ItemCount> lootItems = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            lootItems.add(new StructureBlockStats.ItemCount(
                    ResourceLocation.parse(buffer.m_130136_(256)),
                    buffer.m_130242_()));
        }
        return new StructureBlockStats(byMod, lootContainerCount, lootItems, buffer.m_130242_());
    }

    public static PacketStructurePreviewChunk decode(final FriendlyByteBuf buffer) {
        int requestId = buffer.m_130242_();
        String cacheKey = buffer.m_130136_(256);
        StructurePreviewQuality quality = buffer.m_130066_(StructurePreviewQuality.class);
        short sx = buffer.readShort(); short sy = buffer.readShort(); short sz = buffer.readShort();
        boolean simplified = buffer.readBoolean();
        int chunkIndex = buffer.m_130242_(); int chunkCount = buffer.m_130242_();
        int count = buffer.m_130242_();
        // Example: with chunkCount 3, only indexes 0, 1 and 2 pass. A count of 2001, or any
        // negative count, throws before any list is allocated from it.
        if (chunkCount < 1 || chunkIndex < 0 || chunkIndex >= chunkCount || count < 0 || count > CHUNK_SIZE)
            throw new IllegalArgumentException("Invalid structure preview chunk metadata");
        ArrayList<StructurePreviewData.BlockInfo> blocks = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            blocks.add(new StructurePreviewData.BlockInfo(buffer.readShort(), buffer.readShort(),
                    buffer.readShort(), buffer.m_130242_()));
        StructureBlockStats stats = readStats(buffer);
        boolean initialLootDisabled = buffer.readBoolean();
        return new PacketStructurePreviewChunk(requestId, cacheKey, quality, sx, sy, sz,
                simplified, chunkIndex, chunkCount, List.copyOf(blocks), stats, initialLootDisabled);
    }

    public static void handle(final PacketStructurePreviewChunk message,
                              final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // The cache update is queued on the main thread and runs only on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> StructurePreviewCache.accept(message)));
        context.setPacketHandled(true);
    }

    public static void sendChunked(final int requestId, final String cacheKey,
                                   final StructurePreviewData data,
                                   final PacketDistributor.PacketTarget target) {
        // This is ceiling division. Example: 4500 blocks give (4500 + 1999) / 2000 = 3 chunks.
        // Zero blocks give 0, which Math.max raises to 1, so an empty preview still sends one
        // chunk carrying the stats.
        int chunkCount = Math.max(1, (data.blocks().size() + CHUNK_SIZE - 1) / CHUNK_SIZE);
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            int start = chunk * CHUNK_SIZE;
            // Example: with 4500 blocks, chunk 2 runs from 4000 to min(6000, 4500) = 4500, giving
            // 500 blocks.
            int end = Math.min(start + CHUNK_SIZE, data.blocks().size());
            // start < end fails only when the block list is empty. In that case the single chunk
            // sends List.of() instead of calling subList.
            List<StructurePreviewData.BlockInfo> slice = start < end ? data.blocks().subList(start, end) : List.of();
            // Stats are only sent with the first chunk
            StructureBlockStats stats = chunk == 0 ? data.stats() : null;
            ModNetwork.INSTANCE.send(target, new PacketStructurePreviewChunk(requestId, cacheKey,
                    data.quality(), data.sizeX(), data.sizeY(), data.sizeZ(), data.simplified(),
                    chunk, chunkCount, slice, stats, data.initialLootDisabled()));
        }
    }
}
