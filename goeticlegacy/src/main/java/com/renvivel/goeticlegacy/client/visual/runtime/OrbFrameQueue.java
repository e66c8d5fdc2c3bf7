/*
 * Keeps one value per owner and flag, trimmed by distance to one for the first flag and worldLimit
 * otherwise, and hands each group back sorted nearest first.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OrbFrameQueue<T> {
    private record Key(UUID owner, boolean first) {}
    private record Entry<T>(Key key, double distance, T value) {}
    private final Map<Key, Entry<T>> entries = new HashMap<>();
    private final int worldLimit;

    public OrbFrameQueue(int worldLimit) {
        this.worldLimit = worldLimit;
    }

    public void clear() {
        entries.clear();
    }

    public void put(UUID owner, boolean first, double distance, T value) {
        // Non-finite or negative distances are ignored, and an existing key is replaced. With
        // limit 2 and distances 4 and 9 queued, adding 1 evicts the 9. A new entry farther than
        // every kept one is itself dropped.
        if (!Double.isFinite(distance) || distance < 0) return;
        Key key = new Key(owner, first);
        entries.put(key, new Entry<>(key, distance, value));
        List<Entry<T>> group = entries.values().stream()
                .filter(entry -> entry.key.first == first)
                .sorted(order()).toList();
        int limit = first ? 1 : worldLimit;
        for (int index = limit; index < group.size(); index++) entries.remove(group.get(index).key);
    }

    private Comparator<Entry<T>> order() {
        // Ties on distance fall back to owner order, so trimming and output order are
        // deterministic.
        return Comparator.comparingDouble(Entry<T>::distance).thenComparing(entry -> entry.key.owner);
    }

    public List<T> take(boolean first) {
        List<T> values = entries.values().stream()
                .filter(entry -> entry.key.first == first)
                .sorted(order())
                .map(entry -> entry.value)
                .toList();
        // Only this flag's entries are removed; the other group stays queued.
        entries.keySet().removeIf(key -> key.first == first);
        return values;
    }
}
