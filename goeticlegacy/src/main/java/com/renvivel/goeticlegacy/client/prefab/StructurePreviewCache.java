/*
 * Keeps a client-side cache of structure previews keyed by the preview's cache-key string and its
 * quality, holding at most 72 entries and dropping the least recently used. getOrRequest returns
 * cached data at once, or asks StructurePreviewRequests whether a request to the server is due and
 * sends one. The server answers in chunks. accept gathers these per key, quality and request id
 * until every slot is filled, then stores the result and marks the request complete. All state is
 * static and every public method is synchronized. A change of client packet listener drops
 * everything, so data from one connection is never served on another.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.common.prefab.preview.StructureBlockStats;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewKey;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestStructurePreview;
import com.renvivel.goeticlegacy.network.prefab.PacketStructurePreviewChunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.item.ItemStack;

public final class StructurePreviewCache {
    private static final int MAX_ENTRIES = 72;
    private static ClientPacketListener lastConnection;
    /**
     * The third argument true makes the map access-ordered, so each get counts as a use. After
     * each put, removeEldestEntry evicts the least recently used entry once the size passes 72.
     */
    private static final Map<CacheKey, StructurePreviewData> DATA = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, StructurePreviewData> eldest) {
            return size() > MAX_ENTRIES;
        }
    };
    private static final StructurePreviewRequests REQUESTS = new StructurePreviewRequests();
    private static final Map<AssemblyKey, Assembly> ASSEMBLIES = new HashMap<>();

    private StructurePreviewCache() {
    }

    @Nullable
    public static synchronized StructurePreviewData getOrRequest(ItemStack stack, StructurePreviewQuality quality) {
        ensureConnection();
        StructurePreviewKey previewKey = StructurePreviewKey.from(stack);
        if (previewKey == null) {
            return null;
        }
        CacheKey key = new CacheKey(previewKey.cacheKey(), quality);
        StructurePreviewData exact = DATA.get(key);
        if (exact != null) {
            return exact;
        }
        // A thumbnail can reuse viewer data if that data fits the thumbnail block budget. The copy
        // is relabelled THUMBNAIL but not stored, so it is rebuilt on every call.
        if (quality == StructurePreviewQuality.THUMBNAIL) {
            StructurePreviewData richer = DATA.get(new CacheKey(previewKey.cacheKey(), StructurePreviewQuality.VIEWER));
            if (richer != null && richer.blocks().size() <= quality.blockBudget()) {
                return new StructurePreviewData(richer.sizeX(), richer.sizeY(), richer.sizeZ(), quality,
                        richer.simplified(), richer.blocks(), richer.stats(), richer.initialLootDisabled());
            }
            // While a viewer request is still pending, no separate thumbnail request goes out; the
            // call waits for the richer result.
            if (REQUESTS.hasPending(previewKey.cacheKey(), StructurePreviewQuality.VIEWER)) {
                return null;
            }
        }
        // Requests are sent only when m_91403_ returns a listener.
        if (Minecraft.m_91087_().m_91403_() != null) {
            Integer requestId = REQUESTS.requestIfDue(previewKey.cacheKey(), quality, System.currentTimeMillis());
            if (requestId != null) {
                ModNetwork.INSTANCE.sendToServer(new PacketRequestStructurePreview(requestId, previewKey, quality));
            }
        }
        return null;
    }

    public static synchronized void accept(PacketStructurePreviewChunk packet) {
        ensureConnection();
        CacheKey dataKey = new CacheKey(packet.cacheKey(), packet.quality());
        // Chunks for a request that is not the active one are dropped, including chunks arriving
        // after invalidateBlueprint or clear has removed the pending entry.
        if (!REQUESTS.accepts(packet.cacheKey(), packet.quality(), packet.requestId())) {
            return;
        }
        AssemblyKey key = new AssemblyKey(packet.cacheKey(), packet.quality(), packet.requestId());
        // The first chunk to arrive creates the assembly, and its sizes, flags and chunk count
        // become the reference that every later chunk must match.
        Assembly assembly = ASSEMBLIES.computeIfAbsent(key, ignored -> new Assembly(packet));
        // If a chunk disagrees, the whole partial assembly is thrown away; later chunks for the
        // same id start a fresh one.
        if (!assembly.accept(packet)) {
            ASSEMBLIES.remove(key);
            return;
        }
        if (!assembly.complete()) {
            return;
        }
        StructurePreviewData data = assembly.build();
        // An oversized result is discarded without completing the request, so requestIfDue will
        // send it again once the retry window has passed.
        if (data.blocks().size() > data.quality().blockBudget()) {
            ASSEMBLIES.remove(key);
            return;
        }
        DATA.put(dataKey, data);
        REQUESTS.complete(packet.cacheKey(), packet.quality(), packet.requestId());
        ASSEMBLIES.remove(key);
    }

    /**
     * Removes cached data, partial assemblies and pending requests for this blueprint at every
     * quality.
     */
    public static synchronized void invalidateBlueprint(UUID blueprintId) {
        String content = "blueprint:" + blueprintId;
        DATA.keySet().removeIf(key -> key.key().equals(content));
        ASSEMBLIES.keySet().removeIf(key -> key.key().equals(content));
        REQUESTS.invalidate(content);
    }

    public static synchronized void clear() {
        DATA.clear();
        REQUESTS.clear();
        ASSEMBLIES.clear();
        // Recording the current listener stops ensureConnection from clearing the cache a second
        // time.
        lastConnection = Minecraft.m_91087_().m_91403_();
    }

    private static void ensureConnection() {
        ClientPacketListener current = Minecraft.m_91087_().m_91403_();
        // Compares by identity, so moving from no listener to one, or from one listener to
        // another, counts as a change and empties every map.
        if (current == lastConnection) {
            return;
        }
        DATA.clear();
        REQUESTS.clear();
        ASSEMBLIES.clear();
        lastConnection = current;
    }

    private record CacheKey(String key, StructurePreviewQuality quality) {
    }

    private record AssemblyKey(String key, StructurePreviewQuality quality, int requestId) {
    }

    private static final class Assembly {
        private final short sx;
        private final short sy;
        private final short sz;
        private final boolean simplified;
        private final StructurePreviewQuality quality;
        private final List<List<StructurePreviewData.BlockInfo>> chunks;
        @Nullable
        private StructureBlockStats stats;
        private final boolean initialLootDisabled;

        private Assembly(PacketStructurePreviewChunk packet) {
            sx = packet.sizeX();
            sy = packet.sizeY();
            sz = packet.sizeZ();
            simplified = packet.simplified();
            quality = packet.quality();
            stats = packet.stats();
            initialLootDisabled = packet.initialLootDisabled();
            // One null slot per expected chunk; the assembly is complete once no slot is null.
            chunks = new ArrayList<>(Collections.nCopies(packet.chunkCount(), null));
        }

        private boolean accept(PacketStructurePreviewChunk packet) {
            if (packet.sizeX() != sx || packet.sizeY() != sy || packet.sizeZ() != sz
                    || packet.simplified() != simplified || packet.quality() != quality
                    || packet.initialLootDisabled() != initialLootDisabled
                    || packet.chunkCount() != chunks.size()) {
                return false;
            }
            // Stats come from the first packet, and chunk 0 replaces them only when it carries
            // non-null stats.
            if (packet.chunkIndex() == 0 && packet.stats() != null) {
                stats = packet.stats();
            }
            // A repeated chunk index overwrites the earlier blocks rather than adding to them.
            chunks.set(packet.chunkIndex(), packet.blocks());
            return true;
        }

        private boolean complete() {
            return chunks.stream().allMatch(Objects::nonNull);
        }

        private StructurePreviewData build() {
            ArrayList<StructurePreviewData.BlockInfo> blocks = new ArrayList<>();
            // Blocks are joined in chunk-index order, whatever order the chunks arrived in.
            chunks.forEach(blocks::addAll);
            return new StructurePreviewData(sx, sy, sz, quality, simplified, blocks, stats, initialLootDisabled);
        }
    }
}
