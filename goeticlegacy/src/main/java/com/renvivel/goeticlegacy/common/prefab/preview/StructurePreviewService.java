/*
 * Caches generated structure previews for one server at a time, keyed by the resolver's
 * `Identity`. `resolvePreview` runs on the server thread, re-binds the cache when a different
 * server calls in, and asks `ResultCache` for data built through
 * `StructurePreviewResolver.prepare`. It then applies the per-viewer projection. On a miss the
 * cache resolves the source twice, before and after generation, and keeps only results whose
 * identity held steady and that are cacheable.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class StructurePreviewService {
    /**
     * The server the cached results belong to; null after `stop`, so the next request rebinds.
     */
    private static MinecraftServer owner;
    /**
     * At most 72 previews are held across all players.
     */
    private static final ResultCache RESULTS = new ResultCache(72);
    /// Everything that can change a generated preview; equal identities share one cached result.
    record Identity(String storage, String content, String representation,
            long blueprintRevision, long catalogRevision, boolean initialLootDisabled,
            StructurePreviewQuality quality) {}

    /**
     * Called once before and once after generation on a miss, so it must re-read current state
     * each time.
     */
    @FunctionalInterface interface SourceLookup {
        @Nullable StructurePreviewResolver.PreparedPreview resolve() throws IOException;
    }

    /**
     * Clearing first keeps results from a previous server from being served to this one.
     */
    public static void start(MinecraftServer server) {
        RESULTS.clear();
        owner = server;
    }

    public static void stop(MinecraftServer server) {
        // A stop from a server that does not own the cache leaves it untouched.
        if (owner != server) return;
        RESULTS.clear();
        owner = null;
    }

    @Nullable
    public static StructurePreviewData resolvePreview(ServerPlayer player,
            StructurePreviewKey key, StructurePreviewQuality quality) throws IOException {
        MinecraftServer server = player.f_8924_;
        // The cache is an unsynchronized `LinkedHashMap`, so all access is confined to the server
        // thread.
        if (!server.m_18695_()) throw new IllegalStateException("Preview requests require the server thread");
        // No previews are generated once the server has stopped running.
        if (!server.m_130010_()) return null;
        // Lazily binds on the first request, or when the server changed without `start` being
        // called.
        if (owner != server) start(server);
        StructurePreviewData data = RESULTS.resolve(
                () -> StructurePreviewResolver.prepare(player, key, quality));
        // Projection runs after the cache, so one cached full result is shared and trimmed per
        // viewer on every request.
        return StructurePreviewResolver.projectForViewer(player, key, data);
    }

    /// Access-ordered cache of generated previews; the least recently used entry is evicted
    /// once more than `maximumEntries` are held.
    static final class ResultCache {
        private final int maximumEntries;
        /**
         * Access order is on, so each `get` moves the entry to the end and the first key in
         * iteration order is always the least recently used.
         */
        private final Map<Identity, StructurePreviewData> data =
                new LinkedHashMap<>(16, 0.75F, true);

        ResultCache(int maximumEntries) {
            if (maximumEntries < 1) throw new IllegalArgumentException("Preview cache must have positive capacity");
            this.maximumEntries = maximumEntries;
        }

        @Nullable
        StructurePreviewData resolve(SourceLookup lookup) throws IOException {
            // A null source means no preview is allowed, and the cache is left untouched.
            StructurePreviewResolver.PreparedPreview source = lookup.resolve();
            if (source == null) return null;
            StructurePreviewData cached = data.get(source.identity());
            if (cached != null) return cached;
            StructurePreviewResolver.GeneratedPreview generated = source.generator().generate();
            if (generated == null) return null;
            // The second lookup catches a record, catalog or import change that happened while
            // generating.
            StructurePreviewResolver.PreparedPreview current = lookup.resolve();
            // A result whose source identity changed during generation is discarded.
            if (current == null || !current.identity().equals(source.identity())) return null;
            if (generated.cacheable()) {
                data.put(source.identity(), generated.data());
                // Example: putting a 73rd entry at capacity 72 removes the single least recently
                // used one, restoring 72.
                if (data.size() > maximumEntries) data.remove(data.keySet().iterator().next());
            }
            return generated.data();
        }

        void clear() {
            data.clear();
        }
    }

    private StructurePreviewService() {}
}
