/*
 * Client-side cache of structure preview data, keyed by the item's preview identity and a quality
 * level. getOrRequest returns cached data, or sends a request to the server and returns null.
 * accept receives the reply in chunks, gathers them in an Assembly tied to one request id, and
 * stores the result once every chunk has arrived within the quality's block budget. All state is
 * static and every public method is synchronized. ensureConnection wipes everything whenever the
 * client's ClientPacketListener object changes, so data never crosses connections.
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

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.item.ItemStack;

public final class StructurePreviewCache {

    private record CacheKey(String key, StructurePreviewQuality quality) {}
    /**
     * The request id keeps chunks from two requests for the same key and quality in separate
     * assemblies.
     */
    private record AssemblyKey(String key, StructurePreviewQuality quality, int requestId) {}

    private static final int MAX_ENTRIES = 72;
    private static final long RETRY_MILLIS = 4000L;
    /**
     * Access order (the third argument true) plus removeEldestEntry gives a least-recently-used
     * cache: inserting a 73rd entry evicts the one read or written longest ago.
     */
    private static final Map<CacheKey, StructurePreviewData> DATA = new LinkedHashMap<>(16, 0.75F, true) {
        @Override protected boolean removeEldestEntry(final Map.Entry<CacheKey, StructurePreviewData> eldest) {
            return size() > MAX_ENTRIES;
        }
    };
    /**
     * Time of the last request per key. A key missing here reads as 0, so its first request is
     * never held back.
     */
    private static final Map<CacheKey, Long> REQUESTED_AT = new HashMap<>();
    /**
     * Latest request id per key. accept drops chunks carrying any other id, so replies to
     * superseded requests are ignored.
     */
    private static final Map<CacheKey, Integer> ACTIVE_REQUESTS = new HashMap<>();
    private static final Map<AssemblyKey, Assembly> ASSEMBLIES = new HashMap<>();
    private static int nextRequestId = 1;
    /**
     * Compared by reference in ensureConnection; a new listener object counts as a new connection.
     */
    private static ClientPacketListener lastConnection;

    private StructurePreviewCache() {}

    @Nullable
    public static synchronized StructurePreviewData getOrRequest(final ItemStack stack, final StructurePreviewQuality quality) {
        ensureConnection();
        final StructurePreviewKey identity = StructurePreviewKey.from(stack);
        if (identity == null) return null;
        final CacheKey cacheKey = new CacheKey(identity.cacheKey(), quality);
        final StructurePreviewData exact = DATA.get(cacheKey);
        if (exact != null) return exact;
        if (quality == StructurePreviewQuality.THUMBNAIL) {
            // A cached viewer preview that fits the thumbnail budget can stand in for the thumbnail.
            final StructurePreviewData viewer = DATA.get(new CacheKey(identity.cacheKey(), StructurePreviewQuality.VIEWER));
            if (viewer != null && viewer.blocks().size() <= quality.blockBudget()) {
                // The copy keeps the viewer's blocks and stats but is labelled THUMBNAIL.
                return new StructurePreviewData(viewer.sizeX(), viewer.sizeY(), viewer.sizeZ(), quality, viewer.simplified(), viewer.blocks(), viewer.stats(), viewer.initialLootDisabled());
            }
            // A viewer request already in flight may serve the thumbnail, so no separate thumbnail
            // request is sent.
            if (ACTIVE_REQUESTS.containsKey(new CacheKey(identity.cacheKey(), StructurePreviewQuality.VIEWER))) return null;
        }
        final long now = System.currentTimeMillis();
        // Example: a request sent at 10000 ms blocks resends until 13999; at 14000 a new one goes
        // out. With no connection nothing is recorded, so the next call tries again.
        if (now - REQUESTED_AT.getOrDefault(cacheKey, 0L) < RETRY_MILLIS || Minecraft.m_91087_().m_91403_() == null) return null;
        final int requestId = nextRequestId++;
        // Drop partial assemblies left over from earlier requests for this key.
        ASSEMBLIES.keySet().removeIf(key -> key.key().equals(identity.cacheKey()) && key.quality() == quality);
        REQUESTED_AT.put(cacheKey, now);
        ACTIVE_REQUESTS.put(cacheKey, requestId);
        ModNetwork.INSTANCE.sendToServer(new PacketRequestStructurePreview(requestId, identity, quality));
        return null;
    }

    public static synchronized void accept(final PacketStructurePreviewChunk packet) {
        ensureConnection();
        final CacheKey cacheKey = new CacheKey(packet.cacheKey(), packet.quality());
        final Integer active = ACTIVE_REQUESTS.get(cacheKey);
        // Chunks for keys with no active request, or for an older request id, are dropped.
        if (active == null || active != packet.requestId()) return;
        if (packet.chunkCount() <= 0 || packet.chunkIndex() < 0 || packet.chunkIndex() >= packet.chunkCount()) return;
        final AssemblyKey assemblyKey = new AssemblyKey(packet.cacheKey(), packet.quality(), packet.requestId());
        final Assembly assembly = ASSEMBLIES.computeIfAbsent(assemblyKey, ignored -> new Assembly(packet));
        // On a header mismatch or an exceeded budget the assembly is discarded. The active id
        // stays, so later chunks of the same request start a fresh assembly, and getOrRequest
        // resends after the retry window.
        if (!assembly.accept(packet)) {
            ASSEMBLIES.remove(assemblyKey);
            return;
        }
        if (!assembly.complete()) return;
        final StructurePreviewData data = assembly.build();
        if (data.blocks().size() > data.quality().blockBudget()) {
            ASSEMBLIES.remove(assemblyKey);
            return;
        }
        // Clearing REQUESTED_AT and ACTIVE_REQUESTS ends the request, so a later eviction from
        // DATA can trigger a new request at once.
        DATA.put(cacheKey, data);
        REQUESTED_AT.remove(cacheKey);
        ACTIVE_REQUESTS.remove(cacheKey);
        ASSEMBLIES.remove(assemblyKey);
    }

    public static synchronized void clear() {
        DATA.clear();
        REQUESTED_AT.clear();
        ACTIVE_REQUESTS.clear();
        ASSEMBLIES.clear();
        // Recording the current connection stops the next ensureConnection call from wiping the
        // state again.
        lastConnection = Minecraft.m_91087_().m_91403_();
    }

    private static void ensureConnection() {
        final ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection == lastConnection) return;
        DATA.clear();
        REQUESTED_AT.clear();
        ACTIVE_REQUESTS.clear();
        ASSEMBLIES.clear();
        lastConnection = connection;
    }

    /**
     * The first packet fixes the sizes, flags, quality and chunk count, which every later chunk
     * must match.
     */
    private static final class Assembly {
        private final short sx, sy, sz;
        private final boolean simplified;
        private final StructurePreviewQuality quality;
        private final int chunkCount;
        private final Map<Integer, List<StructurePreviewData.BlockInfo>> chunks = new HashMap<>();
        private int blockTotal;
        @Nullable private StructureBlockStats stats;
        private final boolean initialLootDisabled;
        private Assembly(final PacketStructurePreviewChunk first) {
            sx = first.sizeX(); sy = first.sizeY(); sz = first.sizeZ();
            simplified = first.simplified(); quality = first.quality(); stats = first.stats(); initialLootDisabled = first.initialLootDisabled();
            chunkCount = first.chunkCount();
        }
        private boolean accept(final PacketStructurePreviewChunk packet) {
            if (packet.sizeX() != sx || packet.sizeY() != sy || packet.sizeZ() != sz
                    || packet.simplified() != simplified || packet.quality() != quality
                    || packet.initialLootDisabled() != initialLootDisabled
                    || packet.chunkCount() != chunkCount) return false;
            if (packet.chunkIndex() < 0 || packet.chunkIndex() >= chunkCount) return false;
            // Stats come from chunk 0 when it carries them; otherwise the first packet's stats
            // remain.
            if (packet.chunkIndex() == 0 && packet.stats() != null) stats = packet.stats();
            final List<StructurePreviewData.BlockInfo> blocks = packet.blocks();
            final List<StructurePreviewData.BlockInfo> previous = chunks.put(packet.chunkIndex(), blocks);
            // A repeated index replaces its earlier list, and the total moves by the difference.
            // Example: index 2 first held 10 blocks and then arrives with 12, so blockTotal rises
            // by 2. A null list counts as 0.
            blockTotal += (blocks == null ? 0 : blocks.size()) - (previous == null ? 0 : previous.size());
            return blockTotal <= quality.blockBudget();
        }
        private boolean complete() {
            if (chunks.size() != chunkCount) return false;
            // A null list fills its slot in the size count but still blocks completion.
            return chunks.values().stream().allMatch(Objects::nonNull);
        }
        private StructurePreviewData build() {
            final ArrayList<StructurePreviewData.BlockInfo> blocks = new ArrayList<>();
            // Concatenates the chunks in index order, which complete() has guaranteed are all
            // present.
            for (int i = 0; i < chunkCount; i++) blocks.addAll(chunks.get(i));
            return new StructurePreviewData(sx, sy, sz, quality, simplified, blocks, stats, initialLootDisabled);
        }
    }
}
