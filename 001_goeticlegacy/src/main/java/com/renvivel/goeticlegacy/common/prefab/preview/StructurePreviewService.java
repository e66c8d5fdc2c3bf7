/*
 * Serves structure previews on the server thread, caching generated data by Identity in a bounded
 * LRU map. The cache is bound to one server instance: start and stop clear it, and the first
 * request from a different server rebinds it. Each request prepares an identity through
 * StructurePreviewResolver, returns a cached hit, or generates a result and stores it only when
 * the source is unchanged.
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
     * Used as the cache key by value equality. A change in storage, content, revisions, loot flag
     * or quality selects a different entry.
     */
    record Identity(String storage, String content, String representation, long blueprintRevision,
            long catalogRevision, boolean initialLootDisabled,
            StructurePreviewQuality quality) {
    }


    @FunctionalInterface
    interface SourceLookup {
        @Nullable StructurePreviewResolver.PreparedPreview resolve() throws IOException;
    }

    private static MinecraftServer owner;
    /**
     * At most 72 previews are kept; the least recently used one is evicted first.
     */
    private static final ResultCache RESULTS = new ResultCache(72);

    private StructurePreviewService() {
    }

    public static void start(MinecraftServer server) {
        RESULTS.clear();
        owner = server;
    }

    /**
     * A stop from any other server than the one that owns the cache is ignored.
     */
    public static void stop(MinecraftServer server) {
        if (owner != server) {
            return;
        }
        RESULTS.clear();
        owner = null;
    }

   public static @Nullable StructurePreviewData resolvePreview(
            ServerPlayer player,
            StructurePreviewKey key,
            StructurePreviewQuality quality
    ) throws IOException {

        MinecraftServer server = player.f_8924_;
        // Throws IllegalStateException when called off the server thread.
        if (!server.m_18695_()) {
            throw new IllegalStateException("Preview requests require the server thread");
        }

        if (!server.m_130010_()) {
            return null;
        }

        // The first request from a new server instance clears entries left over from the previous
        // one.
        if (owner != server) {
            start(server);
        }

        // The lookup is passed as a lambda so the cache can run prepare a second time after
        // generating.
        return RESULTS.resolve(() -> StructurePreviewResolver.prepare(player, key, quality));
    }

    /**
     * The map is access-ordered, so every get moves its entry to the end and the first key is
     * always the least recently used.
     */
    static final class ResultCache {
        private final int maximumEntries;
        private final Map<Identity, StructurePreviewData> data =
                new LinkedHashMap<>(16, 0.75f, true);

        ResultCache(int maximumEntries) {
            if (maximumEntries < 1) {
                throw new IllegalArgumentException("Preview cache must have positive capacity");
            }
            this.maximumEntries = maximumEntries;
        }

        @Nullable StructurePreviewData resolve(
                SourceLookup lookup) throws IOException {
            StructurePreviewResolver.PreparedPreview source = lookup.resolve();
            if (source == null) {
                return null;
            }

            // A hit returns at once and skips the generator entirely.
            StructurePreviewData cached = data.get(source.identity());
            if (cached != null) {
                return cached;
            }
            StructurePreviewResolver.GeneratedPreview generated = source.generator().generate();
            if (generated == null) {
                return null;
            }

            // Discard the result if the source changed while it was being generated.
            StructurePreviewResolver.PreparedPreview current = lookup.resolve();
            if (current == null || !current.identity().equals(source.identity())) {
                return null;
            }
            // Non-cacheable results are still returned, just not stored. Each call inserts at most
            // one entry, so a single removal brings the size back to the limit.
            if (generated.cacheable()) {
                data.put(source.identity(), generated.data());
                if (data.size() > maximumEntries) {
                    data.remove(data.keySet().iterator().next());
                }
            }
            return generated.data();
        }

        void clear() {
            data.clear();
        }
    }

}
