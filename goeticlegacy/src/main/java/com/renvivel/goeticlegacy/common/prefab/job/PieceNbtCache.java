/*
 * Holds loaded piece NBT keyed by blob id and evicts the least recently used entry once more than
 * capacity are held.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.io.IOException;
import java.util.LinkedHashMap;

import net.minecraft.nbt.CompoundTag;

public final class PieceNbtCache {
    private final int capacity;
    /**
     * Access order (true) moves each entry that is read to the end, so the iterator's first entry
     * is the one evicted.
     */
    private final LinkedHashMap<String, CompoundTag> entries = new LinkedHashMap<>(16, 0.75f, true);

    public PieceNbtCache(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    /**
     * Synchronized, so the loader runs under the lock and concurrent misses wait in turn. A null
     * load throws and nothing is cached. Callers receive the cached tag itself, not a copy.
     */
    public synchronized CompoundTag get(StructureRef.Blob ref, Loader loader) throws IOException {
        CompoundTag present = entries.get(ref.blobId());
        if (present != null) return present;
        CompoundTag loaded = loader.load(ref);
        if (loaded == null) throw new IOException("missing piece blob: " + ref.blobId());
        entries.put(ref.blobId(), loaded);
        while (entries.size() > capacity) {
            entries.remove(entries.entrySet().iterator().next().getKey());
        }
        return loaded;
    }

    public synchronized int size() { return entries.size(); }

    public synchronized void clear() { entries.clear(); }

    @FunctionalInterface
    public interface Loader {
        CompoundTag load(StructureRef.Blob ref) throws IOException;
    }
}
