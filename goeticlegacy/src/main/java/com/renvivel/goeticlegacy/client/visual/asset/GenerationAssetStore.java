/*
 * Caches one asynchronously loaded asset per ResourceLocation and hands out leases to it, tagging
 * each cache entry with the generation current when its load started. acquire reuses an entry or
 * starts a load through the supplied loader. When that load completes, the shared Entry moves to
 * READY, FAILED or STALE and its ready future is settled. reload and close advance the generation,
 * drop every entry from the map, mark each one STALE and pass its id to the invalidator, so a load
 * that finishes afterwards is discarded. Leases only read the shared Entry, so closing one never
 * touches the entry or any other lease.
 */
package com.renvivel.goeticlegacy.client.visual.asset;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class GenerationAssetStore<T> implements AutoCloseable {
    private final Function<ResourceLocation, CompletableFuture<T>> loader;
    private final Consumer<ResourceLocation> invalidator;
    /**
     * Only reload and close bump this counter. When a load finishes and its entry's recorded
     * generation no longer matches, the entry is treated as stale.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Entries leave this map only when reload or close clears it, so acquire keeps returning a
     * FAILED entry until then.
     */
    private final Map<ResourceLocation, Entry<T>> entries = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public GenerationAssetStore(Function<ResourceLocation, CompletableFuture<T>> loader, Consumer<ResourceLocation> invalidator) {
        this.loader = loader;
        this.invalidator = invalidator;
    }

    public Lease<T> acquire(ResourceLocation assetId) {
        if (closed) throw new IllegalStateException("Visual asset store is closed");
        // The generation is read before computeIfAbsent. For example, an acquire at 3 followed by
        // a reload to 4 makes the completion see 3 != 4 and mark the entry STALE.
        long currentGeneration = generation.get();
        // If the loader returns an already completed future, the completion callback runs inside
        // startLoad, so the entry is already READY or FAILED when the lease is returned.
        Entry<T> entry = entries.computeIfAbsent(assetId, id -> startLoad(id, currentGeneration));
        return new Lease<>(this, entry);
    }

    public T requireAsset(VisualAssetHandle handle) {
        // The check that the owner is this store is what makes the unchecked cast sound, because a
        // lease from this store always wraps an Entry<T>.
        if (!(handle instanceof Lease<?> lease) || lease.owner != this)
            throw new IllegalArgumentException("Asset handle belongs to another backend");
        @SuppressWarnings("unchecked")
        Lease<T> typedLease = (Lease<T>) lease;
        return typedLease.requireAsset();
    }

    private Entry<T> startLoad(ResourceLocation assetId, long entryGeneration) {
        Entry<T> entry = new Entry<>(assetId, entryGeneration);
        CompletableFuture<T> load;
        // A loader that throws instead of returning a future still leaves the entry FAILED, rather
        // than letting the exception escape computeIfAbsent.
        try { load = loader.apply(assetId); }
        catch (Throwable error) { load = CompletableFuture.failedFuture(error); }
        entry.load = load;
        load.whenComplete((asset, error) -> {
            // Staleness takes priority over both success and error. If invalidateEntries already
            // failed ready, this second completeExceptionally has no effect.
            if (entry.state == VisualAssetState.STALE || entry.state == VisualAssetState.CLOSED || entryGeneration != generation.get() || closed) {
                entry.state = VisualAssetState.STALE;
                entry.ready.completeExceptionally(new StaleVisualAssetException(assetId, entryGeneration));
            } else if (error != null) {
                entry.failure = VisualAssetFailure.from(assetId, entryGeneration, error);
                entry.state = VisualAssetState.FAILED;
                entry.ready.completeExceptionally(error);
            } else {
                // The asset is written before the volatile state, so a reader that sees READY also
                // sees the asset.
                entry.asset = asset;
                entry.state = VisualAssetState.READY;
                entry.ready.complete(null);
            }
        });
        return entry;
    }

    public void reload() {
        if (closed) return;
        generation.incrementAndGet();
        invalidateEntries();
    }

    private void invalidateEntries() {
        // Taking a snapshot and then clearing the map means the next acquire starts a fresh load
        // at the new generation while the old entries are still being marked.
        ArrayList<Entry<T>> oldEntries = new ArrayList<>(entries.values());
        entries.clear();
        for (Entry<T> entry : oldEntries) {
            // This also overrides READY: ready stays normally completed, but Lease.requireAsset on
            // an older lease now throws.
            entry.state = VisualAssetState.STALE;
            entry.ready.completeExceptionally(new StaleVisualAssetException(entry.assetId, entry.generation));
            invalidator.accept(entry.assetId);
        }
    }

    public VisualAssetDiagnostics diagnostics() {
        int pending = 0, ready = 0, failed = 0;
        // Only entries still in the map are counted, and STALE or CLOSED entries fall through to
        // default.
        for (Entry<T> entry : entries.values()) switch (entry.state) {
            case PENDING -> pending++;
            case READY -> ready++;
            case FAILED -> failed++;
            default -> {}
        }
        return new VisualAssetDiagnostics(generation.get(), entries.size(), pending, ready, failed);
    }

    @Override public void close() {
        if (closed) return;
        // closed is set before the generation advances, so acquire rejects at once and any later
        // completion takes the stale branch.
        closed = true;
        generation.incrementAndGet();
        invalidateEntries();
    }

    public static final class Lease<T> implements VisualAssetHandle {
        private final GenerationAssetStore<T> owner;
        private final Entry<T> entry;
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(GenerationAssetStore<T> owner, Entry<T> entry) {
            this.owner = owner;
            this.entry = entry;
        }

        @Override public ResourceLocation assetId() { return entry.assetId; }
        @Override public long generation() { return entry.generation; }
        /**
         * A closed lease reports CLOSED, while other leases on the same entry still report the
         * entry's real state.
         */
        @Override public VisualAssetState state() { return closed.get() ? VisualAssetState.CLOSED : entry.state; }
        @Override public Optional<VisualAssetFailure> failure() { return Optional.ofNullable(entry.failure); }
        @Override public CompletableFuture<Void> ready() { return entry.ready; }

        public T requireAsset() {
            // A closed lease fails first. After that, any state other than READY, including STALE
            // after a reload, fails with the state and generation in the message.
            if (closed.get()) throw new IllegalStateException("Visual asset handle is closed: " + assetId());
            if (entry.state != VisualAssetState.READY)
                throw new IllegalStateException("Visual asset is not ready: " + assetId() + " (state=" + entry.state + ", generation=" + entry.generation + ")");
            return entry.asset;
        }

        @Override public void close() { closed.set(true); }
    }

    private static final class Entry<T> {
        private final ResourceLocation assetId;
        private final long generation;
        private final CompletableFuture<Void> ready = new CompletableFuture<>();
        /**
         * These fields are volatile because the load callback and lease readers may run on
         * different threads.
         */
        private volatile VisualAssetState state = VisualAssetState.PENDING;
        private volatile CompletableFuture<T> load;
        private volatile T asset;
        private volatile VisualAssetFailure failure;

        private Entry(ResourceLocation assetId, long generation) {
            this.assetId = assetId;
            this.generation = generation;
        }
    }

    public static final class StaleVisualAssetException extends IllegalStateException {
        private StaleVisualAssetException(ResourceLocation assetId, long generation) {
            super("Visual asset became stale during load: " + assetId + " (generation=" + generation + ")");
        }
    }
}
